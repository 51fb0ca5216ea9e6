/* Stand-in for the WebRTC library (org.webrtc), whose native engine, camera and EGL do not load on the JVM. */
package org.webrtc;

public class RtpReceiver {
    private final MediaStreamTrack track;

    RtpReceiver(MediaStreamTrack track) { this.track = track; }

    public MediaStreamTrack track() { return track; }
}
