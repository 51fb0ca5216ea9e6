/* Stand-in for the WebRTC library (org.webrtc), whose native engine, camera and EGL do not load on the JVM. */
package org.webrtc;

public class VideoSource implements CapturerObserver {
    public CapturerObserver getCapturerObserver() { return this; }

    public void dispose() { }
}
