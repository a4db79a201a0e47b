/*
 * Downloads the reading data file into the app's external "Reading" directory as a foreground
 * service with a cancellable progress notification, and reports the result to a static
 * ResultListener. startDownload records the listener and returns if the service is already
 * running. It reports success at once if isObbDownloaded finds a complete file, and otherwise
 * starts the service. onStartCommand launches DownloadTask, which streams the file and updates the
 * notification; on completion it calls the listener, deletes a failed file and tears the service
 * down. A STOP intent sets cancelled, which the copy loop checks after each chunk.
 */
package com.tordelix.tzevaadom.Services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.alerts.app.Utils;
import com.alerts.app.config.Config;
import com.alerts.app.tools.Auth;
import com.alerts.app.tools.FileUtils;

import com.tordelix.tzevaadom.R;
import com.tordelix.tzevaadom.SSE.Monitor;
import com.tordelix.tzevaadom.SSE.SSEService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadObb extends Service {
    /**
     * Static so onPostExecute can reach the caller of startDownload; a later startDownload
     * replaces it even while a download is running.
     */
    public static ResultListener listener;
    /**
     * Set by a STOP intent; the copy loop breaks on it and the task then reports false.
     */
    public boolean cancelled = false;
    /**
     * Limits progress notifications to one per 1.5 s.
     */
    public long lastProgressTime = 0;

    /**
     * The file counts as complete only when it exists and is over 55 MiB; integer division means
     * 55.9 MiB gives 55 and fails. The cleanup runs on every check, and its errors are ignored.
     */
    public static boolean isObbDownloaded(Context context) {
        try {
            // remove files left behind by older versions
            File oldList = new File(context.getObbDir().getPath() + "/sounds.list.obb");
            if (oldList.exists()) oldList.delete();
            FileUtils.delete(new File(Environment.getExternalStorageDirectory() + "/Android/data/" + context.getPackageName() + "/Reading"));
        } catch (Exception ignored) {
        }
        File obb = new File(context.getExternalFilesDir("Reading").getAbsolutePath() + "/data.obb");
        return obb.exists() && obb.length() / (1024 * 1024) > 55;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Utils.init(this);
        SSEService.prepareNotifications(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
        stopSelf();
    }

    public static void startDownload(Context context, ResultListener resultListener) {
        listener = resultListener;
        // The listener is stored before this check, so a caller arriving during a running download
        // still receives that download's result.
        if (isRunning(context)) return;
        if (isObbDownloaded(context)) {
            resultListener.onResult(true);
            return;
        }
        Intent intent = new Intent(context, DownloadObb.class);
        // Android 8 and later need startForegroundService for this start, and onStartCommand then
        // calls startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent);
        else context.startService(intent);
    }

    public static boolean isRunning(Context context) {
        return Monitor.isServiceRunning(context, DownloadObb.class);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A null intent or action throws, is ignored and falls through to a new download.
            if (intent.getAction().equals("STOP")) {
                cancelled = true;
                // Leaves the foreground and stops the service; DownloadTask keeps running until
                // its loop sees cancelled.
                onDestroy();
                return START_NOT_STICKY;
            }
        } catch (Exception ignored) {
        }
        DownloadTask task = new DownloadTask();
        String baseUrl = Config.BASE_URL;
        task.execute("https://www.alerts.example/static/reading/all.obb");
        // Notification id 100 is shared with onProgressUpdate, which replaces this notification in
        // place.
        startForeground(100, buildNotification(0));
        return START_NOT_STICKY;
    }

    /**
     * Progress 0 shows an indeterminate bar and the loading text; any other value shows a
     * determinate bar and text such as "42%". FLAG_CANCEL_CURRENT renews the cancel intent on each
     * rebuild.
     */
    public Notification buildNotification(int progress) {
        Intent stopIntent = new Intent(this, DownloadObb.class).setAction("STOP");
        PendingIntent stopPendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopPendingIntent = PendingIntent.getForegroundService(this, 2, stopIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        } else stopPendingIntent = PendingIntent.getService(this, 2, stopIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        return new NotificationCompat.Builder(this, "SSE_NOTIFICATION_CHANNEL")
                .setOngoing(true)
                .setProgress(100, progress, progress == 0)
                .setLights(Color.RED, 1000, 1000)
                .setSmallIcon(R.drawable.reading_icon)
                .setColor(Color.parseColor("#ff4032"))
                .setContentTitle(getString(R.string.readTitle))
                .setContentText(progress == 0 ? getString(R.string.loading) : (progress + "%"))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .addAction(R.drawable.reading_icon,
                        getString(android.R.string.cancel), stopPendingIntent)
                .setChannelId("SSE_NOTIFICATION_CHANNEL")
                .setShowWhen(false)
                .build();
    }

    public static class ResultListener {
        public void onResult(boolean successful) {
            throw null;
        }
    }

    /**
     * Writes over any existing data file, so a partial file from an earlier run is replaced.
     */
    public class DownloadTask extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(String... strings) {
            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL(strings[0]);
                URLConnection connection = url.openConnection();
                connection.setRequestProperty("User-Agent", System.getProperty("http.agent"));
                connection.setRequestProperty("Referer", "https://www.alerts.example/");
                connection.setRequestProperty("tzofar", Auth.getToken(DownloadObb.this));
                connection.connect();
                int fileLength = connection.getContentLength();
                input = connection.getInputStream();
                output = new FileOutputStream(getExternalFilesDir("Reading").getAbsolutePath() + "/data.obb");
                byte[] data = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) > 0) {
                    total += count;
                    long now = System.currentTimeMillis();
                    if (now > (lastProgressTime + 1500)) {
                        // Computed in long before the int cast, so total*100 can't overflow; e.g.
                        // 30 MiB received of 60 MiB gives 50.
                        publishProgress((int) (total * 100 / fileLength));
                        lastProgressTime = now;
                    }
                    output.write(data, 0, count);
                    // Checked after the write, so the chunk just read is saved before stopping.
                    if (cancelled) break;
                }
                output.flush();
                output.close();
                input.close();
            } catch (Exception ignored) {
                // Any network or I/O error reports failure, and onPostExecute then deletes the
                // file.
                return false;
            } finally {
                // Also closed when the transfer fails midway, so no stream is left open.
                try {
                    if (output != null) output.close();
                } catch (Exception ignored) {
                }
                try {
                    if (input != null) input.close();
                } catch (Exception ignored) {
                }
            }
            // Success needs both a full-size file and no cancel; a short transfer that ends
            // without error still fails the size check.
            return isObbDownloaded(DownloadObb.this) && !cancelled;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.notify(100, buildNotification(progress[0]));
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread; the listener hears the result before a failed or cancelled
            // download's partial file is removed.
            listener.onResult(result);
            if (!result) try {
                File dataFile = new File(getExternalFilesDir("Reading").getAbsolutePath() + "/data.obb");
                if (dataFile.exists()) dataFile.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
            onDestroy();
        }
    }
}
