// Stand-in for the clinic's API server (api.clinic.example, which can't be had here), served over
// HTTPS on 127.0.0.1:443 (see stubs/hosts; the port needs root). It keeps each RTC log entry and
// each stopCall request it was sent, and answers success.
package stubs;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;

public class ClinicApiServer extends Dispatcher {
    public final List<JSONObject> rtcLog = new CopyOnWriteArrayList<>();
    public final List<JSONObject> stopCalls = new CopyOnWriteArrayList<>();

    public static ClinicApiServer start() throws Exception {
        return StubServer.serve(new ClinicApiServer(), "api.clinic.example", 443);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        List<JSONObject> kept = request.getPath().equals("/admin/rtclog") ? rtcLog
                : request.getPath().equals("/app/restful_api/call/stopCall") ? stopCalls : null;
        if (kept == null || !request.getMethod().equals("POST")) {
            return new MockResponse().setResponseCode(404);
        }
        try {
            kept.add(new JSONObject(request.getBody().readUtf8()));
            return new MockResponse().setBody("{\"status\":\"success\"}");
        } catch (Exception e) {
            return new MockResponse().setResponseCode(400).setBody(e.toString());
        }
    }
}
