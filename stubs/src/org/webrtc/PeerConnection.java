// Stand-in for WebRTC's peer connection settings (org.webrtc for Android is not served here): the
// configuration and ICE servers carry their values; no connection is made.
package org.webrtc;

import java.util.List;

/**
 * Unlike WebRTC's PeerConnection, which makes and controls a connection, this class only nests the
 * settings types, and its ICE server keeps one URI with no user name or password.
 */
public class PeerConnection {
    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public enum TlsCertPolicy { TLS_CERT_POLICY_SECURE, TLS_CERT_POLICY_INSECURE_NO_CHECK }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public static class IceServer {
        public final String uri;
        public final TlsCertPolicy tlsCertPolicy;

        private IceServer(String uri, TlsCertPolicy tlsCertPolicy) {
            this.uri = uri;
            this.tlsCertPolicy = tlsCertPolicy;
        }

        public static Builder builder(String uri) {
            return new Builder(uri);
        }

        public static class Builder {
            private final String uri;
            private TlsCertPolicy tlsCertPolicy = TlsCertPolicy.TLS_CERT_POLICY_SECURE;

            private Builder(String uri) {
                this.uri = uri;
            }

            public Builder setTlsCertPolicy(TlsCertPolicy tlsCertPolicy) {
                this.tlsCertPolicy = tlsCertPolicy;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(uri, tlsCertPolicy);
            }
        }
    }
}
