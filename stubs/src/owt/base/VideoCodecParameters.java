// Stand-in for the OWT conference SDK (owt.base; neither the SDK nor the OWT media server is served
// here): a video codec of a subscription.
package owt.base;

public class VideoCodecParameters {
    public final MediaCodecs.VideoCodec name;

    public VideoCodecParameters(MediaCodecs.VideoCodec name) {
        this.name = name;
    }
}
