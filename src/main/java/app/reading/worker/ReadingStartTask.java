/*
 * Runs when the reading worker's result future is created. It picks the spoken language from the
 * app locale and makes the worker a foreground notification when notifications are allowed. It
 * starts the audio archive load at most once at a time, then either begins playing the head of the
 * shared clip queue or settles the future at once. Static fields on ReadCitiesWorker are shared
 * state: audioCache and prepareRequested guard the load, isPlaying allows a single playback chain,
 * and pendingClips is taken from the front.
 */
package app.reading.worker;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.core.app.NotificationCompat;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;

import com.tordelix.tzevaadom.Notifications;
import com.tordelix.tzevaadom.R;
import com.tordelix.tzevaadom.ReadingAlerts.ReadCitiesCancelReceiver;
import com.tordelix.tzevaadom.ReadingAlerts.ReadCitiesWorker;
import com.tordelix.tzevaadom.SSE.SSEService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Attaches the {@link ReadCitiesWorker}'s completer: shows the foreground notification
 * and starts playing the queued clips.
 */
public final class ReadingStartTask implements CallbackToFutureAdapter.Resolver<ListenableWorker.Result> {

    public final ReadCitiesWorker worker;

    public ReadingStartTask(ReadCitiesWorker worker) {
        this.worker = worker;
    }

    @Override
    public Object attachCompleter(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
        ReadCitiesWorker readingWorker = this.worker;
        SSEService.SseUtils.applyLocale(readingWorker.appContext);
        boolean isEnglish = SSEService.SseUtils.isEnglish(readingWorker.appContext);
        boolean isRussian = SSEService.SseUtils.isRussian(readingWorker.appContext);
        boolean isArabic = SSEService.SseUtils.isArabic(readingWorker.appContext);
        // The checks run in order, so English wins if more than one matches, and any other locale
        // falls back to he.
        if (isEnglish) readingWorker.language = "en";
        else if (isRussian) readingWorker.language = "ru";
        else if (isArabic) readingWorker.language = "ar";
        else readingWorker.language = "he";
        // Without notification permission the worker is not made foreground, but playback below
        // still goes ahead.
        boolean hasPermission = Notifications.hasNotificationPermission(readingWorker.appContext);
        if (hasPermission) {
            Notifications.createAdvancedChannel(readingWorker.appContext);
            int pendingIntentFlags;
            PendingIntent skipCitiesPendingIntent;
            // Android 12 and later require an explicit mutability flag on every PendingIntent, so
            // FLAG_IMMUTABLE is used there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntentFlags = PendingIntent.FLAG_IMMUTABLE;
                // The action button broadcasts to ReadCitiesCancelReceiver, and request code 800
                // is the same value as the notification id below.
                skipCitiesPendingIntent = PendingIntent.getBroadcast(readingWorker.appContext, 800,
                        new Intent(readingWorker.appContext, ReadCitiesCancelReceiver.class), pendingIntentFlags);
            } else {
                pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
                skipCitiesPendingIntent = PendingIntent.getBroadcast(readingWorker.appContext, 800,
                        new Intent(readingWorker.appContext, ReadCitiesCancelReceiver.class), pendingIntentFlags);
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(readingWorker.appContext, "TZOFAR_NOTIFICATION_CHANNEL");
            builder.setSmallIcon(R.drawable.ic_notify);
            builder.setContentTitle(readingWorker.appContext.getString(R.string.readNotifyTitle));
            builder.setContentText(readingWorker.appContext.getString(R.string.readNotifyContent));
            // Minimum priority keeps the notification quiet, ongoing keeps it in place, and
            // turning auto-cancel off stops a tap from dismissing it.
            builder.setPriority(NotificationCompat.PRIORITY_MIN);
            builder.addAction(R.drawable.ic_notify, readingWorker.appContext.getString(R.string.readNotifyButton), skipCitiesPendingIntent);
            builder.setGroup("READING");
            builder.setShowWhen(false);
            builder.setOngoing(true);
            builder.setAutoCancel(false);
            ForegroundInfo foregroundInfo;
            // Android 14 and later require a foreground service type, so media playback is
            // declared there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                foregroundInfo = new ForegroundInfo(800, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            else foregroundInfo = new ForegroundInfo(800, builder.build());
            readingWorker.setForegroundAsync(foregroundInfo);
        }

        Log.d("Reading", "Read worker Started...");

        // Wraps the completer so that it can be handed along the whole playback chain.
        ReadCompleter readCompleter = new ReadCompleter(readingWorker, completer);

        // prepareRequested stops a second start from launching another load while one is still
        // running, and CacheFileInitializer clears it when the load finishes.
        if (ReadCitiesWorker.audioCache == null && !ReadCitiesWorker.prepareRequested) {
            ReadCitiesWorker.prepareRequested = true;
            ExecutorService singleThread = Executors.newSingleThreadExecutor();
            singleThread.execute(new CacheFileInitializer(readingWorker));
            // Its thread ends once the load has run.
            singleThread.shutdown();
        }

        // isPlaying is set before any clip starts, so a later start during this chain takes the
        // success branch instead of playing over it.
        if (!ReadCitiesWorker.isPlaying && !ReadCitiesWorker.pendingClips.isEmpty()) {
            ReadCitiesWorker.isPlaying = true;
            ReadCitiesWorker.scheduled = false;

            // The alert sound goes first only when alertSound is set, the head clip is a threat,
            // drill or instruction clip, and more than 15 seconds have passed since the last call.
            if (!SSEService.SseUtils.isNullOrBlank(ReadCitiesWorker.alertSound) &&
                    (ReadCitiesWorker.pendingClips.get(0).contains("threat") || ReadCitiesWorker.pendingClips.get(0).contains("drill") || ReadCitiesWorker.pendingClips.get(0).contains("prefix_instruction"))
                    && ReadCitiesWorker.secondsSinceLastCall > 15) {
                String urlPath = ReadCitiesWorker.alertSound;
                // The head clip is removed here and handed to the listener, so it plays right
                // after the alert sound.
                String audioPath = ReadCitiesWorker.pendingClips.remove(0);
                readingWorker.resetPlayer();
                try {
                    readingWorker.player.setDataSource(readingWorker.appContext, Uri.parse(urlPath));
                    readingWorker.player.prepare();
                    // The listener is set after prepare and before start, so it fires when the
                    // alert sound ends.
                    readingWorker.player.setOnCompletionListener(new PlaybackCompletionListener(readingWorker, audioPath, readCompleter));
                    readingWorker.player.start();
                    // Alert sounds longer than 3000 ms are cut at 3000 ms, then the held clip
                    // plays.
                    if (readingWorker.player.getDuration() > 3000) {
                        // A 5000 ms alert sound is stopped at 3000 ms by the posted task, while a
                        // 2500 ms one simply runs out and the listener moves on.
                        new Handler().postDelayed(new PlaybackTimeoutTask(readingWorker, audioPath, readCompleter), 3000);
                    }
                } catch (Exception e) {
                    // An unreadable alert sound, or one whose access was revoked, is skipped and
                    // the held clip plays.
                    readingWorker.playClip(audioPath, readCompleter);
                }
            } else {
                // With no alert sound, the head clip is removed and played at once.
                readingWorker.playClip(ReadCitiesWorker.pendingClips.remove(0), readCompleter);
            }
        } else {
            // Nothing to start here: the work ends rather than waiting for a timeout.
            completer.set(ListenableWorker.Result.success());
        }

        // The returned value only labels the future for debugging and does not affect the result.
        return "ReadingWorker";
    }
}
