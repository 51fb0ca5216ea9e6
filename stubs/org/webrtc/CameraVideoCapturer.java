/* Stand-in for the WebRTC library (org.webrtc), whose native engine, camera and EGL do not load on the JVM: a camera that flips between its front and back faces. */
package org.webrtc;

import android.content.Context;

public interface CameraVideoCapturer extends VideoCapturer {
    void switchCamera(CameraSwitchHandler handler);

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String error);
    }

    interface CameraEventsHandler { }

    final class Device implements CameraVideoCapturer {
        private boolean front;

        Device(String name) { front = "front".equals(name); }

        public void switchCamera(CameraSwitchHandler handler) { front = !front; handler.onCameraSwitchDone(front); }

        public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) { }

        public void startCapture(int width, int height, int framerate) { }

        public void stopCapture() { }

        public void dispose() { }
    }
}
