// Stand-in for the OWT conference SDK (owt.base; neither the SDK nor the OWT media server is served
// here): an audio codec of a subscription.
package owt.base;

public class AudioCodecParameters {
    public final MediaCodecs.AudioCodec name;

    public AudioCodecParameters(MediaCodecs.AudioCodec name) {
        this.name = name;
    }
}
