/* Stand-in for the WebRTC library (org.webrtc), whose native engine, camera and EGL do not load on the JVM: no EGL context is made. */
package org.webrtc;

public class EglBase {
    private final Context context = new Context();

    public static class Context { }

    public static EglBase create() { return new EglBase(); }

    public Context getEglBaseContext() { return context; }

    public void release() { }
}
