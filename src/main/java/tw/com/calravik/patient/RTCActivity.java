/*
 * Runs one patient call screen on an OWT conference. On creation it wakes and unlocks the display,
 * prepares a looping ringtone, the audio routing and an optional Bluetooth headset proxy, then
 * methodAction uses the intent's method extra to ring, join at once, stop ringing or open the web
 * view. Accepting a call leads to joinRoom, which fetches a token over HTTP and joins. Join
 * success calls requestPermission, then onConnectSucceed, which publishes the camera and
 * microphone and subscribes to the shared mixed stream. Network and SDK work is queued on one
 * single-thread executor, while SDK callbacks fill fields such as publication, subscription,
 * conferenceInfo and inCall that the click listeners read on the UI thread.
 */
package tw.com.calravik.patient;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.PeerConnection;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

import owt.base.ActionCallback;
import owt.base.AudioCodecParameters;
import owt.base.ContextInitialization;
import owt.base.LocalStream;
import owt.base.MediaCodecs;
import owt.base.MediaConstraints;
import owt.base.OwtError;
import owt.base.VideoCodecParameters;
import owt.base.VideoEncodingParameters;
import owt.conference.ConferenceClient;
import owt.conference.ConferenceClientConfiguration;
import owt.conference.ConferenceInfo;
import owt.conference.Participant;
import owt.conference.Publication;
import owt.conference.PublishOptions;
import owt.conference.RemoteMixedStream;
import owt.conference.RemoteStream;
import owt.conference.SubscribeOptions;
import owt.conference.Subscription;

/**
 * Acts as its own conference observer and permission callback; of the observer methods, only
 * onServerDisconnected does any work.
 */
public class RTCActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback, ConferenceClient.ConferenceClientObserver{
    private static final String TAG = "RTC";

    // Call state flags
    private boolean fullScreen = false, camera = true, speaker = true, mute = false, video = false,videoCall = false;
    // inCall and videoCall default false
    boolean inCall = false;

    /**
     * Reassigned on the executor thread by RTCLog and StopRing each time they read the stored
     * token.
     */
    SharedPreferences preferences;

    // Bluetooth
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Filled by the profile listener when the headset proxy connects and cleared when it
     * disconnects; onDestroy passes it back to closeProfileProxy.
     */
    private BluetoothHeadset mBluetoothHeadset;
    private BluetoothProfile.ServiceListener mProfileListener;
    private boolean isBluetoothConnected = false;

    // Ringtone
    private PowerManager.WakeLock mWakeLock;
    /**
     * Created and set to loop in onCreate, started only by the ring case, stopped on the executor
     * when a call is accepted, hung up or told to stop ringing, and released in onDestroy.
     */
    private MediaPlayer ringtone;

    // Views and call parameters
    private View bottomView;
    private TextView callerName;
    private View callControl;
    private ImageView btnCallAccept, btnCallHangup, btnCameraFacing, btnLocalVideo, btnHangup, btnVoiceMute, btnSpeaker;
    /**
     * Runs one task at a time in submission order, so HTTP requests and SDK calls never overlap.
     * For example, a task that calls joinRoom and then StopRing queues the join task before the
     * stop-call task, and both run after the current task ends.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * methodAction replaces all four values with intent extras before any network call uses them.
     */
    private String roomID = "1234567890", queueID ="", doctorName = "", method = "";


    // ConferenceSDK
    private ConferenceClient conferenceClient;
    /**
     * One EGL context per initConferenceClient call, shared by the hardware codec options and the
     * renderer.
     */
    private EglBase rootEglBase;
    /**
     * Static, so it outlives this activity and the factory context is initialised only once per
     * process.
     */
    private static boolean contextHasInitialized;
    /**
     * onRequestPermissionsResult matches on this code to tell its own request apart from others.
     */
    private static final int ICS_REQUEST_CODE = 100;

    /**
     * Volatile because publish writes it on the executor thread, while the UI-thread listeners and
     * onServerDisconnected read and clear it.
     */
    private volatile OwtVideoCapturer capturer;
    /**
     * Wraps the capturer's video and a default audio track. It is disposed and set to null on
     * hangup or disconnect.
     */
    private LocalStream localStream;

    /**
     * Full-screen view for the subscribed mixed stream. It must be initialised in
     * initConferenceClient before subscribeMixedStream attaches a stream to it.
     */
    SurfaceViewRenderer fullRenderer;

    /**
     * Set in the join success callback. Both the publish callback and subscribeMixedStream read
     * it, and both are reached only after that callback.
     */
    ConferenceInfo conferenceInfo;
    /**
     * Volatile because the publish callback sets it on an SDK thread and videoControl reads its id
     * on the UI thread.
     */
    volatile Publication publication;
    /**
     * The mixed stream chosen in subscribeMixedStream; the subscribe success callback attaches
     * this field, not the captured copy.
     */
    RemoteStream stream2Sub;
    Subscription subscription;

    SharedPreferences.Editor editor;

    /**
     * Sets up the window, wake lock, audio and Bluetooth before inflating views. methodAction runs
     * last because each of its cases uses the views, the ringtone or both.
     */
    @Override
    protected void onCreate(Bundle instanceSave) {
        super.onCreate(instanceSave);
        Log.e(TAG, "Create");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // These flags let an incoming call show over the lock screen and turn the display on
        // without the user unlocking first.
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // Notification channels exist only from API 26. Creating a channel again with the same id
        // updates it rather than adding a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.e("NotificationChannel Create: ", "CURDoctorP");
            String Id = "CURDoctorP", Name = "VideoClinic";
            NotificationChannel channel = new NotificationChannel(Id, Name, NotificationManager.IMPORTANCE_HIGH);
            channel.setLightColor(Color.WHITE);
            channel.enableLights(true);
            channel.setDescription("醫生馬上看");
            AudioAttributes audioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
            channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttributes);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        // A full wake lock that also wakes the device, so the ringing screen lights up.
        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        //noinspection deprecation
        if (mWakeLock == null)
            mWakeLock = pm.newWakeLock(  PowerManager.FULL_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
        if (mWakeLock.isHeld() == false )
        {
            // The timed acquire lets the system drop the lock after 60 000 ms (one minute), since
            // no code here calls release.
            mWakeLock.acquire(60000);
            Log.i(TAG,"Wakelock aquired!!");
        }
        // Normal mode with the speaker on routes the ringtone out loud before any call audio mode
        // is set.
        AudioManager manager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        manager.setMode(AudioManager.MODE_NORMAL);
        manager.setSpeakerphoneOn(true);
        // MediaPlayer.create returns an already prepared player, so the ring case can call start
        // directly.
        ringtone = MediaPlayer.create(getApplicationContext(), R.raw.ring);
        ringtone.setLooping(true);

        // Get the default Bluetooth adapter
        this.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Bluetooth
        if ((this.mBluetoothAdapter != null)&&(mBluetoothAdapter.isEnabled()))
        {
            Log.e(TAG,"Bluetooth is active");
            // On a fresh instance mProfileListener is null, so this closes a proxy only if one was
            // set up earlier on this object.
            if (this.mProfileListener != null)
                this.mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, this.mBluetoothHeadset);

            // Set up the Profile.ServiceListener used with getProfileProxy()
            this.mProfileListener = new BluetoothProfile.ServiceListener() {
                // Only headset profile events change state; any other profile is ignored.
                public void onServiceConnected(int pProfile, BluetoothProfile pProxy) {
                    if (pProfile == BluetoothProfile.HEADSET) {
                        mBluetoothHeadset = (BluetoothHeadset)pProxy;
                        isBluetoothConnected = true;
                        Log.e(TAG,"Bluetooth Headset connected");
                    }
                }

                public void onServiceDisconnected(int pProfile)
                {
                    if (pProfile == BluetoothProfile.HEADSET) {
                        mBluetoothHeadset = null;
                        isBluetoothConnected = false;
                        Log.e(TAG,"Bluetooth Headset disconnect");
                    }
                }
            };
            // The proxy arrives later and asynchronously through the listener, not from this call.
            this.mBluetoothAdapter.getProfileProxy(this,this.mProfileListener, BluetoothProfile.HEADSET);
        }

        // Each control bar and the caller name start hidden, and the case chosen in methodAction
        // decides which of them appear.
        setContentView(R.layout.activity_rtc);
        fullRenderer = findViewById(R.id.full_renderer);
        fullRenderer.setOnClickListener(screenControl);

        bottomView = findViewById(R.id.bottom_bar);
        bottomView.setVisibility(View.GONE);
        callControl = findViewById(R.id.call_control);
        callControl.setVisibility(View.GONE);

        callerName = findViewById(R.id.caller_name);
        callerName.setVisibility(View.GONE);
        btnCallAccept = findViewById(R.id.callAccept);
        btnCallAccept.setOnClickListener(callAccept);
        btnCallHangup = findViewById(R.id.callHangup);
        btnCallHangup.setOnClickListener(callHangup);
        btnCameraFacing = findViewById(R.id.btnCameraFacing);
        btnCameraFacing.setOnClickListener(cameraControl);
        btnLocalVideo = findViewById(R.id.btnLocalVideo);
        btnLocalVideo.setOnClickListener(videoControl);
        btnHangup = findViewById(R.id.btnHangup);
        btnHangup.setOnClickListener(leaveRoom);
        btnVoiceMute = findViewById(R.id.btnVoiceMute);
        btnVoiceMute.setOnClickListener(muteControl);
        btnSpeaker = findViewById(R.id.btnSpeaker);
        btnSpeaker.setOnClickListener(speakerControl);

        // Reads the intent and chooses ring, calling, stopRing or the web view; it needs the views
        // found above.
        methodAction();
    }
    /**
     * Left empty so the back key cannot dismiss an active or ringing call screen.
     */
    @Override
    public void onBackPressed(){
    }
    @Override
    protected void onPause(){
        super.onPause();
        Log.e(TAG,"Pause");
    }
    @Override
    protected void onResume(){
        super.onResume();
        Log.e(TAG,"Resume");
    }
    @Override
    protected void onStop(){
        super.onStop();
        Log.e(TAG,"Stop");
    }
    /**
     * Restores normal audio routing and gives up audio focus so later apps do not inherit call
     * mode.
     */
    @Override
    protected void onDestroy(){
        super.onDestroy();
        AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        am.setSpeakerphoneOn(true);
        am.abandonAudioFocus(null);
        am.setMode(AudioManager.MODE_NORMAL);
        Log.e(TAG,"Destroy");
        // shutdownNow drops queued tasks and interrupts the running one, so an HTTP report still
        // waiting in the queue is not sent.
        executor.shutdownNow();
        ringtone.release();
        fullRenderer.release();
        // The listener exists only if Bluetooth was enabled at creation, so this closes the proxy
        // only in that case.
        if (this.mProfileListener != null)
            this.mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, this.mBluetoothHeadset);
    }
    // Initialize the ConferenceClient.
    private void initConferenceClient() {
        // creates EGL context
        rootEglBase = EglBase.create();
        // The peer connection factory context may be set up only once per process, and the static
        // flag records that it was.
        if (!contextHasInitialized) {
            // init peerconnectionfactory
            Log.e(TAG,"contextInitialized");
            ContextInitialization.create()
                    .setApplicationContext(this)
                    .setVideoHardwareAccelerationOptions(rootEglBase.getEglBaseContext(),
                            rootEglBase.getEglBaseContext())
                    .initialize();
            contextHasInitialized = true;

        }
        HttpUtils.setUpINSECURESSLContext();

        // Starts with an empty ICE server list and adds two STUN servers. Continual gathering
        // keeps collecting candidates after the network changes during a call.
        PeerConnection.RTCConfiguration configuration = new PeerConnection.RTCConfiguration(new LinkedList<>());
        configuration.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        PeerConnection.IceServer cur_stun1 = PeerConnection.IceServer.builder("stun:stun.clinic.example:3478").setTlsCertPolicy(PeerConnection.TlsCertPolicy.TLS_CERT_POLICY_INSECURE_NO_CHECK).createIceServer();
        PeerConnection.IceServer cur_stun2 = PeerConnection.IceServer.builder("stun:stun2.clinic.example:3478").setTlsCertPolicy(PeerConnection.TlsCertPolicy.TLS_CERT_POLICY_INSECURE_NO_CHECK).createIceServer();
        configuration.iceServers.add(cur_stun1);
        configuration.iceServers.add(cur_stun2);
        ConferenceClientConfiguration config = ConferenceClientConfiguration.builder()
                // set it if you want to use custom RTCConfiguration, like adding custom ice servers;
                .setRTCConfiguration(configuration)
                .build();
        // Registering this activity as observer is what routes server disconnects to
        // onServerDisconnected.
        conferenceClient = new ConferenceClient(config);
        conferenceClient.addObserver(this);

        // Uses the same EGL context as the decoder options, so hardware-decoded frames can be
        // drawn directly.
        fullRenderer.init(rootEglBase.getEglBaseContext(), null);
        fullRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        fullRenderer.setEnableHardwareScaler(true);
        fullRenderer.setZOrderMediaOverlay(true);
    }
    // Request permissions for required services.
    final void requestPermission()
    {
        // If any permission is missing, both are requested together and the flow resumes in
        // onRequestPermissionsResult. If both are already granted, onConnectSucceed runs at once.
        String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        for (String permission : permissions) {
            int check = ContextCompat.checkSelfPermission(this, permission);
            if (check != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, permissions, ICS_REQUEST_CODE);
                return;
            }
        }
        onConnectSucceed();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Continues only when exactly two results come back and both are granted. A denial or a
        // cancelled request, which returns an empty array, leaves the room joined with nothing
        // published or subscribed.
        if (requestCode == ICS_REQUEST_CODE) {
            if (grantResults.length == 2
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                onConnectSucceed();
            }
        }
    }

    /**
     * The remaining observer callbacks are intentionally no-ops; new remote streams are not
     * auto-subscribed.
     */
    @Override
    public void onStreamAdded(RemoteStream remoteStream) {
    }
    @Override
    public void onParticipantJoined(Participant arg0) {
    }
    @Override
    public void onMessageReceived(String arg0, String arg1, String arg2) {
    }
    /**
     * The SDK calls this off the UI thread, so the teardown is posted to the UI thread where it
     * touches views and the renderer.
     */
    @Override
    public void onServerDisconnected() {
        runOnUiThread(()->{
            Log.e(TAG,"Server Disconnected");
            AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            am.setSpeakerphoneOn(true);
            am.abandonAudioFocus(null);
            am.setMode(AudioManager.MODE_NORMAL);

            // Action "0" reports the leave or disconnect to the log endpoint on the executor.
            RTCLog("0");

            // Removing the listener stops screen taps from toggling the bottom bar after the call
            // ends.
            fullRenderer.setOnClickListener(null);

            // Capture is stopped before dispose, and the field is nulled so the video and camera
            // buttons ignore later taps.
            if(capturer != null){
                capturer.stopCapture(); capturer.dispose();capturer = null;
            }
            if(localStream != null){
                localStream.dispose();localStream = null;
            }
            fullRenderer.release();
            // Clearing inCall makes the speaker, mute and screen listeners do nothing from here
            // on.
            inCall = false;
            publication = null;subscription = null;stream2Sub = null;
            // Schedules the web view to open through an alarm instead of starting it directly from
            // here.
            back2web();
        });
    }
    /**
     * Publish and subscribe each queue their own executor task. Publish is queued first, then the
     * join log, then the subscription, and the single thread runs them in that order.
     */
    private void onConnectSucceed()
    {
        runOnUiThread(() -> {
            Log.e(TAG,"onConnectSucceed");
            publish();
            RTCLog("1");
            subscribeMixedStream();
        });
    }
    /**
     * Switches from the ringing layout to the in-call bar, choosing the video or voice layout from
     * videoCall, then does the slow work on the executor.
     */
    private View.OnClickListener callAccept = new View.OnClickListener() {
        public void  onClick (View v){
            callControl.setVisibility(View.GONE);
            bottomView.setVisibility(View.VISIBLE);
            if(videoCall) {
                video = true;
                callerName.setVisibility(View.GONE);
                btnLocalVideo.setVisibility(View.VISIBLE);
                btnCameraFacing.setVisibility(View.VISIBLE);
                btnLocalVideo.setImageDrawable(getDrawable(R.drawable.video_on));
                // A transparent background lets the renderer's video show through; voice calls use
                // opaque black with the caller name on top.
                fullRenderer.setBackgroundColor(Color.argb(0, 0, 0, 0));
            }else {
                video = false;
                callerName.setVisibility(View.VISIBLE);
                btnLocalVideo.setVisibility(View.VISIBLE);
                btnCameraFacing.setVisibility(View.INVISIBLE);
                btnLocalVideo.setImageDrawable(getDrawable(R.drawable.video_off));
                fullRenderer.setBackgroundColor(Color.argb(255, 0, 0, 0));
            }
            // joinRoom's audio setup runs right away on the executor thread. Its token task and
            // StopRing(true)'s request are both queued and run after this task, in that order.
            executor.execute(()->{
                ringtone.stop();joinRoom();StopRing(true);
            });
        }
    };
    /**
     * Declines a ringing call. The room has not been joined at this point, so only the audio mode
     * and local media references are reset before the web view opens.
     */
    private View.OnClickListener callHangup = new View.OnClickListener() {
        public void  onClick (View v){
            AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            am.setSpeakerphoneOn(true);
            am.abandonAudioFocus(null);
            am.setMode(AudioManager.MODE_NORMAL);
            executor.execute(()->{
                ringtone.stop();
                // false makes the stop-call request carry this call's queue id.
                StopRing(false);


                if(capturer != null){
                    capturer.stopCapture(); capturer.dispose();capturer = null;
                }
                if(localStream != null){
                    localStream.dispose();localStream = null;
                }
                publication = null;subscription = null;stream2Sub = null;

                Intent intent = new Intent(getApplicationContext(), ShowWebViewActivity.class);
                startActivity(intent);
            });
        }
    };
    /**
     * Works only while joined to a video call with a capturer. camera tracks the icon shown: it
     * starts true, so the first press shows the front-facing icon.
     */
    private View.OnClickListener cameraControl = new View.OnClickListener() {
        public void  onClick (View v){
            if(inCall&&videoCall&&capturer != null) {
                capturer.switchCamera();
                if(camera){
                    btnCameraFacing.setImageDrawable(getDrawable(R.drawable.facing_front));
                    camera = false;
                }else{
                    btnCameraFacing.setImageDrawable(getDrawable(R.drawable.facing_back));
                    camera = true;
                }
            }
        }
    };
    /**
     * speaker starts true because joinRoom turns the speakerphone on. Both branches keep
     * communication mode and change only the speaker routing and icon.
     */
    private View.OnClickListener speakerControl = new View.OnClickListener() {
        public void  onClick (View v){
            if(inCall) {
                AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                if(speaker){
                    am.setSpeakerphoneOn(false);
                    am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    btnSpeaker.setImageDrawable(getDrawable(R.drawable.speakeroff));
                    speaker = false;
                }else{
                    am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    am.setSpeakerphoneOn(true);
                    btnSpeaker.setImageDrawable(getDrawable(R.drawable.speakeron));
                    speaker = true;
                }
            }
        }
    };
    /**
     * Mutes through AudioManager's global microphone mute rather than the published stream, and
     * the mute flag mirrors the icon.
     */
    private View.OnClickListener muteControl = new View.OnClickListener() {
        public void  onClick (View v){
            if(inCall) {
                AudioManager mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                if(mute){
                    mAudioManager.setMicrophoneMute(false);
                    btnVoiceMute.setImageDrawable(getDrawable(R.drawable.unmute));
                    mute = false;
                }else{
                    mAudioManager.setMicrophoneMute(true);
                    btnVoiceMute.setImageDrawable(getDrawable(R.drawable.mute));
                    mute = true;
                }
            }
        }
    };
    /**
     * Toggles local capture and reports the published video status to the media server. 640x480 at
     * 12 fps matches the format the capturer was created with in publish.
     */
    private View.OnClickListener videoControl = new View.OnClickListener() {
        public void  onClick (View v){
            if(inCall && capturer != null) {
                if (video) {
                    capturer.stopCapture();
                    if (publication != null)
                        VideoOff(true, publication.id());
                    btnLocalVideo.setImageDrawable(getDrawable(R.drawable.video_off));
                    btnCameraFacing.setVisibility(View.INVISIBLE);
                    callerName.setVisibility(View.VISIBLE);
                    fullRenderer.setBackgroundColor(Color.argb(255, 0, 0, 0));
                    video = false;
                } else {
                    capturer.startCapture(640, 480, 12);
                    if (publication != null)
                        VideoOff(false, publication.id());
                    btnLocalVideo.setImageDrawable(getDrawable(R.drawable.video_on));
                    btnCameraFacing.setVisibility(View.VISIBLE);
                    callerName.setVisibility(View.GONE);
                    fullRenderer.setBackgroundColor(Color.argb(0, 0, 0, 0));
                    video = true;
                }
            }
        }
    };
    /**
     * The fullScreen flag is true while the bottom bar is visible, so each tap flips the bar; taps
     * are ignored until the room is joined.
     */
    private View.OnClickListener screenControl = new View.OnClickListener() {
        public void  onClick (View v){
        if (inCall) {
            if (fullScreen) {
                bottomView.setVisibility(View.GONE);
                fullScreen = false;
            } else {
                bottomView.setVisibility(View.VISIBLE);
                fullScreen = true;
            }
        }
        }
    };
    /**
     * Only reports the leave and asks the client to leave. Local capturer and stream teardown
     * happens in onServerDisconnected.
     */
    private View.OnClickListener leaveRoom = new View.OnClickListener() {
        public void  onClick (View v){
            RTCLog("0");
            executor.execute(()-> conferenceClient.leave());
        }
    };
    // Publish local stream to the conference.
    @SuppressWarnings("deprecation")
    private void publish() {
        // Creates the capturer and the local stream on the executor, so they exist before the
        // publish call queued in the same task.
        executor.execute(()->{
            // configure
            capturer = OwtVideoCapturer.create(640,480,12,true);
            // stream
            localStream = new LocalStream(capturer,new MediaConstraints.AudioTrackConstraints());
            // Publish.
            VideoEncodingParameters vEncodingParameters = new VideoEncodingParameters(MediaCodecs.VideoCodec.H264);
            // Publishes video as H264; the subscription in subscribeMixedStream asks for the same
            // codec.
            PublishOptions options = PublishOptions.builder().addVideoParameter(vEncodingParameters).build();

            // On success the publication is stored and its video marked inactive at once. The
            // stream is then patched into the "common" view, the view subscribeMixedStream looks
            // for, so the patient appears in the shared mix.
            ActionCallback<Publication> pubCallback = new ActionCallback<Publication>() {
                @Override
                public void onSuccess(final Publication result) {
                    runOnUiThread(()->{
                    });
                    Log.e(TAG,"Publish Successed");
                    publication = result;
                    VideoOff(true,publication.id());
                    try {
                        JSONArray array = new JSONArray();
                        JSONObject object = new JSONObject();
                        // A JSON Patch array with one add operation that sets the stream's
                        // info.inViews to "common".
                        object.put("op", "add");object.put("path", "/info/inViews");object.put("value", "common");
                        array.put(object);
                        HttpUtils.request("https://mcu.clinic.example:3004" + "/rooms/"+conferenceInfo.id()+"/streams/"+publication.id(), "PATCH", array.toString(), true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                @Override
                public void onFailure(final OwtError result) {
                    runOnUiThread(()->{
                    });
                    Log.e(TAG,"Publish Failed");
                }
            };
            Log.e(TAG,"try Publish");
            conferenceClient.publish(localStream, options, pubCallback);
        });
    }
    // Fetch a token from the server and join the conference with it.
    private void joinRoom() {
        // Takes voice-call audio focus, switches to communication mode and sets the voice stream
        // to its maximum volume. This runs on the caller's thread, before the token request.
        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),AudioManager.FLAG_PLAY_SOUND);
        audioManager.setSpeakerphoneOn(true);

        executor.execute(()-> {
            Log.e(TAG,"joinRoom begin"+", RoomID: "+roomID);
            String token = "";
            JSONObject postBody = new JSONObject();
            try {
                postBody.put("role","presenter");
                postBody.put("username","user");
                postBody.put("room",!roomID.equals("")?roomID:token);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The whole response body is passed unchanged to join as the conference token.
            String body = HttpUtils.request("https://mcu.clinic.example:3004" + "/createToken/", "POST",
                    postBody.toString(), true);
            Log.e(TAG,"joinRoom Token received");
            // Any failure is only logged and inCall stays false, which leaves every in-call
            // control inert.
            this.conferenceClient.join(body, new ActionCallback<ConferenceInfo>() {
                @Override
                public void onSuccess(final ConferenceInfo result) {
                    conferenceInfo = result;
                    Log.e(TAG,"joinRoom Successed");
                    // Starts the permission check that leads to publish and subscribe. inCall
                    // becomes true right after on this callback thread.
                    requestPermission();
                    inCall = true;
                }
                @Override
                public void onFailure(final OwtError err) {
                    runOnUiThread(()->{
                        Log.e(TAG,"joinRoom Failed");
                        inCall = false;
                    });
                }
            });
            Log.e(TAG,"joinRoom finished");
        });
    }
    // Subscribe mixed stream.
    private void subscribeMixedStream() {
        // Looks up the target stream in the conferenceInfo that join returned, so only streams
        // that existed at join time are considered.
        executor.execute(()->{
            Log.e(TAG,"subscribeMixedStream");
            // Find mixed stream as default subscribe stream.

            for (RemoteStream stream : conferenceInfo.getRemoteStreams()) {
                // Takes the first mixed stream whose view is "common", the same view publish adds
                // the local stream to, and starts a recording of it.
                if (stream instanceof RemoteMixedStream) {
                    if(((RemoteMixedStream) stream).view.equals("common")) {
                        Log.e(TAG, "getRemoteStream");
                        stream2Sub = stream;

                        RTCRecording(stream.id());

                        break;
                    }
                }
            }

            // Captures the chosen stream for the subscribe call below. If no stream matched,
            // stream2Sub keeps whatever value it held before.
            final RemoteStream finalStream2bSub = stream2Sub;

            // Make a subscription.
            SubscribeOptions.VideoSubscriptionConstraints vsc = SubscribeOptions.VideoSubscriptionConstraints.builder().addCodec(new VideoCodecParameters(MediaCodecs.VideoCodec.H264)).build();
            SubscribeOptions.AudioSubscriptionConstraints asc = SubscribeOptions.AudioSubscriptionConstraints.builder().addCodec(new AudioCodecParameters(MediaCodecs.AudioCodec.OPUS)).build();
            // Both branches build the same options, asking for Opus audio and H264 video, so voice
            // calls subscribe to video as well.
            SubscribeOptions option = videoCall ? SubscribeOptions.builder(true, true).setAudioOption(asc).setVideoOption(vsc).build() : SubscribeOptions.builder(true, true).setAudioOption(asc).setVideoOption(vsc).build();
            // On success the mixed stream is attached to the full-screen renderer, so remote video
            // appears once the subscription is live.
            ActionCallback<Subscription> subCallback = new ActionCallback<Subscription>() {
                @Override
                public void onSuccess(final Subscription result) {
                    subscription = result;
                    stream2Sub.attach(fullRenderer);
                    Log.e(TAG,"finalStream2bSub attach to fullRenderer "+result.id);
                }
                @Override
                public void onFailure(final OwtError result) {
                    // A failed subscription releases the renderer, so nothing is drawn for the
                    // rest of this activity.
                    fullRenderer.release();
                    Log.e(TAG, "Failed to subscribe: " + result.errorMessage);
                }
            };
            conferenceClient.subscribe(finalStream2bSub, option, subCallback);
        });
    }
    // Action
    // method: ring, calling, stopRing
    private void methodAction(){
        // videoCall defaults to false when the extra is absent; the string extras become null when
        // missing.
        Intent intent = getIntent();roomID = intent.getStringExtra("roomID");queueID = intent.getStringExtra("queueID");doctorName = intent.getStringExtra("doctorName");videoCall = intent.getBooleanExtra("videoCall", false);method = intent.getStringExtra("method");
        AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // Without a method the conference client is never built, and the activity just opens the
        // web view.
        if (method == null){
            startActivity(new Intent(this, ShowWebViewActivity.class));
        }else{
            // Every named method, stopRing included, builds the conference client before
            // branching.
            initConferenceClient();
            switch (method){
                // Rings at maximum music volume with alarm focus and shows the accept and hang-up
                // controls. Nothing is joined until the user accepts.
                case "ring":
                    Log.e(TAG,"Ringtone Play");
                    am.requestAudioFocus(null, AudioManager.STREAM_ALARM, AudioManager.AUDIOFOCUS_GAIN);
                    am.setMode(AudioManager.MODE_NORMAL);
                    am.setStreamVolume(AudioManager.STREAM_MUSIC,am.getStreamMaxVolume(AudioManager.STREAM_MUSIC),AudioManager.FLAG_PLAY_SOUND);
                    ringtone.start();
                    fullScreen = false;
                    callControl.setVisibility(View.VISIBLE);
                    callerName.setVisibility(View.VISIBLE);
                    bottomView.setVisibility(View.GONE);
                    if(!"".equals(doctorName)){
                        callerName.setText(doctorName);
                    }
                    break;
                // Outgoing or pre-accepted call: skips ringing, shows the in-call bar (hence
                // fullScreen true) and joins the room immediately.
                case "calling":
                    Log.e(TAG,"calling");
                    fullScreen = true;
                    callControl.setVisibility(View.GONE);
                    bottomView.setVisibility(View.VISIBLE);
                    if(videoCall){
                        callerName.setVisibility(View.GONE);
                        btnLocalVideo.setVisibility(View.VISIBLE);
                        btnCameraFacing.setVisibility(View.VISIBLE);
                    }else{
                        if(!"".equals(doctorName)){
                            callerName.setText(doctorName);
                        }
                        btnLocalVideo.setVisibility(View.VISIBLE);

                        btnCameraFacing.setVisibility(View.INVISIBLE);
                        callerName.setVisibility(View.VISIBLE);
                        fullRenderer.setBackgroundColor(Color.argb(255, 0, 0, 0));
                        btnLocalVideo.setImageDrawable(getDrawable(R.drawable.video_off));
                    }

                    joinRoom();
                    break;
                // Ends ringing started elsewhere: restores audio, then stops this instance's
                // ringtone and opens the web view on the executor.
                case "stopRing":
                    am.setSpeakerphoneOn(true);
                    am.abandonAudioFocus(null);
                    am.setMode(AudioManager.MODE_NORMAL);
                    executor.execute(()->{
                        ringtone.stop();

                        startActivity(new Intent(this, ShowWebViewActivity.class));
                    });
                    break;
                // An unknown method only logs it and leaves the conference client built but
                // unused.
                default:
                    Log.e(TAG,"method:"+method);
                    break;
            }
        }
    }
    // Log
    // action: 0: leave or disconnect, 1: joined a conference.
    private void RTCLog(String action){
        // Posts the stored token, queue id, room id and action code to the log endpoint. The
        // response is only logged and a failure is not retried.
        executor.execute(()-> {
            String token=""; JSONObject postBody = new JSONObject();
            // The token falls back to an empty string when none was stored under FirebaseToken.
            preferences = getSharedPreferences("loginUser", Context.MODE_PRIVATE);
            token = preferences.getString("FirebaseToken","");
            try {
                postBody.put("token",token);
                postBody.put("queue_id",queueID);
                postBody.put("room_id",roomID);
                postBody.put("action",action);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String response=HttpUtils.request("https://api.clinic.example/admin/rtclog", "POST", postBody.toString(), true);
            Log.e(TAG,"RTCLog response:"+response);
        });
    }
    // StopRing
    // human: true when the call was accepted, then queue_id is sent as null.
    private void StopRing(boolean human){
        // Reports the end of ringing with the stored token.
        executor.execute(()-> {
            String token=""; JSONObject postBody = new JSONObject();
            preferences = getSharedPreferences("loginUser", Context.MODE_PRIVATE);
            token = preferences.getString("FirebaseToken","");
            try {
                postBody.put("token",token);
                // org.json's put with a null value removes the key, so an accepted call sends only
                // the token. opt then logs null because no queue_id key exists.
                if (human) postBody.put("queue_id",null);
                else postBody.put("queue_id",queueID);
                Log.e(TAG,"queue_id: "+postBody.opt("queue_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String response=HttpUtils.request("https://api.clinic.example/app/restful_api/call/stopCall", "POST", postBody.toString(), true);
            Log.e(TAG,"stopRing response:"+response);
        });
    }
    // VideoOff
    final void VideoOff(Boolean offAction, String streamID){
        // Sends a JSON Patch that sets the stream's media video status to inactive when offAction
        // is true and active otherwise. With no stream id it only logs.
        executor.execute(()-> {
            if(streamID != null) {
                String offPayload = offAction ? "[{\"op\":\"replace\",\"path\":\"/media/video/status\",\"value\":\"inactive\"}]" : "[{\"op\":\"replace\",\"path\":\"/media/video/status\",\"value\":\"active\"}]";
                Log.e(TAG, "VideoOff Patch: " + HttpUtils.request("https://mcu.clinic.example:3004" + "/rooms/" + roomID + "/streams/" + streamID, "PATCH", offPayload, true));
            }else
                Log.e(TAG, "VideoOff Patch: "+"StreamID is null");
        });
    }
    // RTC recording
    private void RTCRecording(String streamID){
        // Asks the media server for the room's recordings and starts one only when the answer is
        // empty or "[]", so a second subscriber does not start a duplicate.
        executor.execute(()-> {
            String baseURL="https://mcu.clinic.example:3004/rooms/"+roomID+"/recordings";
            String response=HttpUtils.request(baseURL, "GET", "", true);
            Log.e(TAG,"RTC recording query:"+response);

            if(response.isEmpty() || response.equals("[]")) {
                // Records both audio and video from the same mixed stream, and the server picks
                // the container.
                response=HttpUtils.request(baseURL, "POST", "{\"media\":{\"audio\":{\"from\":\""+streamID+"\"},\"video\":{\"from\":\""+streamID+"\"}},\"container\":\"auto\"}", true);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // The returned recording id names the file: an id of abc is reported as
                    // video_file abc.mp4 with action "2". If parsing fails, no report is sent.
                    String id = jsonObject.getString("id");
                    String report = "{\"room_id\":\"" + roomID + "\", \"video_file\":\"" + id + ".mp4\", \"action\":\"2\"}";
                    HttpUtils.request("https://api.clinic.example/admin/rtclog", "POST", report, true);
                    Log.e(TAG, "RTC report Recording: " + report);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.e(TAG, "RTCRecording response:" + response);
            }else {
                Log.e(TAG, "RTCRecording in progress");
            }
        });
    }
    /**
     * Opens the survey page for this queue in the web view through an alarm set for the current
     * time. FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code.
     */
    private void back2web(){
        Intent redirectIntent = new Intent(this,ShowWebViewActivity.class);
        redirectIntent.putExtra("URL","https://patient.telemed.example/hospital/#/survey/"+ queueID);
        PendingIntent restartIntent = PendingIntent
                .getActivity(this, 987654321, redirectIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmMgr = (AlarmManager)getSystemService(ALARM_SERVICE);
        alarmMgr.set(AlarmManager.RTC, System.currentTimeMillis(), restartIntent);
    }
}
