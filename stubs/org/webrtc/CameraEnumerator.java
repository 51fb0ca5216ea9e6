/* Stand-in for the WebRTC library (org.webrtc), whose native engine, camera and EGL do not load on the JVM: one front and one back camera. */
package org.webrtc;

public interface CameraEnumerator {
    default String[] getDeviceNames() { return new String[]{"front", "back"}; }

    default boolean isFrontFacing(String name) { return "front".equals(name); }

    default boolean isBackFacing(String name) { return "back".equals(name); }

    default CameraVideoCapturer createCapturer(String name, CameraVideoCapturer.CameraEventsHandler events) {
        return new CameraVideoCapturer.Device(name);
    }
}
