// Stand-in for the OWT conference SDK (owt.base; neither the SDK nor the OWT media server is served
// here): the video codec a publication is encoded with.
package owt.base;

public class VideoEncodingParameters {
    public final VideoCodecParameters codec;

    public VideoEncodingParameters(MediaCodecs.VideoCodec codec) {
        this.codec = new VideoCodecParameters(codec);
    }
}
