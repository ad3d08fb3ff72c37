/*
 * Starts the app the way the launcher does, by resolving the launch intent from the manifest, so
 * the test follows whichever activity is declared as launcher. It expects that activity to create
 * the "CURDoctorP" notification channel and to start ShowWebViewActivity, then builds the portal
 * from that intent and checks the URL it loads ends with the token query for the saved token "T".
 */
package tw.com.calravik.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Starts the app as the launcher does: the manifest's launcher activity, then the portal it opens. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherOpensPortal() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Empty media info for any source keeps ShadowMediaPlayer from failing if start-up
        // prepares a media player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        app.getSharedPreferences("loginUser", Context.MODE_PRIVATE).edit()
                .putString("FirebaseToken", "T").commit();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass fails at once if the launcher component is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity started = Robolectric.buildActivity(launcher, launch).setup().get();

        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("CURDoctorP"));
        // Removes the started intent from the shadow, which is the one the portal is built from
        // below.
        Intent portal = shadowOf(started).getNextStartedActivity();
        assertEquals(ShowWebViewActivity.class.getName(), portal.getComponent().getClassName());
        ShowWebViewActivity web = Robolectric.buildActivity(ShowWebViewActivity.class, portal).setup().get();
        // Idling lets the posted page load run before the URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        String loaded = shadowOf((WebView) web.findViewById(R.id.webView1)).getLastLoadedUrl();
        System.out.println(launcher.getSimpleName() + " opened " + web.getClass().getSimpleName()
                + ", which loaded " + loaded);
        // Only the query suffix is checked, and the loaded URL is the failure message, so a
        // mismatch shows what was loaded.
        assertTrue(loaded, loaded.endsWith("?voipToken=T&apnsToken=T&phoneType=2"));
    }
}
