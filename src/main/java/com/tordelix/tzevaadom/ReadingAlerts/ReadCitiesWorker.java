/*
 * Reads alerts aloud as a chain of audio clips under WorkManager. Alert handlers call
 * queueThreatAlert or queueInstructions, which fill the shared static pendingClips queue and
 * flags, then scheduleReadingWork enqueues the unique worker. startWork hands a ReadCompleter to
 * ReadingStartTask. playNext removes the queue head and playClip plays it on the reused
 * MediaPlayer, whose completion listener calls playNext again, so clips play one after another.
 * When the queue runs dry, a 15-second idle poll either resumes playback or completes the work.
 * Fixed clips come from the app assets, and city clips come from an AudioArchive loaded in the
 * background on first need. Most state is static and outlives a single worker run.
 */
package com.tordelix.tzevaadom.ReadingAlerts;

import android.app.NotificationManager;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import app.core.reading.AudioArchive;
import app.reading.worker.CacheFileInitializer;
import app.reading.worker.ReadCompleter;
import app.reading.worker.ReadingStartTask;

import com.google.common.util.concurrent.ListenableFuture;
import com.tordelix.tzevaadom.SSE.SSEService;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;

public class ReadCitiesWorker extends ListenableWorker {

    /**
     * Clip names waiting to play; the head is removed by playNext. Synchronized, as alerts add
     * clips on the service thread while the timer and main threads read and remove them.
     */
    public static List<String> pendingClips = Collections.synchronizedList(new ArrayList<String>());
    /**
     * City ids that stay in the queue when addFilteredCities must trim an oversized batch; any id
     * not listed here is dropped in that case.
     */
    public static final Set<String> knownCityIds = new HashSet<>(Arrays.asList(
            "1047", "155", "716", "1044", "4", "735", "795", "320", "982", "1809", "1474", "1042", "412",
            "371", "754", "1053", "1866", "755", "744", "484", "447", "88", "1442", "1172", "810", "1081",
            "1736", "701", "1008", "1298", "886", "869", "1259", "566", "717", "1137", "73", "1462", "840",
            "793", "848", "1417", "1830", "494", "1665", "1158", "1669", "454", "1523", "38", "715", "1499",
            "1795", "1177", "1186", "1271", "206", "726", "1380", "1423", "1200", "1112", "143", "1171",
            "785", "900", "1477", "1029", "907", "1518", "737", "1337", "1351", "1347", "385", "258",
            "1304", "1637", "846", "781", "1486", "587", "1797", "802", "849", "1865", "1582", "1307",
            "1652", "468", "455", "433", "432", "1749", "124", "141", "1748", "824", "834", "983", "984",
            "985", "989", "1302", "1292", "1336", "1270", "496", "527", "391", "415", "913", "920", "1827",
            "1838", "730", "745", "722", "724", "742", "783", "1003", "1785", "248", "293", "1878", "1932",
            "2005", "2006", "1922", "191", "511", "10000000", "3008", "4000"
    ));

    /**
     * Cleared when the queue drains, when the archive is missing or when the worker stops. The
     * idle poll sets it again before resuming.
     */
    public static boolean isPlaying = false;
    /**
     * Millisecond stamp written at the end of every playNext call. While it is still 0,
     * secondsSinceLastCall comes out near the whole epoch in seconds, far above the 15- and
     * 180-second thresholds.
     */
    public static long lastCallTime = 0;
    /**
     * Threat type announced last. A different value in the next alert makes queueThreatAlert add a
     * threat clip again.
     */
    public static int threatId = 0;
    public static int volumePercent = -1; // -1 means it will not be set.
    public static String alertSound = "";
    /**
     * Recomputed at the start of each queue method, before scheduleReadingWork reads it.
     */
    public static long secondsSinceLastCall = -1;
    public static boolean scheduled = false;
    /**
     * Set when a threat alert wiped queued instructions. queueInstructions ignores input until
     * playback drains, the archive is missing or the worker stops, which are the cases that clear
     * it.
     */
    public static boolean resetQueue = false;
    /**
     * Set by queueInstructions. The next threat alert then clears the queue and forces a threat
     * clip.
     */
    public static boolean newInstructions = false;
    /**
     * The last instruction names joined together, used to tell a repeated instruction set from a
     * new one.
     */
    public static String lastInstruction = "";
    /**
     * Guards against starting a second archive load while the first one is pending; nothing in
     * this class clears it.
     */
    public static boolean prepareRequested = false;
    /**
     * Archive of city clips. While it is null, playClip starts CacheFileInitializer and stops the
     * run.
     */
    public static AudioArchive audioCache;
    /**
     * One player reused for every clip of a run: resetPlayer recycles it and releasePlayer frees
     * it.
     */
    public MediaPlayer player;
    public final Context appContext;
    /**
     * Folder prefix for every clip path built by getAudioPath.
     */
    public String language;

    public ReadCitiesWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.appContext = context;
    }

    /**
     * Static: add cities to queue
     */
    public static void addFilteredCities(ArrayList<String> cities) {

        // If the queue plus the new batch would exceed 60, only known ids are kept; if none are
        // known and the queue is still under 60, the first 40 ids are kept instead. For example,
        // with 10 queued and 55 new of which 3 are known, the total of 65 keeps just those 3. With
        // none known, 40 are added, giving 50. With 60 already queued and none known, nothing is
        // added.
        int maxItems = 60;
        List<String> filteredCities = cities;

        int currentSize = pendingClips.size();
        int totalSize = currentSize + cities.size();

        if (totalSize > maxItems) {
            ArrayList<String> knownOnly = new ArrayList<>();

            for (String city : cities) {
                if (knownCityIds.contains(city)) {
                    knownOnly.add(city);
                }
            }

            if (knownOnly.isEmpty() && !cities.isEmpty() && pendingClips.size() < maxItems) {
                filteredCities = cities.subList(0, Math.min(40, cities.size()));
            } else {
                filteredCities = knownOnly;
            }
        }

        pendingClips.addAll(filteredCities);
    }

    /**
     * Enqueues the reading worker as unique work.
     */
    public static void scheduleReadingWork(Context context) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ReadCitiesWorker.class).build();
        // Existing-work policy handed to the work manager
        ExistingWorkPolicy policy = ExistingWorkPolicy.REPLACE;

        // KEEP is used when work is already scheduled or playing, or when the last call came 18
        // seconds ago or less, so the running worker reads the new clips; otherwise the first
        // request sets scheduled, which ReadingStartTask clears when playback starts.
        if (scheduled || isPlaying || secondsSinceLastCall <= 18) {
            policy = ExistingWorkPolicy.KEEP;
        } else {
            scheduled = true;
        }

        WorkManager.getInstance(context).enqueueUniqueWork("readingWorker", policy, request);
    }

    /**
     * Static threat queue
     */
    public static void queueThreatAlert(
            Context context,
            ArrayList<String> cities,
            String alertSound,
            int volume,
            int threatValue,
            boolean nearby,
            boolean drill) {

        // Seconds since the last playNext call, used below to decide whether a threat clip is
        // needed and whether the queue is stale.
        secondsSinceLastCall = (System.currentTimeMillis() - lastCallTime) / 1000;

        volumePercent = volume;
        ReadCitiesWorker.alertSound = alertSound;

        // Values outside 0-7 and 9 become 0, so the clip is always one of threat0 to threat7 or
        // threat9.
        if (threatValue < 0 || (threatValue > 7 && threatValue != 9)) {
            threatValue = 0;
        }

        boolean shouldAnnounceThreat = (threatId != threatValue);
        threatId = threatValue;

        boolean updated = false;
        // Instructions queued earlier are replaced by this threat. Setting resetQueue also blocks
        // new instructions until playback drains.
        if (newInstructions) {
            pendingClips.clear();
            resetQueue = true;
            newInstructions = false;
            updated = true;
        }

        // A queue left untouched for over three minutes is dropped rather than read late.
        if (secondsSinceLastCall > 180) {
            pendingClips.clear();
        }

        // The threat clip is added when the type changed, when nothing is playing and more than 15
        // s have passed, or after instructions were wiped. For example, the same threat 10 s after
        // the last call while playing adds no threat clip; only nearby and the cities are
        // appended. A drill clip always goes just before the threat clip.
        if (shouldAnnounceThreat || (!isPlaying && secondsSinceLastCall > 15) || updated) {
            if (drill) {
                pendingClips.add("drill");
            }
            String threatClip = "threat" + threatId;
            pendingClips.add(threatClip);
        }

        if (nearby) {
            pendingClips.add("nearby");
        }

        addFilteredCities(cities);

        scheduleReadingWork(context);
    }

    /**
     * Static instruction queue
     */
    public static void queueInstructions(
            Context context,
            String main,
            String first,
            String second,
            ArrayList<String> cities,
            ArrayList<String> areas,
            String alertSound,
            int volume,
            boolean nearby) {

        // Instructions arriving after a threat alert wiped the queue are ignored until resetQueue
        // clears.
        if (resetQueue) {
            return;
        }

        // Tells the next threat alert to replace these instructions.
        newInstructions = true;

        secondsSinceLastCall = (System.currentTimeMillis() - lastCallTime) / 1000;

        volumePercent = volume;
        ReadCitiesWorker.alertSound = alertSound;

        String instructionSignature = main + first + second;
        boolean updated = !lastInstruction.equals(instructionSignature);
        lastInstruction = instructionSignature;

        if (secondsSinceLastCall > 180) {
            pendingClips.clear();
        }

        // The same instructions arriving while playing or within 15 s only append the first
        // instruction and nearby. New or late instructions queue the full set: the prefix marker,
        // main, first, nearby and second. Empty first or second names are skipped.
        if ((isPlaying || secondsSinceLastCall <= 15) && !updated) {
            if (!first.isEmpty()) {
                pendingClips.add("instructions/" + first);
            }
            if (nearby) {
                pendingClips.add("nearby");
            }
        } else {
            pendingClips.add("prefix_instruction");
            pendingClips.add("instructions/" + main);

            if (!first.isEmpty()) {
                pendingClips.add("instructions/" + first);
            }
            if (nearby) {
                pendingClips.add("nearby");
            }
            if (!second.isEmpty()) {
                pendingClips.add("instructions/" + second);
            }
        }

        // Cities go through the 60-item cap; area clips are used only when no cities are given,
        // and they are not capped.
        if (!cities.isEmpty()) {
            addFilteredCities(cities);
        } else {
            for (String name : areas) {
                pendingClips.add("areas/" + name);
            }
        }

        scheduleReadingWork(context);
    }

    public static void logReading(ReadCitiesWorker worker, String message) {
        Log.d("Reading", message);
    }

    @Override
    public ListenableFuture<Result> startWork() {
        // ReadingStartTask receives the completer whose result ends this work. The callback passed
        // into playNext and playClip must be a ReadCompleter, since both cast it.
        return CallbackToFutureAdapter.getFuture(new ReadingStartTask(this));
    }

    /**
     * The branch order decides the path, so any name containing "threat" goes to the first branch.
     * For example, "threat3" becomes "en/threat3.mp3", "instructions/x" becomes
     * "en/instructions/x.mp3", or "he/..." when the language is "ar", "areas/x" always becomes
     * "he/areas/x.mp3", and a city id becomes "cities/en/<id>.mp3".
     */
    public final String getAudioPath(String clipName) {
        if (clipName.contains("threat")) {
            return language + "/" + clipName + ".mp3";
        }
        if (clipName.equals("nearby")) {
            return language + "/nearby.mp3";
        }
        if (clipName.equals("drill")) {
            return language + "/drill.mp3";
        }
        if (clipName.contains("instructions") || clipName.contains("areas")) {
            return language.equals("ar") ? "he/" + clipName + ".mp3"
                    : (clipName.contains("areas") ? "he/" + clipName + ".mp3" : language + "/" + clipName + ".mp3");
        }
        return "cities/" + language + "/" + clipName + ".mp3";
    }

    /**
     * When the queue is empty and nothing is playing, neither branch runs and only lastCallTime is
     * updated.
     */
    public void playNext(final PlaybackCallback callback) {
        if (!pendingClips.isEmpty()) {
            playClip(pendingClips.remove(0), callback);
        } else if (isPlaying) {
            isPlaying = false;
            resetQueue = false;

            // After the queue drains, a one-second poll keeps the worker alive for 15 seconds in
            // case more clips arrive. If they do, playback resumes on the main thread through
            // playNext, which copes with a queue emptied in the meantime; otherwise volume is
            // lowered, notification 800 is cancelled, the player is released and the work
            // completes.
            final long startTime = System.currentTimeMillis();
            final Timer timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // isPlaying is set before posting, and the timer is cancelled, so each idle
                    // period resumes playback at most once.
                    if (!isPlaying && !pendingClips.isEmpty()) {
                        isPlaying = true;
                        if (SSEService.SseUtils.isNullOrBlank(alertSound) || (!pendingClips.get(0).contains("threat") && !pendingClips.get(0).contains("drill"))) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    playNext(callback);
                                }
                            });
                        } else {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    playNext(callback);
                                }
                            });
                        }
                        timer.cancel();
                    } else if (System.currentTimeMillis() - startTime >= 15000) {
                        try {
                            SSEService.SseUtils.decreaseVolume(appContext);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        timer.cancel();
                        // Completing the work here ends the run, so the next queued alert needs a
                        // new worker run.
                        ReadCompleter readCompleter = (ReadCompleter) callback;
                        logReading(readCompleter.worker, "FINISH !!!!!!");
                        try {
                            ((NotificationManager) readCompleter.worker.appContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(800);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        releasePlayer();
                        readCompleter.completer.set(Result.success());
                    }
                }
            }, 0, 1000);
        }

        // Because it is stamped on every call, including each clip start, secondsSinceLastCall
        // measures the time since the last clip began or since the queue drained.
        lastCallTime = System.currentTimeMillis();
    }

    /** Frees the player's native resources; the next clip makes a new one through resetPlayer. */
    public final void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Reset returns an existing player to its idle state so it can take a new data source; the
     * first clip of a run creates the player.
     */
    public final void resetPlayer() {
        if (player != null) {
            player.reset();
        } else {
            player = new MediaPlayer();
        }

        // Alarm usage makes playback follow the alarm stream, which the tutorial screen's volume
        // keys also control.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        } else {
            player.setAudioStreamType(AudioManager.STREAM_ALARM);
        }

        try {
            // For example, a volume of 90 gives 1 - log 10 / log 100 = 0.5, and 50 gives about
            // 0.15. Any failure here is ignored, and the clip plays at the player's current
            // volume.
            if (volumePercent != -1) {
                SSEService.SseUtils.setVolumeToMax(appContext);
                // Logarithmic volume curve from a 0-100 percentage, capped at 1, since 100 would
                // give log(0)
                float logVolume = (float) Math.min(1.0, 1.0 - (Math.log(100 - volumePercent) / Math.log(100)));
                player.setVolume(logVolume, logVolume);
            }
        } catch (Exception e) {
        }
    }

    public final void playClip(String clipName, final PlaybackCallback callback) {
        // The prefix marker has no audio and only separates instruction sets in the queue.
        if (clipName.equals("prefix_instruction")) {
            playNext(callback);
            return;
        }
        resetPlayer();

        String clipPath = getAudioPath(clipName);
        ReadCompleter readCompleter = (ReadCompleter) callback;
        logReading(readCompleter.worker, clipPath);

        try {
            AssetFileDescriptor fileDescriptor = null;
            // Fixed clips are opened from the app assets; anything else is taken to be a city id
            // and read from the archive.
            if (clipName.contains("threat") || clipName.equals("nearby") || clipName.contains("drill") || clipName.contains("instructions") || clipName.contains("areas")) {
                fileDescriptor = appContext.getResources().getAssets().openFd(getAudioPath(clipName));
            } else {
                AudioArchive cache = audioCache;
                // With no archive loaded, a single background load is started and playback stops,
                // leaving this clip and the rest queued; the work ends, so the next request starts
                // a new run.
                if (cache == null) {
                    if (!prepareRequested) {
                        prepareRequested = true;
                        ExecutorService singleThread = Executors.newSingleThreadExecutor();
                        singleThread.execute(new CacheFileInitializer(this));
                        singleThread.shutdown();
                    }
                    // The clip goes back to the head of the queue, so it is the first one read on
                    // the next run.
                    pendingClips.add(0, clipName);
                    isPlaying = false;
                    resetQueue = false;
                    releasePlayer();
                    readCompleter.completer.set(Result.success());
                    return;
                }
                String key = getAudioPath(clipName);
                AudioArchive.Entry cacheEntry = cache.entries.get(key);
                // Only stored, uncompressed entries can be played in place by offset and length. A
                // missing or compressed entry leaves the descriptor null, and the call below then
                // throws, so the catch skips that clip.
                if (cacheEntry != null && cacheEntry.compressionMethod == ZipEntry.STORED) {
                    try {
                        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(cacheEntry.file, ParcelFileDescriptor.MODE_READ_ONLY);
                        fileDescriptor = new AssetFileDescriptor(pfd, cacheEntry.offset, cacheEntry.length);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }

            player.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
            // The player holds its own copy of the descriptor.
            fileDescriptor.close();

            // Clips play 1.22 times faster where playback speed can be set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                player.setPlaybackParams(new PlaybackParams().setSpeed(1.22f));
            }

            // Prepared synchronously before start. The completion listener continues the chain
            // with the next clip.
            player.prepare();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    playNext(callback);
                }
            });
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
            logReading(readCompleter.worker, e.toString());
            // Any failure skips this clip and keeps the chain going, so one bad clip does not
            // stall the queue.
            playNext(callback);
        }
    }

    /**
     * Marker type only: the playback methods cast it to ReadCompleter to reach the worker and its
     * completer.
     */
    public interface PlaybackCallback {
    }

    /**
     * WorkManager calls this when the work is cancelled, including when REPLACE supersedes it.
     * Clearing the queue stops the stopped run's clips from carrying into the next run.
     */
    @Override
    public void onStopped() {
        System.out.println("Reading worker stopped");
        pendingClips.clear();
        // Cleared so that a later request starts a new run.
        isPlaying = false;
        resetQueue = false;
        scheduled = false;
        // Released, not reset, so the player's native resources are freed with this run.
        releasePlayer();
        Log.d("Reading", "Reading worker stopped");
    }
}
