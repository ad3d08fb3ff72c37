// Stand-in for the OWT conference SDK (owt.base; neither the SDK nor the OWT media server is served
// here): the one-time set-up of the SDK with the app's context and EGL contexts.
package owt.base;

import android.content.Context;

import org.webrtc.EglBase;

public class ContextInitialization {
    private Context applicationContext;
    private EglBase.Context encoderContext, decoderContext;

    public static ContextInitialization create() {
        return new ContextInitialization();
    }

    public ContextInitialization setApplicationContext(Context context) {
        this.applicationContext = context.getApplicationContext();
        return this;
    }

    public ContextInitialization setVideoHardwareAccelerationOptions(EglBase.Context encoderContext,
            EglBase.Context decoderContext) {
        this.encoderContext = encoderContext;
        this.decoderContext = decoderContext;
        return this;
    }

    /**
     * Empty here; in the SDK this sets up WebRTC.
     */
    public void initialize() {
    }
}
