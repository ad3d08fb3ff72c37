// Stand-in for the OWT conference SDK (owt.conference; neither the SDK nor the OWT media server is
// served here): a subscribed remote stream, known by its id.
package owt.conference;

public class Subscription {
    public final String id;

    Subscription(String id) {
        this.id = id;
    }
}
