// Stand-in for the OWT conference SDK (owt.conference; neither the SDK nor the OWT media server is
// served here): what a subscription receives: audio and video and their codecs.
package owt.conference;

import java.util.ArrayList;
import java.util.List;

import owt.base.AudioCodecParameters;
import owt.base.VideoCodecParameters;

/**
 * Builds what a subscription asks for: whether it takes audio and video, plus the codecs allowed
 * for each. Unlike the OWT SDK, the video constraints here carry only codecs, with no resolution,
 * frame rate, bitrate multiplier or key-frame interval.
 */
public class SubscribeOptions {
    public final boolean audio, video;
    public AudioSubscriptionConstraints audioOption;
    public VideoSubscriptionConstraints videoOption;

    private SubscribeOptions(boolean audio, boolean video) {
        this.audio = audio;
        this.video = video;
    }

    public static Builder builder(boolean subscribeAudio, boolean subscribeVideo) {
        return new Builder(new SubscribeOptions(subscribeAudio, subscribeVideo));
    }

    public static class Builder {
        private final SubscribeOptions options;

        private Builder(SubscribeOptions options) {
            this.options = options;
        }

        public Builder setAudioOption(AudioSubscriptionConstraints audioOption) {
            options.audioOption = audioOption;
            return this;
        }

        public Builder setVideoOption(VideoSubscriptionConstraints videoOption) {
            options.videoOption = videoOption;
            return this;
        }

        public SubscribeOptions build() {
            return options;
        }
    }

    public static class AudioSubscriptionConstraints {
        public final List<AudioCodecParameters> codecs = new ArrayList<>();

        public static CodecsBuilder<AudioCodecParameters, AudioSubscriptionConstraints> builder() {
            AudioSubscriptionConstraints constraints = new AudioSubscriptionConstraints();
            return new CodecsBuilder<>(constraints.codecs, constraints);
        }
    }

    public static class VideoSubscriptionConstraints {
        public final List<VideoCodecParameters> codecs = new ArrayList<>();

        public static CodecsBuilder<VideoCodecParameters, VideoSubscriptionConstraints> builder() {
            VideoSubscriptionConstraints constraints = new VideoSubscriptionConstraints();
            return new CodecsBuilder<>(constraints.codecs, constraints);
        }
    }

    /** Adds codecs to the constraints it builds. */
    public static class CodecsBuilder<C, T> {
        private final List<C> codecs;
        private final T constraints;

        private CodecsBuilder(List<C> codecs, T constraints) {
            this.codecs = codecs;
            this.constraints = constraints;
        }

        public CodecsBuilder<C, T> addCodec(C codec) {
            codecs.add(codec);
            return this;
        }

        public T build() {
            return constraints;
        }
    }
}
