/*
 * Hosts a patient web app in a WebView that may show over the lock screen, and links that page to
 * native features. onCreate reads the stored session cookie and Firebase token from the
 * "loginUser" preferences, fetching and saving a new token when none is stored, and only then
 * calls startWebView with the token added as query parameters. startWebView sets up the WebView:
 * it decides which links stay inside and which open in other apps, and it accepts SSL errors only
 * for certificates matching those read earlier by loadSSLCertificates. A file chooser opened by
 * the page goes through openFileInput to a system picker and comes back through onActivityResult,
 * while the JavaScript object "android" lets the page start RTCActivity.
 */
package tw.com.calravik.patient;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebIconDatabase;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public class ShowWebViewActivity extends AppCompatActivity {
    private WebView webView;
    /**
     * Default entry point; onCreate replaces it only when the launching intent's "URL" extra
     * passes isAppUrl (https and an app host).
     */
    private String URL="https://patient.telemed.example/clinic/#/";
    private String FirebaseToken;
    private String versionName="P 3.6.17";
    private Toolbar toolbar;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private Intent intent;
    private TextView versionID;
    /**
     * Shared with WebAppInterface.callRTC: while true, further call requests from the page start
     * nothing.
     */
    private boolean callStatus=false;
    /**
     * Raw cookie string from preferences, empty when no session was stored; startWebView sets it
     * as a cookie for the start URL.
     */
    private String WebSession;
    private static final String TAG = "ShowWebViewActivity";

    // SSL 憑證檔案來源，可以同時讀取多個 SSL 憑證
    private static final int[] CERTIFICATES = {
            R.raw.curdoctor,
    };
    // 用來裝所有憑證的陣列
    private ArrayList<SslCertificate> certificates = new ArrayList<>();
    /**
     * A ProgressBar inside the layout, shown from onPageStarted until onPageFinished or a link is
     * intercepted.
     */
    private ProgressBar progressDialog;

    /**
     * Pending answers for the page's file chooser; openFileInput answers any earlier pending one
     * with null before storing the new one, and onActivityResult delivers a result and clears it.
     */
    protected ValueCallback<Uri> mFileUploadCallbackSingle;
    protected ValueCallback<Uri[]> mFileUploadCallbackMultiple;
    protected String mUploadableFileTypes = "image/*";
    /**
     * Request code that onActivityResult matches to tell the picker's result apart from other
     * results.
     */
    protected final static int REQUEST_CODE_FILE_PICKER = 51426;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws when the
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Lets this activity appear over the lock screen and dismiss a non-secure keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        setContentView(R.layout.show_web_view);

        webView=findViewById(R.id.webView1);
        toolbar=findViewById(R.id.toolbar1);
        versionID=findViewById(R.id.versionID);
        versionID.setText("");

        progressDialog=findViewById(R.id.progressBar1);

        setSupportActionBar(toolbar);
        // Loaded before any page starts, so onReceivedSslError already has the list of allowed
        // certificates to compare against.
        loadSSLCertificates();

        preferences=getSharedPreferences("loginUser", Context.MODE_PRIVATE);
        editor=preferences.edit();

        WebSession=preferences.getString ("session","");
        // Only logs whether a session exists, never the session value itself.
        Log.e("WebSession: ",TextUtils.isEmpty(WebSession) ? "empty" : "present");

        Intent intent=getIntent();
        String intentUrl = intent.getStringExtra("URL");
        if(intentUrl!=null && isAppUrl(intentUrl)) {
            this.URL = intentUrl;
            Log.e("ShowWebView URL intent: ",this.URL);
        }else{
            Log.e("ShowWebView URL: ",this.URL);
        }

        FirebaseToken=preferences.getString("FirebaseToken","");
        if(FirebaseToken!=null&&!FirebaseToken.isEmpty()){
            Log.e("WebView Firebase Token Exit",FirebaseToken);
            // The same token fills both voipToken and apnsToken, e.g. token "abc" gives
            // URL+"?voipToken=abc&apnsToken=abc&phoneType=2"; since the default URL ends in "#/",
            // these parameters sit inside the fragment.
            startWebView(URL+"?voipToken="+FirebaseToken+"&apnsToken="+FirebaseToken+"&phoneType=2");
            Log.e("Web URL: ",URL+"?voipToken="+FirebaseToken+"&apnsToken="+FirebaseToken+"&phoneType=2");
        }else{
            Log.e("WebView Firebase Token","isEmpty");
            // Loading waits for the asynchronous token; saving it here means later launches take
            // the stored-token branch above.
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                        @Override
                        public void onSuccess(InstanceIdResult instanceIdResult) {
                            FirebaseToken = instanceIdResult.getToken();
                            editor=preferences.edit();
                            editor.putString("FirebaseToken",FirebaseToken);
                            // commit() writes synchronously, so the token is on disk before the
                            // page starts loading.
                            editor.commit();
                            Log.e("WebView Firebase Token New",FirebaseToken);
                            startWebView(URL+"?voipToken="+FirebaseToken+"&apnsToken="+FirebaseToken+"&phoneType=2");
                            Log.e("Web URL: ",URL+"?voipToken="+FirebaseToken+"&apnsToken="+FirebaseToken+"&phoneType=2");
                        }
                    });

        }
    }

    @SuppressLint("NewApi")
    private void startWebView(String URL) {
        // Set before loadUrl so the first request already carries the stored session.
        CookieManager.getInstance().setCookie(URL, WebSession);

        WebSettings webSettings = webView.getSettings();
        webView.requestFocus();
        // Together with LOAD_NO_CACHE and the app cache turned off below, each start fetches the
        // page fresh instead of from cache.
        webView.clearCache(true);
        webView.setWebChromeClient(new WebChromeClient() { // has onShowFileChooser
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             WebChromeClient.FileChooserParams fileChooserParams) {
                // Returning true tells the WebView that the app will answer filePathCallback
                // itself, which openFileInput and onActivityResult then do.
                boolean allowMultiple = fileChooserParams.getMode() ==
                        WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
                openFileInput(null, filePathCallback, allowMultiple);
                return true;
            }

        });
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDisplayZoomControls(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setAppCacheEnabled(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);

        webView.setBackgroundColor(Color.TRANSPARENT);
        // The page reaches WebAppInterface as window.android; only its @JavascriptInterface
        // methods are callable from script.
        webView.addJavascriptInterface(new WebAppInterface(this), "android");
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressDialog.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressDialog.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                progressDialog.setVisibility(View.GONE);
                Log.e("URI String:",request.getUrl().toString());
                if(request.getUrl().toString().startsWith("line:")||request.getUrl().toString().startsWith("tel:")){
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(request.getUrl().toString()));
                    startActivity(intent);
                    return true;
                }else if(request.getUrl().toString().contains("payment.telemed.example")||
                        request.getUrl().toString().contains("payment-dev.telemed.example")){
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(request.getUrl().toString()));
                    startActivity(intent);
                    return true;
                }else{
                    // Returning false lets the WebView load the URL itself; every other branch
                    // returns true after handing the URL to another app.
                    if (isAppHost(request.getUrl())){
                        return false;
                    }else{
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(request.getUrl().toString()));
                        startActivity(intent);
                        return true;
                    }

                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The failing server certificate is compared with each pinned one, first by its
                // toString text and then key by key through the Bundles that saveState produces.
                // proceed() is called only on a full match; otherwise the load is cancelled and
                // the primary error code is logged.
                SslCertificate WebViewCertificate = error.getCertificate();
                Bundle WebViewBundle = SslCertificate.saveState(WebViewCertificate);

                boolean allowed = false;
                for (SslCertificate certificate : certificates) {
                    if (TextUtils.equals(WebViewCertificate.toString(), certificate.toString())) {

                        // 相比對，有在允許清單的就跳過。比較時把 Bundle 內容拿出來比對
                        Bundle bundle = SslCertificate.saveState(certificate);

                        allowed = true;
                        // Only keys present in the pinned certificate's Bundle are checked; byte
                        // arrays are compared by content, because equals on arrays compares
                        // identity.
                        for (String key : bundle.keySet()) {
                            Object valueWebView = WebViewBundle.get(key);
                            Object valueInList = bundle.get(key);
                            if (valueWebView instanceof byte[] && valueInList instanceof byte[]) {
                                if (!Arrays.equals((byte[]) valueWebView, (byte[]) valueInList)) {
                                    allowed = false;
                                    break;
                                }
                            } else if (valueWebView != null && !valueWebView.equals(valueInList)) {
                                allowed = false;
                                break;
                            }
                        }
                        // Stops at the first pinned certificate that matches fully.
                        if (allowed) {
                            break;
                        }
                    }
                }

                if (allowed) {
                    handler.proceed();
                } else {
                    handler.cancel();
                    String ErrorMessage = "SSL Error "+error.getPrimaryError();
                    Log.e(TAG, ErrorMessage);
                }
            }
        });

        webView.loadUrl(URL);

        // Stored form data and HTTP auth credentials are cleared on every start; saved passwords
        // and icons are cleared only below API 18.
        WebViewDatabase dab = WebViewDatabase.getInstance(this);
        dab.clearFormData();
        dab.clearHttpAuthUsernamePassword();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            dab.clearUsernamePassword();
            WebIconDatabase.getInstance().removeAllIcons();
        }
    }

    /**
     * Case-insensitive match of the domain itself or any subdomain: "API.Telemed.example" passes,
     * "xtelemed.example" fails for lack of the dot, and a URI with no host, such as "tel:123",
     * returns false.
     */
    private static boolean isAppHost(Uri uri) {
        String host = uri.getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase();
        return host.equals("telemed.example") || host.endsWith(".telemed.example");
    }

    /**
     * Adds the https requirement on top of isAppHost; used only to vet the launching intent's URL.
     */
    private static boolean isAppUrl(String url) {
        Uri uri = Uri.parse(url);
        return "https".equalsIgnoreCase(uri.getScheme()) && isAppHost(uri);
    }

    /**
     * Each raw resource in CERTIFICATES is parsed as X.509; an unreadable or non-X.509 entry is
     * logged and skipped, so the list may be shorter than the array. The outer catch covers a
     * missing X.509 factory, which leaves the list empty, and then every SSL error is cancelled.
     */
    private void loadSSLCertificates() {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            for (int id: CERTIFICATES) {
                InputStream caInput = getResources().openRawResource(id);
                BufferedInputStream bis = new BufferedInputStream(caInput);
                try {
                    Certificate cert = cf.generateCertificate(bis);
                    if (cert instanceof X509Certificate) {
                        X509Certificate aX509Certificate = (X509Certificate) cert;
                        SslCertificate sslCertificate = new SslCertificate(aX509Certificate);
                        certificates.add(sslCertificate);
                    } else {
                        Log.w(TAG, "Wrong Certificate format: " + id);
                    }
                } catch (CertificateException e) {
                    Log.w(TAG, "Cannot read certificate: " + id);
                } finally {
                    // Closes the buffered wrapper and then the raw resource stream, even when
                    // parsing failed.
                    try {
                        bis.close();
                        caInput.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (CertificateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Goes back in the page history first; only with no history left does the activity take
        // the default Back action.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }



    /**
     * While the page has history the Back key goes back a page; only without history does it fall
     * through to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Any earlier pending callback is answered with null first, so the WebView is never left
     * waiting on a chooser that was replaced. The picker asks for openable content of
     * mUploadableFileTypes, with multiple selection only on API 18 and up.
     */
    @SuppressLint("NewApi")
    protected void openFileInput(ValueCallback<Uri> callback_s, ValueCallback<Uri[]> callback_m,
                                 boolean multiple) {
        if (this.mFileUploadCallbackSingle != null) {
            this.mFileUploadCallbackSingle.onReceiveValue(null);
        }
        this.mFileUploadCallbackSingle = callback_s;

        if (this.mFileUploadCallbackMultiple != null) {
            this.mFileUploadCallbackMultiple.onReceiveValue(null);
        }
        this.mFileUploadCallbackMultiple = callback_m;

        Intent intentPickFile = new Intent(Intent.ACTION_GET_CONTENT);
        intentPickFile.addCategory(Intent.CATEGORY_OPENABLE);
        if (multiple && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            intentPickFile.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        }
        intentPickFile.setType(mUploadableFileTypes);
        // The result comes back to onActivityResult under REQUEST_CODE_FILE_PICKER.
        startActivityForResult(Intent.createChooser(intentPickFile, "選擇檔案"), REQUEST_CODE_FILE_PICKER);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_CODE_FILE_PICKER: {
                if (resultCode == RESULT_OK) {
                    // With RESULT_OK but a null intent nothing is delivered here; the pending
                    // callback is answered with null on the next openFileInput call.
                    if (intent != null) {
                        if (this.mFileUploadCallbackSingle != null) {
                            Uri result = intent.getData();
                            this.mFileUploadCallbackSingle.onReceiveValue(result);
                            this.mFileUploadCallbackSingle = null;
                        } else if (this.mFileUploadCallbackMultiple != null) {
                            Uri[] results = null;

                            try {
                                // A single pick arrives as the data string and becomes a
                                // one-element array; a multi-pick arrives as ClipData, e.g. three
                                // photos give an array of length 3.
                                if (intent.getDataString() != null) {
                                    results = new Uri[]{Uri.parse(intent.getDataString())};
                                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && intent.getClipData() != null) {
                                    results = new Uri[intent.getClipData().getItemCount()];
                                    for (int i = 0; i < intent.getClipData().getItemCount(); i++) {
                                        results[i] = intent.getClipData().getItemAt(i).getUri();
                                    }
                                }
                            } catch (Exception e) {
                            }

                            // results stays null when neither form is present or reading them
                            // threw, and null is then delivered as the answer.
                            this.mFileUploadCallbackMultiple.onReceiveValue(results);
                            this.mFileUploadCallbackMultiple = null;
                        }
                    }
                } else {
                    // A cancelled or failed pick answers whichever callback is pending with null
                    // and clears it.
                    if (this.mFileUploadCallbackSingle != null) {
                        this.mFileUploadCallbackSingle.onReceiveValue(null);
                        this.mFileUploadCallbackSingle = null;
                    } else if (this.mFileUploadCallbackMultiple != null) {
                        this.mFileUploadCallbackMultiple.onReceiveValue(null);
                        this.mFileUploadCallbackMultiple = null;
                    }
                }
                break;
            }
        }
    }
    /**
     * Bridge object exposed to page script; callRTC works through the outer activity's fields
     * rather than through mContext.
     */
    public class WebAppInterface {
        private Context mContext;
        WebAppInterface(Context c) {
            mContext = c;
        }
        @JavascriptInterface
        public void callRTC(String data){
            try{
                // Only one call screen is started while callStatus is false; the flag is set
                // before parsing and cleared again when the payload cannot be read.
                if(!callStatus){
                    callStatus=true;
                    JSONObject jObject = new JSONObject(data);
                    // Reuses the activity's shared intent field, which shouldOverrideUrlLoading
                    // also overwrites.
                    intent=new Intent(ShowWebViewActivity.this, RTCActivity.class);
                    intent.putExtra("roomID", jObject.getString("roomNumber"));
                    intent.putExtra("queueID", jObject.getString("queueID"));
                    intent.putExtra("doctorName", jObject.getString("doctorName"));
                    // videoCall is compared as text, so any value other than "true" sends false.
                    if(jObject.getString("videoCall").equals("true")){
                        intent.putExtra("videoCall", true);
                        Log.e(TAG,"videoCall is true");
                    }else{
                        intent.putExtra("videoCall", false);
                        Log.e(TAG,"videoCall is false");
                    }
                    intent.putExtra("method", "calling");
                    startActivity(intent);
                }
            }catch (Exception e){
                callStatus=false;
                Log.e(TAG, "callRTC: " + e);
            }
        }
    }
}
