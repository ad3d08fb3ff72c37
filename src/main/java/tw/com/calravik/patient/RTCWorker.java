/*
 * WorkManager job that launches RTCActivity from the call data queued by the messaging service. It
 * renames each input key to an intent extra, for example ROOM_ID to roomID and QUEUE_ID to
 * queueID.
 */
package tw.com.calravik.patient;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class RTCWorker extends Worker {
    private static final String TAG = "RTCWorker";

    public RTCWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {

        Context context = getApplicationContext();

        String roomID = getInputData().getString("ROOM_ID");
        String queue_id = getInputData().getString("QUEUE_ID");
        String doctorName = getInputData().getString("DOCTOR_NAME");
        // A missing VIDEO_CALL defaults to true, matching the service's default.
        Boolean videoCall = getInputData().getBoolean("VIDEO_CALL", true);
        String method = getInputData().getString("METHOD");

        try {
            Intent intent = new Intent(context, RTCActivity.class);
            intent.putExtra("roomID", roomID);
            intent.putExtra("queueID", queue_id);
            intent.putExtra("doctorName", doctorName);
            intent.putExtra("videoCall", videoCall);
            intent.putExtra("method",method);

            // NEW_TASK is needed because the activity is started from the application context
            // rather than from an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

            Log.e(TAG, "SUCCESS");
            return Result.success();
        } catch (Throwable t) {
            Log.e(TAG, "FAILURE");
            return Result.failure();
        }
    }

}
