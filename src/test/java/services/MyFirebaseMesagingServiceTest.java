/*
 * Exercises the push-messaging service under Robolectric as FCM would call it: a refreshed token,
 * data messages, notification messages, and a message that carries both. setUp clears the androidx
 * start-up and WorkManager singletons and runs the manifest's InitializationProvider again, so
 * each test gets a WorkManager bound to its own application before the service is built and
 * created. Data messages are expected to reach RTCActivity only through RTCWorker, so
 * workerStarted polls WorkManager by the worker's class-name tag until the runs finish and then
 * reads the activity the application started. Notification messages are checked on the shadow
 * NotificationManager through posted.
 */
package services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import tw.com.calravik.patient.R;
import tw.com.calravik.patient.RTCActivity;
import tw.com.calravik.patient.RTCWorker;

/** The push service as FCM calls it, with WorkManager started by the manifest's provider. */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMesagingServiceTest {
    /**
     * Twelve digits, so this sender starts with nine digits, unlike the "/topics/calls" sender
     * used at the end of dataMessageOpensCallScreenThroughWorker; both kinds are expected to ring.
     */
    private static final String SENDER = "123456789012";
    private Application app;
    private MyFirebaseMesagingService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Each test has a new application: the start-up and WorkManager singletons start anew with it.
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        // Clearing the delegate as well leaves getInstance with neither instance until the
        // provider below creates the default one for this application.
        WorkManagerImpl.setDelegate(null);
        // Running the provider initializes WorkManager the way app start does; the tests reach it
        // only through WorkManager.getInstance(app).
        Robolectric.setupContentProvider(InitializationProvider.class);
        // create() runs onCreate, so onNewToken and onMessageReceived are called on a service in
        // its normal started state.
        service = Robolectric.buildService(MyFirebaseMesagingService.class).create().get();
    }

    /** Waits for every RTCWorker run, then returns the activity it started. */
    private Intent workerStarted() throws Exception {
        // At most 500 rounds with a 20 ms sleep each, about ten seconds, before the test fails;
        // each round idles the main looper first so work posted there and activity starts can
        // advance.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosByTag(RTCWorker.class.getName()).get();
            // An empty list means nothing has been enqueued yet, so it keeps polling instead of
            // passing; earlier runs from previous loop cases stay in the list, and all of them
            // must be finished.
            if (!infos.isEmpty() && infos.stream().allMatch(info -> info.getState().isFinished())) {
                assertEquals(WorkInfo.State.SUCCEEDED, infos.get(infos.size() - 1).getState());
                // getNextStartedActivity removes the intent it returns, so each loop case reads
                // the activity its own message started, not one left over from the case before.
                return shadowOf(app).getNextStartedActivity();
            }
            Thread.sleep(20);
        }
        throw new AssertionError("RTCWorker did not run");
    }

    @Test
    public void newTokenIsSaved() {
        service.onNewToken("fresh-token");
        // The service is expected to store the token in the "loginUser" preferences under
        // "FirebaseToken", the same entry the activity tests seed before they start.
        assertEquals("fresh-token", app.getSharedPreferences("loginUser", Context.MODE_PRIVATE)
                .getString("FirebaseToken", ""));
    }

    @Test
    public void dataMessageOpensCallScreenThroughWorker() throws Exception {
        // method, videoCall -> method, video
        String[][] cases = {{"calling", "false", "calling", "false"}, {null, null, "ring", "true"},
                {"", "true", "ring", "true"}};
        // Each case maps sent values to expected extras: {"calling", "false"} passes through
        // unchanged, while a missing method or an empty one, as in {null, null} and {"", "true"},
        // is expected to give method "ring" with videoCall true.
        for (String[] c : cases) {
            Map<String, String> data = new HashMap<>();
            data.put("roomID", "R1");
            data.put("queue_id", "Q1");
            data.put("doctorName", "Dr. Lin");
            // A null in the case leaves the key out of the data entirely, which differs from
            // sending an empty string as the third case does.
            if (c[0] != null) data.put("method", c[0]);
            if (c[1] != null) data.put("videoCall", c[1]);
            // The null notification means a data-only message, so only the worker path should run.
            service.onMessageReceived(new RemoteMessage(SENDER, data, null));
            Intent intent = workerStarted();
            assertEquals(RTCActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals("R1", intent.getStringExtra("roomID"));
            assertEquals("Q1", intent.getStringExtra("queueID"));
            assertEquals("Dr. Lin", intent.getStringExtra("doctorName"));
            assertEquals(c[2], intent.getStringExtra("method"));
            // The default passed to getBooleanExtra is the opposite of the expected value, so a
            // missing extra fails the check instead of matching by default.
            assertEquals(Boolean.parseBoolean(c[3]), intent.getBooleanExtra("videoCall", !Boolean.parseBoolean(c[3])));
            // The activity is started from outside an activity context, which Android allows only
            // with FLAG_ACTIVITY_NEW_TASK.
            assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }
        // A topic's message, whose sender starts with no nine digits, rings as well.
        service.onMessageReceived(new RemoteMessage("/topics/calls", Collections.singletonMap("roomID", "R3"), null));
        // Only roomID was sent, yet the call still goes through the worker to the call screen.
        assertEquals("R3", workerStarted().getStringExtra("roomID"));
    }

    /**
     * Asserts exactly one notification was posted and returns the one under id 123456789, the id
     * the service is expected to post with.
     */
    private Notification posted() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(manager).size());
        return shadowOf(manager).getNotification(123456789);
    }

    @Test
    public void notificationMessageIsPosted() throws Exception {
        // An empty data map with a notification payload, so only the notification path should run.
        service.onMessageReceived(new RemoteMessage(SENDER, new HashMap<>(),
                new RemoteMessage.Notification("Clinic", "Your turn is next")));
        Notification notification = posted();
        // "CURDoctorP" is the channel StartTest expects the launcher to create.
        assertEquals("CURDoctorP", notification.getChannelId());
        assertEquals("Clinic", shadowOf(notification).getContentTitle());
        assertEquals("Your turn is next", shadowOf(notification).getContentText());
        assertEquals(R.drawable.ic_curdr_notification, notification.getSmallIcon().getResId());
        // An empty list, not just unfinished work, shows no RTCWorker was enqueued for a message
        // without data.
        assertTrue(WorkManager.getInstance(app).getWorkInfosByTag(RTCWorker.class.getName()).get().isEmpty());
    }

    @Test
    public void messageWithBothPayloadsDoesBoth() throws Exception {
        Map<String, String> data = new HashMap<>();
        data.put("roomID", "R2");
        service.onMessageReceived(new RemoteMessage(SENDER, data,
                new RemoteMessage.Notification("Clinic", "Calling")));
        posted();
        Intent intent = workerStarted();
        assertEquals("R2", intent.getStringExtra("roomID"));
        // No queue_id was sent, so the call screen must get no queueID extra at all rather than an
        // empty one.
        assertNull(intent.getStringExtra("queueID"));
    }
}
