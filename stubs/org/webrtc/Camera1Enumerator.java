/* Stand-in for the WebRTC library (org.webrtc), whose native engine, camera and EGL do not load on the JVM. */
package org.webrtc;

public class Camera1Enumerator implements CameraEnumerator {
    public Camera1Enumerator(boolean captureToTexture) { }
}
