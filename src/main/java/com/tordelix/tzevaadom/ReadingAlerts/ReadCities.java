/*
 * A foreground service that reads alerts aloud. Each start intent adds sound keys to pendingQueue:
 * a threat-level clip, an optional "nearby" clip and the city IDs it carries. One shared
 * MediaPlayer plays these keys in order. playSound turns a key into a path with getSoundPath,
 * opening threat and nearby clips from the app assets and city or title clips from the data file
 * that LoadDataTask opens. Each completion or failure calls playNext, which takes the next key;
 * once the queue is empty it clears playing and leaves the foreground. Keys that arrive before the
 * data file is open wait at the head of the queue, and LoadDataTask resumes them when it finishes.
 */
package com.tordelix.tzevaadom.ReadingAlerts;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import androidx.core.app.NotificationCompat;

import c.a.b.a.a.a_2;
import com.alerts.app.Utils;

import com.tordelix.tzevaadom.R;
import com.tordelix.tzevaadom.SSE.SSEService;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class ReadCities extends Service {
    /**
     * Threat level meaning no threat; when the level is NONE, playNext plays the "end" title after
     * the queue drains.
     */
    public static final int NONE = 0;
    /**
     * Sound keys waiting to play, oldest first; the head is removed just before it plays, and a
     * key that can't play yet is put back at index 0.
     */
    public List<String> pendingQueue = new ArrayList<>();
    public LocalBinder binder;
    public MediaPlayer player;
    /**
     * True while a sequence is playing; it decides whether a new start intent begins playback or
     * only appends to the queue.
     */
    public boolean playing = false;
    /**
     * Wall-clock millis of the last playNext call; onStartCommand converts the gap to seconds for
     * its 15-second threat and alert-sound checks.
     */
    public long lastAlertTime = 0;
    public int threatLevel = NONE;
    public String language;
    /**
     * Null until LoadDataTask opens the downloaded file; city and title clips can't play while it
     * is null.
     */
    public a_2 dataFile;
    /**
     * Alarm stream volume from the last start intent; -1 leaves the system volume unchanged.
     */
    public int volume = -1;
    /**
     * Set while LoadDataTask runs so that a second load isn't started.
     */
    public boolean loading = false;

    public class LocalBinder extends Binder {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        binder = new LocalBinder();
        SSEService.prepareNotifications(this);
    }

    /**
     * Resets the single player, or creates it on first use, and routes it to the alarm stream so
     * it follows alarm volume; it runs before every setDataSource. Any exception from setting the
     * volume is swallowed so playback continues at the current level.
     */
    public final void resetPlayer() {
        if (player != null) player.reset();
        else player = new MediaPlayer();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        } else player.setAudioStreamType(AudioManager.STREAM_ALARM);
        try {
            if (volume != -1) {
                ((AudioManager) getSystemService(AUDIO_SERVICE))
                        .setStreamVolume(AudioManager.STREAM_ALARM, volume, 0);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Opens the data file off the main thread; onPreExecute and onPostExecute run on the main
     * thread and bracket the loading flag.
     */
    public class LoadDataTask extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected void onPreExecute() {
            loading = true;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // Returns false when a file is already open, so onPostExecute doesn't restart
            // playback.
            if (dataFile != null) return false;
            try {
                // Same path that DownloadObb writes to.
                String path = getExternalFilesDir("Reading").getAbsolutePath() + "/data.obb";
                dataFile = new a_2(path);
            } catch (Exception e) {
                // A failed open leaves dataFile null but still returns true, so the waiting key is
                // retried and, finding no file, is queued again.
                dataFile = null;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            loading = false;
            // Resumes only if nothing started playing meanwhile, taking the key that playSound put
            // back.
            if (result && !playing && !pendingQueue.isEmpty()) playSound(pendingQueue.remove(0));
        }
    }

    /**
     * With language "en": "threat3" gives "en/threat3.mp3", "oref" gives
     * "cities/en/titles/oref.wav", "end" gives "cities/en/titles/end.mp3", and a city ID "512"
     * gives "cities/en/cities/512.mp3". Threat and nearby paths are asset paths; the others are
     * keys into the data file.
     */
    public final String getSoundPath(String soundToPlay) {
        if (soundToPlay.contains("threat")) return language + "/" + soundToPlay + ".mp3";
        else if (soundToPlay.equals("nearby")) return language + "/" + "nearby" + ".mp3";
        // "oref" and "end" live under titles, everything else is a city name
        String subDir = soundToPlay.equals("oref") || soundToPlay.equals("end") ? "titles" : "cities";
        String ext = soundToPlay.equals("oref") ? ".wav" : ".mp3";
        return "cities/" + language + "/" + subDir + "/" + soundToPlay + ext;
    }

    /**
     * Relies on language having been set by onStartCommand. Any failure, including an entry that
     * leaves file null, ends in playNext, so one bad clip doesn't halt the sequence.
     */
    public final void playSound(String soundToPlay) {
        resetPlayer();
        try {
            AssetFileDescriptor file = null;
            // Threat and nearby clips are bundled assets and need no data file.
            if (soundToPlay.contains("threat") || soundToPlay.equals("nearby")) {
                file = getResources().getAssets().openFd(getSoundPath(soundToPlay));
            } else if (dataFile == null) {
                // Without the data file, a key is put back at the head to wait for LoadDataTask;
                // an "end" key is not requeued and only starts a load if none is running.
                if (!soundToPlay.equals("end")) pendingQueue.add(0, soundToPlay);
                else {
                    if (dataFile != null) stopForeground(true);
                    else if (!loading) new LoadDataTask().execute();
                }
                // Clearing playing lets LoadDataTask.onPostExecute or the next start intent
                // restart playback.
                playing = false;
                return;
            } else {
                String fileName = getSoundPath(soundToPlay);
                a_2.a_3 audioFile = dataFile.b.get(fileName);
                // only uncompressed entries can be played straight from the archive
                if (audioFile != null && audioFile.c == 0) try {
                    file = new AssetFileDescriptor(ParcelFileDescriptor.open(audioFile.a, ParcelFileDescriptor.MODE_READ_ONLY),
                            audioFile.e, audioFile.d);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
            player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            // The player holds its own copy of the descriptor.
            file.close();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Speech plays 15% faster on API 23 and later; older versions play at normal
                // speed.
                player.setPlaybackParams(new PlaybackParams().setSpeed(1.15f));
            }
            player.prepare();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    playNext();
                }
            });
            player.start();
        } catch (Exception e) {
            playNext();
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Retries loading on every start while the file is missing, so it can be ready before city
        // keys play.
        if (dataFile == null && !loading) new LoadDataTask().execute();
        try {
            // STOP from the notification button clears the queue, so playback ends after the
            // current clip; with an empty queue it leaves the foreground at once. A null intent or
            // action throws here and is ignored.
            if (intent.getAction().equals("STOP")) {
                if (pendingQueue.isEmpty()) stopForeground(true);
                else pendingQueue.clear();
                return START_STICKY;
            }
        } catch (Exception ignored) {
        }
        if (intent == null) return START_STICKY;
        // The notification is posted only when nothing is queued; while keys are pending, later
        // intents just extend the queue.
        if (pendingQueue.isEmpty()) {
            Intent stopIntent = new Intent(this, ReadCities.class).setAction("STOP");
            PendingIntent stopPendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopPendingIntent = PendingIntent.getForegroundService(this, 1,
                        stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            } else stopPendingIntent = PendingIntent.getService(this, 1,
                    stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "SSE_NOTIFICATION_CHANNEL")
                    .setSmallIcon(R.drawable.reading_icon)
                    .setContentTitle(getString(R.string.readNotifyTitle))
                    .setContentText(getString(R.string.readNotifyContent))
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .addAction(R.drawable.reading_icon,
                            getString(R.string.readNotifyButton), stopPendingIntent)
                    .setChannelId("SSE_NOTIFICATION_CHANNEL")
                    .setShowWhen(false)
                    .setAutoCancel(false);
            startForeground(800, builder.build());
        }
        long now = System.currentTimeMillis();
        long timeDiff = (now - lastAlertTime) / 1000;
        int threatLevel = intent.getIntExtra("THREAT", 0);
        // Levels outside 0..7 are treated as 0 (NONE).
        if (threatLevel > 7 || threatLevel < 0) threatLevel = 0;
        boolean newThreatLevel = this.threatLevel != threatLevel;
        this.threatLevel = threatLevel;
        // The threat clip is queued when the level changes within 15 s of the last clip, or when
        // the service is idle and more than 15 s have passed. For example, a repeat of level 2
        // five seconds after the last sequence adds only the nearby clip and city IDs, and a gap
        // of exactly 15 s matches neither branch.
        if ((timeDiff < 15 && newThreatLevel) || (!playing && timeDiff > 15))
            pendingQueue.add("threat" + this.threatLevel);
        if (intent.getBooleanExtra("NEARBY", false)) pendingQueue.add("nearby");
        if (intent.hasExtra("IDS")) pendingQueue.addAll(intent.getStringArrayListExtra("IDS"));
        volume = intent.getIntExtra("VOLUME", -1);
        boolean english = Utils.isEnglish(this), russian = Utils.isRussian(this), arabic = Utils.isArabic(this);
        // Checked in this order; "iw" is used when none of the three is selected.
        language = english ? "en" : russian ? "ru" : arabic ? "ar" : "iw";
        // Only an idle service starts playback; a busy one picks up the new keys through playNext.
        if (!playing && !pendingQueue.isEmpty()) {
            playing = true;
            String alertSound = intent.getStringExtra("ALERT_SOUND");
            // The custom alert sound plays first only when one is given, the head is a threat clip
            // and more than 15 s have passed; otherwise the queue plays directly.
            if (Utils.isEmpty(alertSound) || !pendingQueue.get(0).contains("threat") || timeDiff <= 15)
                playSound(pendingQueue.remove(0));
            else {
                String soundToPlay = pendingQueue.remove(0);
                resetPlayer();
                try {
                    player.setDataSource(this, Uri.parse(alertSound));
                    player.prepare();
                    // Its completion chains to the threat clip instead of to playNext.
                    player.setOnCompletionListener(mp -> playSound(soundToPlay));
                    player.start();
                    // long alert sounds are cut short after three seconds
                    if (player.getDuration() > 3000) new Handler().postDelayed(() -> {
                        // null once onDestroy has released the player
                        if (player != null && player.isPlaying()) playSound(soundToPlay);
                    }, 3000);
                } catch (Exception ignored) {
                    // An unreadable alert sound, or one whose access was revoked, is skipped.
                    playSound(soundToPlay);
                }
            }
        }
        return START_STICKY;
    }

    /**
     * Advances the queue. When the queue is empty and a sequence was playing, it clears playing,
     * plays "end" if the level is NONE and leaves the foreground. Every call stamps lastAlertTime.
     */
    public void playNext() {
        if (!pendingQueue.isEmpty()) playSound(pendingQueue.remove(0));
        else if (playing) {
            playing = false;
            if (threatLevel == NONE) playSound("end");
            stopForeground(true);
        }
        lastAlertTime = System.currentTimeMillis();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
