/*
 * Drives RTCActivity through a call against McuServer and ClinicApiServer, reading what those
 * servers recorded (streams, recordings, token rooms, the rtc log, stop calls) to check what the
 * activity sent. Both servers are static and shared by every test, so each test uses a fresh
 * random room and every lookup filters by it. start builds the activity with the same extras
 * RTCWorker and callRTC pass; join, publish and subscribe finish off the main thread, so await
 * polls while idling the main looper, and drain and field reach the activity's private executor
 * and fields by reflection. The tests cover ringing, accepting, declining, stopRing, direct
 * calling, in-call controls and leaving.
 */
package tw.com.calravik.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.SurfaceViewRenderer;

import owt.base.LocalStream;
import owt.conference.Publication;
import owt.conference.RemoteStream;
import stubs.ClinicApiServer;
import stubs.McuServer;

/** Calls, with RTCActivity started as RTCWorker and callRTC start it, against the server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class RTCActivityTest {
    /**
     * Started once, on the first setUp, and kept for the whole class; separation between tests
     * comes from the room id, not from new servers.
     */
    private static McuServer mcu;
    private static ClinicApiServer api;

    private Application app;
    private RTCActivity activity;
    private String room;

    @Before
    public void setUp() throws Exception {
        if (mcu == null) {
            mcu = McuServer.start();
            api = ClinicApiServer.start();
        }
        // A random room per test keeps entries left in the shared servers by earlier tests from
        // satisfying this test's lookups in log, stream and mcu.recordings.
        room = "R" + UUID.randomUUID();
        app = RuntimeEnvironment.getApplication();
        // Token "T" is what the join log, the stopCall body and the survey URL are expected to
        // carry.
        app.getSharedPreferences("loginUser", Context.MODE_PRIVATE).edit().putString("FirebaseToken", "T").commit();
        // ShadowMediaPlayer fails a data source it has no media info for, so every source is given
        // empty info and the ringtone can be prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // Camera 0 faces back and camera 1 front; the tests expect capture to start on "Camera 1"
        // and the facing button to switch between "Camera 0" and "Camera 1".
        Camera.CameraInfo back = new Camera.CameraInfo(), front = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        // Granted for every test; acceptWithoutPermissionsPublishesNothing denies them again
        // before starting.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    private void start(String method, boolean videoCall) {
        Intent intent = new Intent(app, RTCActivity.class).putExtra("roomID", room).putExtra("queueID", "Q1")
                .putExtra("doctorName", "Dr. Lin").putExtra("videoCall", videoCall).putExtra("method", method);
        // setup() takes the activity through create, start, resume and visible, so the ringtone
        // and views are ready when start returns.
        activity = Robolectric.buildActivity(RTCActivity.class, intent).setup().get();
    }

    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 20 ms, about ten seconds; idling first lets callbacks posted to
        // the main thread run before the condition is checked.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Waits until the activity's executor has run everything queued so far. */
    private void drain() throws Exception {
        // Idling first lets clicks' main-thread handlers queue their work on the executor before
        // the marker task is submitted.
        shadowOf(Looper.getMainLooper()).idle();
        ((ExecutorService) field("executor")).submit(() -> { }).get(10, TimeUnit.SECONDS);
        // Idling again runs whatever the drained executor work posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The name must match a private field of RTCActivity; the generic result is an unchecked cast,
     * so a wrong type fails only where the value is used.
     */
    private <T> T field(String name) {
        return ReflectionHelpers.getField(activity, name);
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first rtcLog entry for this room with the given action; the tests wait on "1"
     * for the join, "2" for the recording report and "0" for the leave.
     */
    private JSONObject log(String action) {
        for (JSONObject entry : api.rtcLog) {
            if (room.equals(entry.optString("room_id")) && action.equals(entry.optString("action"))) {
                return entry;
            }
        }
        return null;
    }

    private JSONObject stream(String id) {
        // Streams are keyed "room/streamId"; a missing one gives an empty object so callers can
        // chain optJSONObject without a null check.
        JSONObject state = mcu.streams.get(room + "/" + id);
        return state == null ? new JSONObject() : state;
    }

    private String videoStatus(String streamId) {
        JSONObject media = stream(streamId).optJSONObject("media");
        // Null until the server holds media for the stream, which lets await treat it as not yet
        // published.
        return media == null ? null : media.optJSONObject("video").optString("status");
    }

    private Intent startedPortal() throws InterruptedException {
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda keep the intent, since getNextStartedActivity
        // removes it and cannot be called again to read it.
        await("the portal", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(ShowWebViewActivity.class.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    /** Waits until the call is joined, published, logged and subscribed. */
    private OwtVideoCapturer joined() throws InterruptedException {
        // The three facts arrive separately, so all are awaited: a subscription exists, the join
        // is logged, and the MCU holds the publication's stream.
        await("the call", () -> field("subscription") != null && log("1") != null
                && mcu.streams.containsKey(room + "/" + ((Publication) field("publication")).id()));
        return field("capturer");
    }

    @Test
    public void ringPlaysAndShowsCaller() {
        start("ring", true);
        MediaPlayer ringtone = field("ringtone");
        assertTrue(ringtone.isPlaying());
        assertTrue(ringtone.isLooping());
        assertEquals(View.VISIBLE, visibility(R.id.caller_name));
        assertEquals("Dr. Lin", ((TextView) activity.findViewById(R.id.caller_name)).getText().toString());
        assertEquals(View.VISIBLE, visibility(R.id.call_control));
        // While ringing, the caller name and the call controls show and the bottom bar stays
        // hidden.
        assertEquals(View.GONE, visibility(R.id.bottom_bar));
    }

    @Test
    public void acceptJoinsPublishesAndSubscribes() throws Exception {
        start("ring", true);
        click(R.id.callAccept);
        OwtVideoCapturer capturer = joined();
        // The recording report is logged after the join, so it is awaited on its own.
        await("the recording report", () -> log("2") != null);
        assertFalse(((MediaPlayer) field("ringtone")).isPlaying());
        await("stopCall", () -> !api.stopCalls.isEmpty());
        JSONObject stopCall = api.stopCalls.get(api.stopCalls.size() - 1);
        assertEquals("T", stopCall.getString("token"));
        // The stopCall after accepting carries no queue_id, while the one after declining carries
        // "Q1"; the MCU must also have issued a token for this room.
        assertTrue(stopCall.isNull("queue_id"));
        assertTrue(mcu.tokenRooms.contains(room));

        assertEquals("Camera 1", capturer.getDeviceName());
        assertTrue(capturer.isCapturing());
        // Capture is expected on the front camera at 640x480 and 12 frames per second.
        assertEquals("640x480@12", capturer.getCaptureFormat());
        String publication = ((Publication) field("publication")).id();
        await("the video status", () -> videoStatus(publication) != null);
        assertEquals("common", stream(publication).getJSONObject("info").getString("inViews"));
        // The publication is expected to be tagged inViews "common" and to start with its video
        // status inactive although the camera is capturing.
        assertEquals("inactive", videoStatus(publication));

        JSONObject joinLog = log("1");
        assertEquals("T", joinLog.getString("token"));
        assertEquals("Q1", joinLog.getString("queue_id"));
        RemoteStream common = field("stream2Sub");
        // The subscribed stream is expected to render into the full-screen renderer.
        assertEquals(activity.findViewById(R.id.full_renderer), common.getRenderer());
        JSONArray recordings = mcu.recordings.get(room);
        // Exactly one recording is started, its video taken from the subscribed stream, and its id
        // plus ".mp4" is the video_file of the report; for id "abc" the report would name
        // "abc.mp4".
        assertEquals(1, recordings.length());
        String recording = recordings.getJSONObject(0).getString("id");
        assertEquals(common.id(), recordings.getJSONObject(0).getJSONObject("media").getJSONObject("video").getString("from"));
        assertEquals(recording + ".mp4", log("2").getString("video_file"));
    }

    @Test
    public void acceptInRecordedRoomStartsNoRecording() throws Exception {
        // A recording already running in the room means the activity is expected to start none and
        // send no recording report.
        mcu.recordings.put(room, new JSONArray().put(new JSONObject().put("id", "running")));
        start("ring", true);
        click(R.id.callAccept);
        joined();
        // Draining lets pending recording work finish, so a missing report is not just a late one.
        drain();
        assertEquals(1, mcu.recordings.get(room).length());
        assertNull(log("2"));
    }

    @Test
    public void acceptWithoutPermissionsPublishesNothing() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        start("ring", true);
        click(R.id.callAccept);
        // inCall becomes true even without permissions, so the join itself still happens.
        await("the join", () -> field("inCall"));
        drain();
        // Clicking the video and facing buttons with nothing captured must not create a capturer.
        click(R.id.btnLocalVideo);
        click(R.id.btnCameraFacing);
        assertNull(field("capturer"));
        assertNull(field("publication"));
        assertNull(log("1"));
    }

    @Test
    public void declineStopsCallAndOpensPortal() throws Exception {
        start("ring", true);
        click(R.id.callHangup);
        startedPortal();
        assertFalse(((MediaPlayer) field("ringtone")).isPlaying());
        // Declining is expected to send a stopCall with queue_id "Q1" and to get no MCU token for
        // the room.
        await("stopCall", () -> api.stopCalls.stream().anyMatch(call -> "Q1".equals(call.optString("queue_id"))));
        assertFalse(mcu.tokenRooms.contains(room));
    }

    @Test
    public void callingJoinsAsVoiceOrVideoCall() throws Exception {
        start("calling", false);
        assertEquals(View.VISIBLE, visibility(R.id.caller_name));
        // A voice call shows the caller name, keeps the facing button INVISIBLE rather than GONE,
        // and shows the bottom bar straight away; "calling" joins with no accept click.
        assertEquals(View.INVISIBLE, visibility(R.id.btnCameraFacing));
        assertEquals(View.VISIBLE, visibility(R.id.bottom_bar));
        joined();

        // A new room, so the second join is not satisfied by stream and log entries from the first
        // call.
        room = "R" + UUID.randomUUID();
        start("calling", true);
        assertEquals(View.GONE, visibility(R.id.caller_name));
        assertEquals(View.VISIBLE, visibility(R.id.btnCameraFacing));
        assertEquals(View.VISIBLE, visibility(R.id.btnLocalVideo));
        joined();
    }

    @Test
    public void stopRingStopsAndOpensPortal() throws Exception {
        // The "stopRing" method alone is expected to silence the ringtone and open the portal.
        start("stopRing", true);
        startedPortal();
        assertFalse(((MediaPlayer) field("ringtone")).isPlaying());
    }

    @Test
    public void inCallControls() throws Exception {
        start("calling", true);
        OwtVideoCapturer capturer = joined();
        AudioManager audio = app.getSystemService(AudioManager.class);
        click(R.id.btnVoiceMute);
        assertTrue(audio.isMicrophoneMute());
        click(R.id.btnVoiceMute);
        assertFalse(audio.isMicrophoneMute());
        click(R.id.btnSpeaker);
        // The speaker starts on, so the first click turns it off and the second back on.
        assertFalse(audio.isSpeakerphoneOn());
        click(R.id.btnSpeaker);
        assertTrue(audio.isSpeakerphoneOn());

        String publication = ((Publication) field("publication")).id();
        // Capture is already running after the join while the published video is inactive; the
        // first click makes the video active with capture still on, the second stops capture and
        // marks it inactive again.
        click(R.id.btnLocalVideo);
        assertTrue(capturer.isCapturing());
        await("video active", () -> "active".equals(videoStatus(publication)));
        click(R.id.btnLocalVideo);
        assertFalse(capturer.isCapturing());
        await("video inactive", () -> "inactive".equals(videoStatus(publication)));

        click(R.id.btnCameraFacing);
        // Capture starts on "Camera 1", the front camera, so each click flips to the other one.
        assertEquals("Camera 0", capturer.getDeviceName());
        click(R.id.btnCameraFacing);
        assertEquals("Camera 1", capturer.getDeviceName());

        // Each tap on the full-screen renderer toggles the bottom bar.
        click(R.id.full_renderer);
        assertEquals(View.GONE, visibility(R.id.bottom_bar));
        click(R.id.full_renderer);
        assertEquals(View.VISIBLE, visibility(R.id.bottom_bar));
    }

    @Test
    public void leaveReleasesAndSchedulesSurvey() throws Exception {
        start("calling", true);
        OwtVideoCapturer capturer = joined();
        // Read before hanging up so its capturer can be checked as detached afterwards.
        LocalStream localStream = field("localStream");
        click(R.id.btnHangup);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // Hanging up is expected to schedule an alarm for the survey and to log action "0".
        await("the survey alarm", () -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        await("the leave log", () -> log("0") != null);
        assertFalse(capturer.isCapturing());
        assertNull(capturer.getDeviceName());
        assertNull(localStream.getVideoCapturer());
        assertFalse(((SurfaceViewRenderer) activity.findViewById(R.id.full_renderer)).isInitialized());
        assertEquals(AudioManager.MODE_NORMAL, app.getSystemService(AudioManager.class).getMode());

        // The alarm's PendingIntent is expected to open ShowWebViewActivity; building that
        // activity from its saved intent shows the survey URL it loads for queue "Q1" with token
        // "T".
        Intent survey = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
        ShowWebViewActivity portal = Robolectric.buildActivity(ShowWebViewActivity.class, survey).setup().get();
        assertEquals("https://patient.telemed.example/hospital/#/survey/Q1?voipToken=T&apnsToken=T&phoneType=2",
                shadowOf((WebView) portal.findViewById(R.id.webView1)).getLastLoadedUrl());
    }
}
