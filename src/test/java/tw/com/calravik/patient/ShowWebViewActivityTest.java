/*
 * Tests ShowWebViewActivity, the portal: the URL it loads from the saved token, the session
 * cookie, which URL extras it accepts, how links are routed, SSL errors, file input, the back key
 * and the JavaScript bridge. start seeds the "loginUser" preferences, builds the activity from an
 * intent and returns the shadow WebView, through which tests read the loaded URL and the
 * WebViewClient, WebChromeClient and JavaScript interface the activity installed. click, proceeds
 * and chooseFiles then call those objects directly with hand-built requests, SSL errors and
 * chooser parameters, as WebView would.
 */
package tw.com.calravik.patient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Map;

import okhttp3.tls.HeldCertificate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/** The portal, through the activity started with an Intent as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class ShowWebViewActivityTest {
    /**
     * START is the default page and QUERY the suffix the activity is expected to append when the
     * saved token is "T", the token filling both token parameters.
     */
    private static final String START = "https://patient.telemed.example/clinic/#/";
    private static final String QUERY = "?voipToken=T&apnsToken=T&phoneType=2";

    private ShowWebViewActivity activity;
    private WebView webView;

    private ShadowWebView start(String token, Intent intent) {
        Context app = RuntimeEnvironment.getApplication();
        // The "session" value "sid=abc" is expected to become the portal's cookie.
        app.getSharedPreferences("loginUser", Context.MODE_PRIVATE).edit()
                .putString("FirebaseToken", token).putString("session", "sid=abc").commit();
        activity = Robolectric.buildActivity(ShowWebViewActivity.class,
                intent.setClass(app, ShowWebViewActivity.class)).setup().get();
        // Idling lets work the activity posted to the main thread, such as the page load, run
        // before the URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        webView = activity.findViewById(R.id.webView1);
        return shadowOf(webView);
    }

    private ShadowWebView start() {
        return start("T", new Intent());
    }

    @Test
    public void loadsStartUrlWithTokenAndSessionCookie() {
        assertEquals(START + QUERY, start().getLastLoadedUrl());
        assertEquals("sid=abc", CookieManager.getInstance().getCookie(START + QUERY));
    }

    @Test
    public void withoutSavedTokenAsksInstanceIdAndSavesIt() {
        // An empty saved token is treated as none: the activity is expected to fetch the instance
        // id token, save it, and put it in both token parameters.
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        ShadowWebView web = start("", new Intent());
        assertEquals(token, activity.getSharedPreferences("loginUser", Context.MODE_PRIVATE)
                .getString("FirebaseToken", ""));
        assertEquals(START + "?voipToken=" + token + "&apnsToken=" + token + "&phoneType=2",
                web.getLastLoadedUrl());
    }

    @Test
    public void urlExtraOnlyHttpsOnAppHost() {
        String survey = "https://patient.telemed.example/hospital/#/survey/7";
        // A URL extra is used only when it is https on patient.telemed.example, and still gets the
        // token query; plain http on that host and the host "eviltelemed.example", which merely
        // ends in the same letters, fall back to START.
        assertEquals(survey + QUERY, start("T", new Intent().putExtra("URL", survey)).getLastLoadedUrl());
        for (String refused : new String[]{"http://patient.telemed.example/x", "https://eviltelemed.example/"}) {
            assertEquals(START + QUERY, start("T", new Intent().putExtra("URL", refused)).getLastLoadedUrl());
        }
    }

    private boolean click(WebViewClient client, String url) {
        // A main-frame GET with a user gesture, so the client sees an ordinary tapped link.
        return client.shouldOverrideUrlLoading(webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        });
    }

    @Test
    public void linksToOtherAppsOrPortal() {
        WebViewClient client = start().getWebViewClient();
        ShadowActivity shadow = shadowOf(activity);
        for (String url : new String[]{"tel:0212345678", "line://ti/p/clinic",
                "https://payment.telemed.example/pay", "https://www.example.com/"}) {
            // Each of these must be handed off: the client returns true and starts ACTION_VIEW
            // with the same URL, covering a phone number, another app's scheme, a different
            // subdomain and an unrelated site.
            assertTrue(url, click(client, url));
            Intent view = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }
        // A portal-host link returns false, so WebView loads it itself, and no activity is
        // started.
        assertFalse(click(client, "https://patient.telemed.example/clinic/#/queue"));
        assertNull(shadow.getNextStartedActivity());

        View progress = activity.findViewById(R.id.progressBar1);
        client.onPageStarted(webView, START, null);
        // The progress bar shows while a page loads and hides once it finishes.
        assertEquals(View.VISIBLE, progress.getVisibility());
        client.onPageFinished(webView, START);
        assertEquals(View.GONE, progress.getVisibility());
    }

    private boolean proceeds(WebViewClient client, X509Certificate certificate) {
        // Shadow.newInstanceOf creates the handler without its real constructor, and its shadow
        // records whether proceed or cancel was called.
        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        client.onReceivedSslError(webView, handler,
                new SslError(SslError.SSL_UNTRUSTED, new SslCertificate(certificate), START));
        // The != checks that exactly one of proceed and cancel was called, never both or neither.
        assertTrue(shadowOf(handler).wasProceedCalled() != shadowOf(handler).wasCancelCalled());
        return shadowOf(handler).wasProceedCalled();
    }

    @Test
    public void sslErrorProceedsOnlyForPinnedCertificate() throws Exception {
        WebViewClient client = start().getWebViewClient();
        // R.raw.curdoctor holds the certificate the client is expected to accept despite the SSL
        // error.
        try (InputStream in = activity.getResources().openRawResource(R.raw.curdoctor)) {
            X509Certificate pinned = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(in);
            assertTrue(proceeds(client, pinned));
        }
        // A freshly generated certificate for the same name must be refused, so the name alone is
        // not enough to proceed.
        X509Certificate other = new HeldCertificate.Builder().commonName("telemed.example")
                .addSubjectAlternativeName("telemed.example").build().certificate();
        assertFalse(proceeds(client, other));
    }

    /**
     * Set to Uri.EMPTY before each chooser so a null delivered on cancel is distinguishable from
     * no callback at all.
     */
    private Uri[] picked;

    private Intent chooseFiles(int mode) {
        picked = new Uri[]{Uri.EMPTY};
        ValueCallback<Uri[]> callback = uris -> picked = uris;
        start().getWebChromeClient().onShowFileChooser(webView, callback, new WebChromeClient.FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
        // The chooser is expected to be started for a result; the same intent is used to inspect
        // it and to deliver the result back.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        return chooser;
    }

    @Test
    public void fileInputPicksImages() {
        Uri one = Uri.parse("content://media/1"), two = Uri.parse("content://media/2");
        Intent chooser = chooseFiles(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);
        // The chooser wraps the actual pick intent in EXTRA_INTENT, and the page's accept type
        // becomes its MIME type.
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", pick.getType());
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // Several picks come back as ClipData; both Uris are expected in order.
        ClipData clip = ClipData.newRawUri("", one);
        clip.addItem(new ClipData.Item(two));
        Intent several = new Intent();
        several.setClipData(clip);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, several);
        assertArrayEquals(new Uri[]{one, two}, picked);

        chooser = chooseFiles(WebChromeClient.FileChooserParams.MODE_OPEN);
        pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertFalse(pick.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE));
        // A single pick comes back as the intent's data Uri.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(one));
        assertArrayEquals(new Uri[]{one}, picked);

        chooser = chooseFiles(WebChromeClient.FileChooserParams.MODE_OPEN);
        // Cancelling is expected to deliver null, which replaces the Uri.EMPTY set by chooseFiles.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(picked);
    }

    @Test
    public void backGoesBackAPage() {
        ShadowWebView web = start();
        // With history the back key and onBackPressed each call goBack once; without history back
        // finishes the activity.
        web.setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, web.getGoBackInvocations());
        activity.onBackPressed();
        assertEquals(2, web.getGoBackInvocations());
        web.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void callRtcOpensOneCallScreen() {
        // The page passes videoCall as a string, and only "true" is expected to give a video call;
        // "yes" gives false.
        String call = "{\"roomNumber\":\"R1\",\"queueID\":\"Q1\",\"doctorName\":\"Dr. Lin\",\"videoCall\":\"%s\"}";
        for (String videoCall : new String[]{"true", "yes"}) {
            ShowWebViewActivity.WebAppInterface bridge =
                    (ShowWebViewActivity.WebAppInterface) start().getJavascriptInterface("android");
            bridge.callRTC(String.format(call, videoCall));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(RTCActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals("calling", intent.getStringExtra("method"));
            assertEquals("R1", intent.getStringExtra("roomID"));
            assertEquals("Q1", intent.getStringExtra("queueID"));
            assertEquals("Dr. Lin", intent.getStringExtra("doctorName"));
            assertEquals(videoCall.equals("true"), intent.getBooleanExtra("videoCall", !videoCall.equals("true")));
            // A second callRTC on the same bridge must start nothing, so one page opens only one
            // call screen.
            bridge.callRTC(String.format(call, videoCall));
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }
}
