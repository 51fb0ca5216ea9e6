/* Stand-in for the WebRTC library (org.webrtc), whose native engine, camera and EGL do not load on the JVM: a track that can be turned on and off. */
package org.webrtc;

public class MediaStreamTrack {
    private boolean enabled = true;

    public boolean enabled() { return enabled; }

    public boolean setEnabled(boolean enable) { enabled = enable; return true; }

    public void dispose() { }
}
