/*
 * Handles Firebase Cloud Messaging events by saving each refreshed registration token under
 * "FirebaseToken" in the private "loginUser" preferences, and by turning incoming messages into
 * call launches and notifications. A message with a data payload has its room, queue, doctor name,
 * video flag and method packed into a one-time WorkManager request for RTCWorker. A message with a
 * notification part is also posted locally on channel "CURDoctorP". The two parts are checked
 * independently, so one message can do both.
 */
package services;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import tw.com.calravik.patient.R;
import tw.com.calravik.patient.RTCWorker;

public class MyFirebaseMesagingService extends FirebaseMessagingService{
    /**
     * Both preference fields are assigned only in onNewToken and are not read anywhere else.
     */
    SharedPreferences.Editor editor;
    SharedPreferences preferences;
    private WorkManager rtcWorkManager;
    private static final String TAG = "Firebase Messaging Service";


    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        Log.d(TAG, "Refreshed token: " + s);
        preferences = getSharedPreferences("loginUser", Context.MODE_PRIVATE);
        editor = preferences.edit();
        editor.putString("FirebaseToken", s);
        // commit writes synchronously, so the token is stored before the callback returns.
        editor.commit();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {

        Log.e(TAG, "From: " + message.getFrom());
        // Notification id is the numeric value of the sender's first nine characters; a sender that
        // does not start with nine digits, such as a topic, gives its hash code instead
        int id = message.getFrom().matches("\\d{9}.*") ? Integer.parseInt(message.getFrom().substring(0,9)) : message.getFrom().hashCode();

        String method = "";
        // The video flag defaults to on, and only the exact string "false" turns it off, so a
        // value such as "False" or a missing key keeps video enabled.
        Boolean videoCall = true;

        if (message.getData().size() > 0) {
            Log.e(TAG, "Message data payload: " + message.getData());
            method = message.getData().get("method");
            // A missing or empty method becomes "ring".
            if(TextUtils.isEmpty(method)) {
                method = "ring";
            }
            if(message.getData().get("videoCall")!=null && message.getData().get("videoCall").equals("false")) {
                videoCall = false;
            }
            // Absent keys reach goRTC as null and are passed on as null strings in the worker
            // input.
            goRTC(message.getData().get("roomID"), message.getData().get("queue_id"), message.getData().get("doctorName"), videoCall, method);
        }

        if (message.getNotification() != null) {
            NotificationCompat.Builder builder;
            builder = new NotificationCompat.Builder(this, "CURDoctorP")
                    .setSmallIcon(R.drawable.ic_curdr_notification)
                    .setContentTitle(message.getNotification().getTitle())
                    .setContentText(message.getNotification().getBody())
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setAutoCancel(true);
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            // Because the id comes from the sender, a later message from the same sender replaces
            // that sender's earlier notification.
            notificationManager.notify(id, builder.build());
        }
    }

    /**
     * Copies the call details into a Data object under the keys RTCWorker reads. It then enqueues
     * a new one-time request on the process-wide WorkManager, so each call starts its own worker
     * even when the same room repeats.
     */
    public void goRTC(String roomID, String queue_id, String doctorName, boolean videoCall, String method) {

        Data input = new Data.Builder()
                .putString("ROOM_ID", roomID)
                .putString("QUEUE_ID", queue_id)
                .putString("DOCTOR_NAME", doctorName)
                .putBoolean("VIDEO_CALL", videoCall)
                .putString("METHOD",method)
                .build();

        OneTimeWorkRequest worker = new OneTimeWorkRequest.Builder(RTCWorker.class)
                .setInputData(input)
                .build();

        rtcWorkManager = WorkManager.getInstance();
        rtcWorkManager.enqueue(worker);
    }

}
