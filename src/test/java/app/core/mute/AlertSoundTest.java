/*
 * Robolectric tests that push an alert for city 31 through FCMService and check SoundPlayer's
 * MediaPlayer and the device vibrator, with and without a mute. setUp resets SoundPlayer's static
 * player state, sets up a test WorkManager, grants the notification permission, starts the stub
 * server, and selects only city 31, with no regions and English as the language. pushAlert runs
 * the main looper after each push, so the asserts see the work the push set off.
 */
package app.core.mute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;

import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.firebase.messaging.RemoteMessage;
import com.tordelix.tzevaadom.FCM.FCMService;
import com.tordelix.tzevaadom.R;
import com.tordelix.tzevaadom.SSE.SSEService.SseUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubserver.AlertsServer;
import stubserver.LocalUrls;

/** An alert's tone and vibration, and muting them. */
@RunWith(RobolectricTestRunner.class)
public class AlertSoundTest {
    private Application app;
    private Vibrator vibrator;
    private AlertsServer server;
    private int alerts;

    @Before
    public void setUp() throws Exception {
        // These fields are static, so without the reset one test's player could satisfy another
        // test's asserts.
        SseUtils.preferences = null;
        SoundPlayer.player = null;
        SoundPlayer.currentSource = "";
        app = RuntimeEnvironment.getApplication();
        // Gives WorkManager a test instance for the work that handling the alert sets off.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        server = LocalUrls.startServer();
        // Robolectric's MediaPlayer needs media info for each source it is given; here every
        // source lasts 2000 ms and is prepared with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        SseUtils.getPreferences(app).edit()
                .putString(app.getString(R.string.langPref), "en")
                .putString(app.getString(R.string.selectedCitiesPref), "31")
                .putString(app.getString(R.string.selectedRegionsPref), "none")
                .commit();
    }

    @After
    public void tearDown() {
        // Stopping the server frees it for the next test.
        server.stop();
    }

    @Test
    public void selectedCityAlertPlaysItsToneAndVibrates() {
        pushAlert();

        assertNotNull(SoundPlayer.player);
        // The tone is the raw siren resource, addressed by an android.resource URI.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(SoundPlayer.player).getState());
        assertEquals(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/raw/siren"),
                shadowOf(SoundPlayer.player).getDataSource());
        assertTrue(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void mutedAppNeitherPlaysNorVibratesUntilTheMuteEnds() throws Exception {
        // Two seconds: the mute holds for the first alert in whatever part of a second it starts.
        SoundPlayer.muteFor(app, 2);
        pushAlert();

        // While muted, no player is created at all, and the vibrator stays still.
        assertNull(SoundPlayer.player);
        assertFalse(shadowOf(vibrator).isVibrating());

        // The mute end is in epoch seconds, so the loop sleeps until the clock reaches that
        // second.
        int muteUntil = SoundPlayer.getMuteUntil(app);
        while (System.currentTimeMillis() / 1000 < muteUntil) Thread.sleep(50);
        assertFalse(SoundPlayer.isMuted(app));
        pushAlert();

        // Once the mute has ended, the same push plays and vibrates.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(SoundPlayer.player).getState());
        assertTrue(shadowOf(vibrator).isVibrating());
    }

    /** An alert for Sderot (id 31) over push, then the work and player callbacks it started. */
    private void pushAlert() {
        Bundle data = new Bundle();
        // A counter plus nanoTime give each push its own id, even across tests.
        data.putString("notificationIdStr", "sound-" + (++alerts) + "-" + System.nanoTime());
        data.putString("body", "שדרות");
        data.putString("threat", "0");
        data.putString("isDrill", "false");
        // The alert time is now, in epoch seconds, as push sends it.
        data.putString("time", String.valueOf(System.currentTimeMillis() / 1000));
        // The service is built and created, and its message handler is called directly with the
        // bundle.
        Robolectric.buildService(FCMService.class).create().get().onMessageReceived(new RemoteMessage(data));
        // Runs the tasks waiting on the main looper, such as the player callbacks posted while the
        // alert was handled.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
