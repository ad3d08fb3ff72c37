// Stand-in for the OWT conference SDK (owt.base; neither the SDK nor the OWT media server is served
// here): the codecs a stream may use.
package owt.base;

public class MediaCodecs {
    public enum VideoCodec { VP8, VP9, H264 }

    public enum AudioCodec { OPUS, PCMU, PCMA }
}
