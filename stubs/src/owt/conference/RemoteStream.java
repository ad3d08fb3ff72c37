// Stand-in for the OWT conference SDK (owt.conference; neither the SDK nor the OWT media server is
// served here): a stream the conference offers; it shows on the renderer it is attached to.
package owt.conference;

import org.webrtc.SurfaceViewRenderer;

import owt.base.Stream;

public class RemoteStream extends Stream {
    private SurfaceViewRenderer renderer;

    public RemoteStream(String id) {
        super(id);
    }

    public void attach(SurfaceViewRenderer renderer) {
        this.renderer = renderer;
    }

    public SurfaceViewRenderer getRenderer() {
        return renderer;
    }
}
