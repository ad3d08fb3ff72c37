// Stand-in for the OWT conference SDK (owt.conference; neither the SDK nor the OWT media server is
// served here): the client joins the room that its token names, whose streams are the room's
// "common" mix; publishing and subscribing succeed with new ids, and leaving ends the connection
// as the server's disconnect does. No media is sent.
package owt.conference;

import android.util.Base64;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import owt.base.ActionCallback;
import owt.base.LocalStream;
import owt.base.OwtError;

public class ConferenceClient {
    public interface ConferenceClientObserver {
        void onStreamAdded(RemoteStream remoteStream);

        void onParticipantJoined(Participant participant);

        void onMessageReceived(String message, String from, String to);

        void onServerDisconnected();
    }

    private final ConferenceClientConfiguration configuration;
    private final List<ConferenceClientObserver> observers = new ArrayList<>();

    public ConferenceClient(ConferenceClientConfiguration configuration) {
        this.configuration = configuration;
    }

    public void addObserver(ConferenceClientObserver observer) {
        observers.add(observer);
    }

    /** The token is Base64 of a JSON object that names the room under "room". */
    public void join(String token, ActionCallback<ConferenceInfo> callback) {
        String room;
        try {
            room = new JSONObject(new String(Base64.decode(token, Base64.DEFAULT), "UTF-8"))
                    .getString("room");
        } catch (Exception e) {
            callback.onFailure(new OwtError("Invalid token: " + e.getMessage()));
            return;
        }
        // Only the room's mix is offered, and no observer is ever told of an added stream or
        // participant.
        List<RemoteStream> streams = Collections.singletonList(
                new RemoteMixedStream(room + "-common", "common"));
        callback.onSuccess(new ConferenceInfo(room, streams));
    }

    public void publish(LocalStream localStream, PublishOptions options,
            ActionCallback<Publication> callback) {
        callback.onSuccess(new Publication(UUID.randomUUID().toString()));
    }

    public void subscribe(RemoteStream remoteStream, SubscribeOptions options,
            ActionCallback<Subscription> callback) {
        callback.onSuccess(new Subscription(UUID.randomUUID().toString()));
    }

    public void leave() {
        for (ConferenceClientObserver observer : new ArrayList<>(observers)) {
            observer.onServerDisconnected();
        }
    }
}
