// Stand-in for the OWT conference SDK (owt.conference; neither the SDK nor the OWT media server is
// served here): what a subscription receives: audio and video and their codecs.
package owt.conference;

import java.util.ArrayList;
import java.util.List;

import owt.base.AudioCodecParameters;
import owt.base.VideoCodecParameters;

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

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private final AudioSubscriptionConstraints constraints = new AudioSubscriptionConstraints();

            public Builder addCodec(AudioCodecParameters codec) {
                constraints.codecs.add(codec);
                return this;
            }

            public AudioSubscriptionConstraints build() {
                return constraints;
            }
        }
    }

    public static class VideoSubscriptionConstraints {
        public final List<VideoCodecParameters> codecs = new ArrayList<>();

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private final VideoSubscriptionConstraints constraints = new VideoSubscriptionConstraints();

            public Builder addCodec(VideoCodecParameters codec) {
                constraints.codecs.add(codec);
                return this;
            }

            public VideoSubscriptionConstraints build() {
                return constraints;
            }
        }
    }
}
