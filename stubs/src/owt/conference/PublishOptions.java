// Stand-in for the OWT conference SDK (owt.conference; neither the SDK nor the OWT media server is
// served here): how a stream is published: its video codecs.
package owt.conference;

import java.util.ArrayList;
import java.util.List;

import owt.base.VideoEncodingParameters;

public class PublishOptions {
    public final List<VideoEncodingParameters> videoEncodingParameters = new ArrayList<>();

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final PublishOptions options = new PublishOptions();

        public Builder addVideoParameter(VideoEncodingParameters parameter) {
            options.videoEncodingParameters.add(parameter);
            return this;
        }

        public PublishOptions build() {
            return options;
        }
    }
}
