// Stand-in for the OWT conference SDK (owt.conference; neither the SDK nor the OWT media server is
// served here): a published local stream, known by its id.
package owt.conference;

public class Publication {
    private final String id;

    Publication(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }
}
