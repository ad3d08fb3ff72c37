// Stand-in for the OWT conference SDK (owt.conference; neither the SDK nor the OWT media server is
// served here): the conference's mix of all streams into one view.
package owt.conference;

public class RemoteMixedStream extends RemoteStream {
    public final String view;

    public RemoteMixedStream(String id, String view) {
        super(id);
        this.view = view;
    }
}
