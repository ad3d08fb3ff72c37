// Stand-in for WebRTC's EGL wrapper (org.webrtc for Android is not served here): a context that
// the renderer and the codec factories are handed; nothing is drawn.
package org.webrtc;

public class EglBase {
    public interface Context {
    }

    private final Context context = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }
}
