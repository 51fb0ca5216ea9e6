/* Stand-in for the WebRTC library (org.webrtc), whose native engine, camera and EGL do not load on the JVM. */
package org.webrtc;

import android.content.Context;

public class Camera2Enumerator implements CameraEnumerator {
    public Camera2Enumerator(Context context) { }

    public static boolean isSupported(Context context) { return true; }
}
