// Stand-in for the OWT conference SDK (owt.conference; neither the SDK nor the OWT media server is
// served here): the conference that was joined: its room id and its streams.
package owt.conference;

import java.util.List;

public class ConferenceInfo {
    private final String id;
    private final List<RemoteStream> remoteStreams;

    ConferenceInfo(String id, List<RemoteStream> remoteStreams) {
        this.id = id;
        this.remoteStreams = remoteStreams;
    }

    public String id() {
        return id;
    }

    public List<RemoteStream> getRemoteStreams() {
        return remoteStreams;
    }
}
