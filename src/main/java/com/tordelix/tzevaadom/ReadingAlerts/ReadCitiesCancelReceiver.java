package com.tordelix.tzevaadom.ReadingAlerts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.WorkManager;

/**
 * The reading notification's stop button: drops the queued clips, cancels the reading work and
 * clears the playback flags, so the next alert starts a new run.
 */
public class ReadCitiesCancelReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ReadCitiesWorker.pendingClips.clear();
        WorkManager.getInstance(context).cancelUniqueWork("readingWorker");
        ReadCitiesWorker.isPlaying = false;
        ReadCitiesWorker.resetQueue = false;
        ReadCitiesWorker.scheduled = false;
    }
}
