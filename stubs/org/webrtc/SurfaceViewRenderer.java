/* Stand-in for the WebRTC library (org.webrtc), whose native engine, camera and EGL do not load on the JVM: a plain view that tells its events of the first remote frame and shows mirroring as a flip. */
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView {
    private RendererCommon.RendererEvents events;
    private boolean frameShown;

    public SurfaceViewRenderer(Context context) { super(context); }

    public void init(EglBase.Context context, RendererCommon.RendererEvents events) { this.events = events; }

    public void setScalingType(RendererCommon.ScalingType type) { }

    public void setEnableHardwareScaler(boolean enabled) { }

    public void setMirror(boolean mirror) { setScaleX(mirror ? -1 : 1); }

    void onFrame() {
        if (events != null && !frameShown) { frameShown = true; events.onFirstFrameRendered(); }
    }

    public void release() { events = null; }
}
