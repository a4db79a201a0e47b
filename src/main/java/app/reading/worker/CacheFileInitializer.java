/*
 * Loads the shared audio archive from the app's external Reading folder into the worker's static
 * field, leaving it null on any failure. It then clears the pending-load flag so that a later
 * start may request the load again.
 */
package app.reading.worker;

import app.core.reading.AudioArchive;

import com.tordelix.tzevaadom.ReadingAlerts.ReadCitiesWorker;

/**
 * Opens the audio cache archive on a background thread.
 */
public class CacheFileInitializer implements Runnable {

    public final ReadCitiesWorker worker;

    public CacheFileInitializer(ReadCitiesWorker worker) {
        this.worker = worker;
    }

    @Override
    public void run() {
        if (ReadCitiesWorker.audioCache == null) {
            try {
                // getExternalFilesDir returns null when external storage is unavailable, and the
                // resulting exception ends up in the catch below.
                String path = worker.appContext.getExternalFilesDir("Reading").getAbsolutePath();
                ReadCitiesWorker.audioCache = new AudioArchive(path + "/cities.obb");
            } catch (Exception e) {
                ReadCitiesWorker.audioCache = null;
            }
            ReadCitiesWorker.prepareRequested = false;
        }
    }
}
