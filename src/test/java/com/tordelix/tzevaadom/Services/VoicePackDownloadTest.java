/*
 * Turns on the general settings screen's reader switch and checks that the voice pack download
 * decides the switch's final state. A run against the stub server must leave a pack over 40 MiB on
 * disk and the switch checked. With the download address pointed at a path that fails, the switch
 * must end unchecked and no file remain. turnReaderOn clicks the switch through the preference's
 * own onClick, then polls the worker's static isDownloading flag while idling the main looper.
 */
package com.tordelix.tzevaadom.Services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.preference.SwitchPreference;
import android.preference.TwoStatePreference;

import androidx.work.testing.WorkManagerTestInitHelper;

import app.config.UrlConfig;

import com.tordelix.tzevaadom.R;
import com.tordelix.tzevaadom.SSE.SSEService.SseUtils;
import com.tordelix.tzevaadom.Settings.General;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.AlertsServer;
import stubserver.LocalUrls;

/** Turning the reader switch on downloads the voice pack; the switch shows whether it came. */
@RunWith(RobolectricTestRunner.class)
public class VoicePackDownloadTest {
    private Application app;
    private AlertsServer server;
    private File pack;

    @Before
    public void setUp() throws Exception {
        // Static fields outlive a test, so the cached preferences and the download flag are reset
        // before each one.
        SseUtils.preferences = null;
        DownloadObbWorker.isDownloading = false;
        app = RuntimeEnvironment.getApplication();
        // A test WorkManager has to be in place before the download work is enqueued.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        // Notifications are allowed, so posting one cannot stop the download.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        SseUtils.getPreferences(app).edit().putString(app.getString(R.string.langPref), "en").commit();
        server = LocalUrls.startServer();
        // The path the test expects the pack to be written to, checked for size or absence after
        // the run.
        pack = new File(app.getExternalFilesDir("Reading"), "cities.obb");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void readerSwitchDownloadsTheVoicePack() throws Exception {
        SwitchPreference reader = turnReaderOn();

        assertTrue(reader.isChecked());
        // 40L * 1024 * 1024 is 41,943,040 bytes; the long literal keeps the product a long.
        assertTrue(pack.length() > 40L * 1024 * 1024);
        assertTrue(DownloadObbWorker.isCitiesFileReady(app));
    }

    @Test
    public void failedDownloadLeavesTheSwitchOff() throws Exception {
        // Points the download at a path on the stub server that the test expects to fail.
        UrlConfig.obbUrl = server.apiUrl() + "/static/reading/missing.obb";

        SwitchPreference reader = turnReaderOn();

        assertFalse(reader.isChecked());
        assertFalse(pack.exists());
    }

    /** Taps the general screen's reader switch and waits for the download to report back. */
    private SwitchPreference turnReaderOn() throws Exception {
        General general = Robolectric.buildActivity(General.class).setup().get();
        SwitchPreference reader = general.readerPreference;
        assertFalse(reader.isChecked());
        // onClick is protected in TwoStatePreference, so it is called by reflection to toggle the
        // switch as a tap would.
        Method click = TwoStatePreference.class.getDeclaredMethod("onClick");
        click.setAccessible(true);
        click.invoke(reader);
        shadowOf(Looper.getMainLooper()).idle();
        // At most 600 rounds of 50 ms, about 30 seconds; the loop stops as soon as the worker
        // clears isDownloading.
        for (int i = 0; i < 600 && DownloadObbWorker.isDownloading; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Still downloading here means the 30 seconds ran out, and the test fails rather than
        // checking a half-done run.
        assertFalse(DownloadObbWorker.isDownloading);
        return reader;
    }
}
