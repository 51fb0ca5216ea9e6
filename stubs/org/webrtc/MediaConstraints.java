/* Stand-in for the WebRTC library (org.webrtc), whose native engine, camera and EGL do not load on the JVM. */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    public final List<KeyValuePair> mandatory = new ArrayList<>();

    public static class KeyValuePair {
        public KeyValuePair(String key, String value) { }
    }
}
