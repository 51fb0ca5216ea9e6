/* Stand-in for the WebRTC library (org.webrtc), whose native engine, camera and EGL do not load on the JVM: a remote track shows its first frame on each renderer that is added to it. */
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {
    private final boolean remote;

    VideoTrack(boolean remote) { this.remote = remote; }

    public void addSink(SurfaceViewRenderer sink) { if (remote) sink.onFrame(); }

    public void removeSink(SurfaceViewRenderer sink) { }
}
