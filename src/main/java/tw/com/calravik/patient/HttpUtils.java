package tw.com.calravik.patient;

import android.util.Log;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Blocking JSON requests to the MCU and the clinic API; call it off the UI thread.
 */
public class HttpUtils {
    private static final String TAG = "HttpUtils";
    /**
     * Bodies are sent as UTF-8 JSON.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * One shared client. sslClient is built from it with newBuilder, so both share its connection
     * pool and dispatcher.
     */
    private static final OkHttpClient plainClient = new OkHttpClient();
    // The client for secure requests; setUpINSECURESSLContext replaces it.
    private static OkHttpClient sslClient = plainClient;

    /**
     * Makes later secure requests accept any certificate and any host name.
     */
    public static void setUpINSECURESSLContext() {
        X509TrustManager trustAll = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        // sslClient is replaced only after the context builds. On a GeneralSecurityException,
        // secure requests keep going through plainClient.
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{trustAll}, null);
            sslClient = plainClient.newBuilder()
                    .sslSocketFactory(context.getSocketFactory(), trustAll)
                    .hostnameVerifier((hostname, session) -> true)
                    .build();
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "SSL context: " + e);
        }
    }

    /**
     * Sends body as JSON with the given method (a GET sends none) and returns the response body,
     * "" when none came. secure picks the client that setUpINSECURESSLContext set up.
     */
    public static String request(String url, String method, String body, boolean secure) {
        // OkHttp refuses a body on GET. For the other methods body is sent as given, so it should
        // not be null.
        RequestBody requestBody = "GET".equals(method) ? null : RequestBody.create(JSON, body);
        Request request = new Request.Builder().url(url).method(method, requestBody).build();
        // try-with-resources closes the response, which frees its connection. string() reads the
        // whole body into memory.
        try (Response response = (secure ? sslClient : plainClient).newCall(request).execute()) {
            ResponseBody responseBody = response.body();
            return responseBody == null ? "" : responseBody.string();
        } catch (IOException e) {
            // Network failures are logged and give "", the same as an empty body, so callers can't
            // tell them apart.
            Log.e(TAG, method + " " + url + ": " + e);
            return "";
        }
    }
}
