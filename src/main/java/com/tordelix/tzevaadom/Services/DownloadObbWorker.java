/*
 * Downloads a large cities data file into the app's external "Reading" directory as a WorkManager
 * job with a foreground progress notification. Callers use startDownload, which stores the
 * callback in a static field, returns while isDownloading is set, reports success at once when
 * isCitiesFileReady accepts the existing file, and otherwise enqueues unique work. startWork hands
 * the worker to ObbDownloadStarter. DownloadTask, an inner AsyncTask given the work's completer,
 * streams the bytes and publishes progress through buildProgressNotification; when it finishes, it
 * clears isDownloading, reports through the static callback and deletes the file on failure.
 */
package com.tordelix.tzevaadom.Services;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.core.app.NotificationCompat;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import app.cities.AlertPrefs;
import app.cities.CityData;
import app.download.ObbDownloadStarter;

import com.google.common.util.concurrent.ListenableFuture;
import com.tordelix.tzevaadom.Notifications;
import com.tordelix.tzevaadom.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadObbWorker extends ListenableWorker
{
    public final Context context;
    /**
     * Static flag shared by all instances and read by the flash settings screen; it is set in
     * onPreExecute and on each progress update, and cleared in onPostExecute.
     */
    public static boolean isDownloading;
    /**
     * Time in ms of the last published progress, used to limit updates to one every 1500 ms;
     * starting at 0 lets the first chunk publish.
     */
    public long lastProgressTime = 0;
    /**
     * Static, and overwritten by every startDownload call, so only the latest caller hears the
     * result, even when that call returned early because a download was already running.
     */
    public static ObbDownloadCallback callback;

    /**
     * Receives true when the file is ready, whether already present or downloaded and passing the
     * size check, and false otherwise.
     */
    public static abstract class ObbDownloadCallback
    {
        public abstract void onDownloadResult(boolean success);
    }

    public DownloadObbWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    @Override
    public void onStopped()
    {
        System.out.println("Worker OBB stopped");
    }

    @Override
    public ListenableFuture<Result> startWork() {
        return CallbackToFutureAdapter.getFuture(new ObbDownloadStarter(this));
    }

    public static void startDownload(final Context context, ObbDownloadCallback downloadCallback, boolean isForced)
    {
        callback = downloadCallback;
        if(isDownloading)
            return;

        // the file check runs first because it also removes old leftover files
        if(isCitiesFileReady(context) && !isForced) {
            callback.onDownloadResult(true);
            return;
        }
        // Reached when the file is missing or too small, or when isForced asks for a fresh
        // download over a ready file.
        OneTimeWorkRequest obbRequest = new OneTimeWorkRequest.Builder(DownloadObbWorker.class).build();
        // Unique work kept while one runs, so two quick requests never write one file together.
        WorkManager.getInstance(context).enqueueUniqueWork("obbWorker", ExistingWorkPolicy.KEEP, obbRequest);
    }

    public static boolean isCitiesFileReady(Context context)
    {
        try
        {
            // Deletes data.obb in Reading, sounds.list.obb in the OBB directory and a Reading
            // folder under the shared external storage path. Any failure here is ignored so the
            // readiness check below still runs.
            File fileObb = new File(context.getExternalFilesDir("Reading").getAbsolutePath() + "/data.obb");
            if (fileObb.exists())
                fileObb.delete();
            fileObb = new File(context.getObbDir().getPath() + "/sounds.list.obb");
            if (fileObb.exists())
                fileObb.delete();
            CityData.deleteRecursive(new File(Environment.getExternalStorageDirectory() + "/Android/data/" + context.getPackageName() + "/Reading"));
        }
        catch(Exception ignored){}

        File fileObb = new File(context.getExternalFilesDir("Reading").getAbsolutePath() + "/cities.obb");
        // Integer division by 1048576 gives whole MiB, so the file must reach 41 MiB: 41,943,040
        // bytes gives 40 and fails, while 42,991,616 bytes gives 41 and passes.
        return fileObb.exists() && fileObb.length() / 1048576 > 40;
    }

    /**
     * Builds the foreground info for this work, with a cancel action; onProgressUpdate calls it
     * for every published percentage, and it recreates the channel each time.
     */
    public final ForegroundInfo buildProgressNotification(int progress) {
        Notifications.createAdvancedChannel(context);
        // The cancel action stops this work by its id.
        PendingIntent pendingIntent = WorkManager.getInstance(context).createCancelPendingIntent(getId());

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "TZOFAR_NOTIFICATION_CHANNEL");
        builder.setOngoing(true);
        // Progress 0 shows an indeterminate bar and the loading text instead of "0%".
        boolean indeterminate = progress == 0;
        builder.setProgress(100, progress, indeterminate);
        builder.setLights(Color.RED, 1000, 1000);
        builder.setSmallIcon(R.drawable.ic_notify);
        builder.setColor(Color.parseColor("#ff4032"));
        builder.setContentTitle(context.getString(R.string.readTitle));
        builder.setContentText(progress == 0 ? context.getString(R.string.loading) : progress + "%");
        builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        builder.addAction(R.drawable.ic_notify, context.getString(android.R.string.cancel), pendingIntent);
        builder.setGroup("TZOFAR_NOTIFICATION_CHANNEL");
        builder.setShowWhen(false);

        Notification notification = builder.build();

        // Android 14 requires a foreground service type here: a data sync, as a download of 41+
        // MiB can outlast a short service. Reusing notification id 100 makes each progress
        // update replace the previous one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            return new ForegroundInfo(100, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else
            return new ForegroundInfo(100, notification);
    }

    /**
     * Takes the URL as its first parameter and uses the enclosing worker's context, stop state and
     * foreground setter.
     */
    public class DownloadTask extends AsyncTask<String, Integer, Boolean> {
        public final CallbackToFutureAdapter.Completer<Result> completer;
        public DownloadTask(CallbackToFutureAdapter.Completer<Result> completer) {
            this.completer = completer;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            isDownloading = true;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Each published percentage replaces the foreground notification, and isDownloading is
            // set again on every update.
            setForegroundAsync(buildProgressNotification(values[0]));
            isDownloading = true;
        }

        @Override
        public Boolean doInBackground(String... param) {
            int count;
            InputStream input = null;
            OutputStream output = null;
            try {

                URL url = new URL(param[0]);
                URLConnection connection = url.openConnection();
                connection.setRequestProperty("User-Agent", System.getProperty("http.agent"));
                connection.setRequestProperty("Referer", "https://www.alertsite.example/");
                connection.setRequestProperty("tzofar", AlertPrefs.getAppVersion(context));
                connection.connect();

                // this will be useful so that you can show a typical 0-100% progress bar
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();
                // Overwrites any existing cities.obb; the same path is checked by
                // isCitiesFileReady and deleted by onPostExecute on failure.
                output = new FileOutputStream(context.getExternalFilesDir("Reading").getAbsolutePath() + "/cities.obb");

                byte[] data = new byte[1024];
                long total = 0;

                // read returns -1 at end of stream, which ends the loop.
                while ((count = input.read(data)) > 0) {
                    total += count;
                    long currTime = System.currentTimeMillis();

                    // Publishes at most once every 1500 ms. The percentage is total*100/fileLength
                    // computed as a long, so 12,500,000 of 50,000,000 bytes gives 25.
                    if (currTime > (lastProgressTime + 1500)) {
                        // publishing the progress....
                        // After this onProgressUpdate will be called
                        publishProgress((int) (total * 100 / fileLength));
                        lastProgressTime = currTime;
                    }

                    // writing data to file
                    output.write(data, 0, count);

                    // Checked after each chunk of up to 1024 bytes is written, so a cancel from
                    // the notification ends the loop with a partial file; the false result makes
                    // onPostExecute delete it.
                    if(isStopped())
                        return false;
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();

            } catch (Exception e) {
                // On any exception the work is still completed, and false makes onPostExecute
                // report failure and delete the file.
                completer.set(Result.success());
                return false;
            } finally {
                // Also closed when stopped or failed midway, so no stream is left open.
                try { if (output != null) output.close(); } catch(Exception ignored){}
                try { if (input != null) input.close(); } catch(Exception ignored){}
            }

            completer.set(Result.success());
            // Success needs the size check to pass and the work not to be stopped; this call also
            // repeats the deletions of the other files.
            return isCitiesFileReady(context) && !isStopped();
        }


        @Override
        public void onPostExecute(Boolean result) {
            isDownloading = false;

            if(result == null)
                return;

            try
            {
                // The callback runs before the deletion, and both share the outer try, so an
                // exception from the callback skips the deletion. A null callback, when
                // startDownload was never called, is caught the same way.
                callback.onDownloadResult(result);
                if(!result)
                {
                    try
                    {
                        File fileObb = new File(context.getExternalFilesDir("Reading").getAbsolutePath() + "/cities.obb");
                        if (fileObb.exists())
                            fileObb.delete();
                    }catch(Exception e){e.printStackTrace();}
                }
            }catch(Exception e){e.printStackTrace();}
        }
    }


}
