// Stand-in for the MCU's REST API (the management API of the OWT media server, which can't be had
// here), served over HTTPS on 127.0.0.1:3004 for mcu.clinic.example (see stubs/hosts). It keeps
// what it was sent: the rooms that tokens were made for, each stream's state as its JSON patches
// left it, and each room's recordings. No media is handled.
package stubs;

import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class McuServer extends Dispatcher {
    /** The rooms that createToken made a token for, in order. */
    public final List<String> tokenRooms = new CopyOnWriteArrayList<>();
    /** Each stream's state, under "room/stream". */
    public final Map<String, JSONObject> streams = new ConcurrentHashMap<>();
    /** Each room's recordings. */
    public final Map<String, JSONArray> recordings = new ConcurrentHashMap<>();

    public static McuServer start() throws Exception {
        return StubServer.serve(new McuServer(), "mcu.clinic.example", 3004);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        try {
            String method = request.getMethod();
            String[] path = request.getPath().split("/"); // "", "rooms", room, ...
            String body = request.getBody().readUtf8();
            if (method.equals("POST") && path[1].equals("createToken")) {
                String room = new JSONObject(body).getString("room");
                tokenRooms.add(room);
                String token = new JSONObject().put("room", room).put("tokenId", UUID.randomUUID()).toString();
                return new MockResponse().setBody(Base64.getEncoder().encodeToString(token.getBytes("UTF-8")));
            }
            if (path.length == 5 && method.equals("PATCH") && path[3].equals("streams")) {
                JSONObject state = streams.computeIfAbsent(path[2] + "/" + path[4], key -> new JSONObject());
                synchronized (state) {
                    JSONArray ops = new JSONArray(body);
                    for (int i = 0; i < ops.length(); i++) {
                        apply(state, ops.getJSONObject(i));
                    }
                    return new MockResponse().setBody(state.toString());
                }
            }
            if (path.length == 4 && path[3].equals("recordings")) {
                JSONArray list = recordings.computeIfAbsent(path[2], key -> new JSONArray());
                if (method.equals("GET")) {
                    return new MockResponse().setBody(list.toString());
                }
                JSONObject recording = new JSONObject(body).put("id", UUID.randomUUID().toString());
                list.put(recording);
                return new MockResponse().setBody(recording.toString());
            }
            return new MockResponse().setResponseCode(404);
        } catch (Exception e) {
            return new MockResponse().setResponseCode(400).setBody(e.toString());
        }
    }

    /** One JSON-patch op (add, replace or remove) on an object path such as /media/video/status. */
    private static void apply(JSONObject state, JSONObject op) throws Exception {
        // Unlike full JSON Patch, "~" escapes and array indices are not handled, and a missing
        // parent object is made rather than failing.
        String[] keys = op.getString("path").substring(1).split("/");
        JSONObject parent = state;
        for (int i = 0; i < keys.length - 1; i++) {
            if (!parent.has(keys[i])) {
                parent.put(keys[i], new JSONObject());
            }
            parent = parent.getJSONObject(keys[i]);
        }
        String key = keys[keys.length - 1];
        if (op.getString("op").equals("remove")) {
            parent.remove(key);
        } else {
            parent.put(key, op.get("value"));
        }
    }
}
