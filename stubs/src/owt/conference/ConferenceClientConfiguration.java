// Stand-in for the OWT conference SDK (owt.conference; neither the SDK nor the OWT media server is
// served here): the client's settings.
package owt.conference;

import org.webrtc.PeerConnection;

public class ConferenceClientConfiguration {
    public final PeerConnection.RTCConfiguration rtcConfiguration;

    private ConferenceClientConfiguration(PeerConnection.RTCConfiguration rtcConfiguration) {
        this.rtcConfiguration = rtcConfiguration;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private PeerConnection.RTCConfiguration rtcConfiguration;

        public Builder setRTCConfiguration(PeerConnection.RTCConfiguration rtcConfiguration) {
            this.rtcConfiguration = rtcConfiguration;
            return this;
        }

        public ConferenceClientConfiguration build() {
            return new ConferenceClientConfiguration(rtcConfiguration);
        }
    }
}
