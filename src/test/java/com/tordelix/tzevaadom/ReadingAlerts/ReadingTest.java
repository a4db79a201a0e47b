/*
 * Tests spoken alerts from ReadCitiesWorker under Robolectric. Each test queues a threat alert,
 * advances the main looper by clip lengths, and compares, in order, the clip names the worker logs
 * under the tag Reading. ShadowMediaPlayer gives every source a 500 ms duration and records each
 * source handed to a player, so played counts player sources while clipsRead counts only logged
 * clip names. The worker's static state is reset before each test, and stop() sends the broadcast
 * that the notification's stop button uses.
 */
package com.tordelix.tzevaadom.ReadingAlerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.tordelix.tzevaadom.R;
import com.tordelix.tzevaadom.SSE.SSEService.SseUtils;
import com.tordelix.tzevaadom.Services.DownloadObbWorker;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubserver.AlertsServer;
import stubserver.LocalUrls;

/** Reading an alert aloud: the tone, the threat clip, then the city names from the voice pack. */
@RunWith(RobolectricTestRunner.class)
public class ReadingTest {
    private Application app;
    private AlertsServer server;
    private String tone;
    private final List<DataSource> played = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        // The worker keeps its queue, flags, last call time and opened voice pack in static fields
        // that outlive a test, so all are reset here.
        SseUtils.preferences = null;
        ReadCitiesWorker.pendingClips.clear();
        ReadCitiesWorker.isPlaying = false;
        ReadCitiesWorker.scheduled = false;
        ReadCitiesWorker.lastCallTime = 0;
        ReadCitiesWorker.audioCache = null;
        app = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // English is selected, which is why every clip path checked below is under en/.
        SseUtils.getPreferences(app).edit().putString(app.getString(R.string.langPref), "en").commit();
        // Each clip lasts half a second; every data source the players are given is recorded.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(500, 0);
        });
        // The tone is an app resource URI, and its DataSource is what the first player is expected
        // to receive.
        tone = "android.resource://" + app.getPackageName() + "/raw/siren";
        server = LocalUrls.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void threatAlertReadsToneThreatAndCitiesInOrder() throws Exception {
        try (InputStream in = app.getAssets().open("cities.json")) {
            server.setCities(new String(in.readAllBytes(), StandardCharsets.UTF_8), 1);
        }
        final boolean[] result = new boolean[2];
        DownloadObbWorker.startDownload(app, new DownloadObbWorker.ObbDownloadCallback() {
            @Override
            public void onDownloadResult(boolean success) {
                result[0] = true;
                result[1] = success;
            }
        }, false);
        // Polls up to 600 times at 50 ms, about 30 seconds, draining the looper until the callback
        // has run.
        for (int i = 0; i < 600 && !result[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("the voice pack downloads", result[1]);

        ReadCitiesWorker.queueThreatAlert(app, new ArrayList<>(Arrays.asList("31", "32")), tone, 100, 0, false, false);
        // 500 ms of looper time covers the tone's duration.
        playFor(500);
        // The voice pack is opened on a thread of its own while the tone and threat clip play.
        for (int i = 0; i < 100 && ReadCitiesWorker.audioCache == null; i++) Thread.sleep(50);
        playFor(1200);

        assertEquals(Arrays.asList("en/threat0.mp3", "cities/en/31.mp3", "cities/en/32.mp3"), clipsRead());
        // Four sources means the tone plus three clips. clipsRead finds only three because the
        // tone's URI does not end in .mp3.
        assertEquals(4, played.size());
        assertEquals(DataSource.toDataSource(tone), played.get(0));
        stop();
    }

    @Test
    public void stopButtonEndsReadingAndTheNextAlertIsReadAgain() throws Exception {
        // With no cities and an empty tone, the threat clip is the only thing read.
        ReadCitiesWorker.queueThreatAlert(app, new ArrayList<>(), "", 100, 0, false, false);
        playFor(100);
        assertTrue(ReadCitiesWorker.isPlaying);

        stop();

        // readingWorker is the unique work name, and the stop broadcast leaves that work
        // cancelled.
        assertEquals(WorkInfo.State.CANCELLED,
                WorkManager.getInstance(app).getWorkInfosForUniqueWork("readingWorker").get().get(0).getState());
        assertFalse(ReadCitiesWorker.isPlaying);
        assertTrue(ReadCitiesWorker.pendingClips.isEmpty());

        ReadCitiesWorker.queueThreatAlert(app, new ArrayList<>(), "", 100, 0, false, false);
        playFor(100);
        // Each alert logs the threat clip once, so two entries show the second alert was read
        // again after the stop.
        assertEquals(Arrays.asList("en/threat0.mp3", "en/threat0.mp3"), clipsRead());
        stop();
    }

    @Test
    public void alertSoundThatCannotBeOpenedIsSkippedAndTheThreatIsRead() {
        // e.g. a picked sound whose read permission has since been revoked
        ShadowMediaPlayer.addException(DataSource.toDataSource(tone), new SecurityException("no access"));

        ReadCitiesWorker.queueThreatAlert(app, new ArrayList<>(), tone, 100, 0, false, false);
        playFor(100);

        // The failing tone does not end the chain: the threat clip is still read.
        assertEquals(Arrays.asList("en/threat0.mp3"), clipsRead());
        stop();
    }

    @Test
    public void stopPressedAsMoreCitiesResumeReadingEndsItQuietly() throws Exception {
        ReadCitiesWorker.queueThreatAlert(app, new ArrayList<>(), "", 100, 0, false, false);
        // 600 ms outlasts the 500 ms threat clip, so the worker is idle before more cities arrive.
        playFor(600);
        assertFalse("the threat clip has been read", ReadCitiesWorker.isPlaying);

        // More cities arrive while the worker waits; its timer thread hands them to the main thread.
        ReadCitiesWorker.queueThreatAlert(app, new ArrayList<>(Arrays.asList("31")), "", 100, 0, false, false);
        // Waits up to 150 times 20 ms, three seconds, for playback to resume.
        for (int i = 0; i < 150 && !ReadCitiesWorker.isPlaying; i++) Thread.sleep(20);
        assertTrue(ReadCitiesWorker.isPlaying);

        stop();

        // Only the first alert's threat clip was logged; the stop came as city 31 was about to be
        // read, so it never was.
        assertEquals(Arrays.asList("en/threat0.mp3"), clipsRead());
        assertTrue(ReadCitiesWorker.pendingClips.isEmpty());
    }

    /** The notification's stop button. */
    private void stop() {
        new ReadCitiesCancelReceiver().onReceive(app, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void playFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<String> clipsRead() {
        List<String> clips = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Reading")) {
            // Only messages ending in .mp3 count as clips.
            if (item.msg.endsWith(".mp3")) clips.add(item.msg);
        }
        return clips;
    }
}
