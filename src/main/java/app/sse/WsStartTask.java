/*
 * Starts a worker's websocket connection and resolves the worker's future shortly afterwards while
 * the socket stays open. It may first promote the worker to the foreground with a low-priority
 * notification whose tap and button open the main screen with a HIDE action. It then builds an
 * SseSocketClient on the worker's webSocket field, sets timeouts, headers and automatic
 * reconnection, and connects. Two timers follow: one stops the worker once another worker has
 * taken over, and the other reports success after five seconds.
 */
package app.sse;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.core.app.NotificationCompat;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;

import app.cities.AlertPrefs;
import app.config.UrlConfig;

import com.tordelix.tzevaadom.Main;
import com.tordelix.tzevaadom.Notifications;
import com.tordelix.tzevaadom.R;
import com.tordelix.tzevaadom.SSE.Monitor;
import com.tordelix.tzevaadom.SSE.SSEService;
import com.tordelix.tzevaadom.SSE.wsWorker;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Random;
import java.util.Timer;

public final class WsStartTask implements CallbackToFutureAdapter.Resolver<ListenableWorker.Result> {
    public final wsWorker worker;

    @Override
    public final Object attachCompleter(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
        wsWorker worker = this.worker;
        SSEService.SseUtils.applyLocale(worker.context);
        boolean isForeground = true;
        // isForeground ends false when monitoring is off or paused.
        if (!Monitor.isMonitoring(worker.context) || Monitor.isPaused(worker.context)) {
            isForeground = false;
        }
        // The foreground notification is built only in that case and only with notification
        // permission; otherwise setForegroundAsync is never called.
        if (!isForeground && Notifications.hasNotificationPermission(worker.context)) {
            // Android 12 (API 31) and later require PendingIntents to declare mutability, so the
            // mutable flag is used there and cancel-current below it.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_CANCEL_CURRENT;
            // Request code 1; NEW_TASK with CLEAR_TASK starts Main in a fresh task, replacing any
            // existing one.
            PendingIntent hidePendingIntent = PendingIntent.getActivity(worker.context, 1,
                    new Intent(worker.context, Main.class)
                            .setAction("HIDE")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK), flags);
            Context context = worker.context;
            int sdkVersion = Build.VERSION.SDK_INT;
            // Notification channels exist only from API 26, and creating an existing channel ID
            // again does not duplicate it.
            if (sdkVersion >= Build.VERSION_CODES.O) {
                CharSequence name = context.getString(R.string.SSENotificationContent);
                String description = context.getString(R.string.SSENotificationContent);
                // Low importance: no sound or heads-up, matching the disabled vibration and
                // sound below.
                NotificationChannel channel = new NotificationChannel("SSE_NOTIFICATION_CHANNEL", name, NotificationManager.IMPORTANCE_LOW);
                channel.setDescription(description);
                channel.enableVibration(false);
                channel.setSound(null, null);
                channel.setShowBadge(false);
                channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(channel);
            }
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(worker.context, "SSE_NOTIFICATION_CHANNEL");
            notificationBuilder.setContentTitle(worker.context.getString(R.string.appName));
            notificationBuilder.setContentText(worker.context.getString(R.string.SSENotificationContent));
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
            notificationBuilder.setSmallIcon(R.drawable.ic_notify);
            notificationBuilder.setContentIntent(hidePendingIntent);
            notificationBuilder.setGroup("SSE_NOTIFICATION_CHANNEL");
            notificationBuilder.setShowWhen(false);
            notificationBuilder.setAutoCancel(true);
            // Both the tap and this button fire the same HIDE intent.
            if (sdkVersion >= Build.VERSION_CODES.M) {
                notificationBuilder.addAction(R.drawable.ic_notify, worker.context.getString(R.string.hideNotificationButton), hidePendingIntent);
            }
            // Notification id 400 identifies the foreground notification; the returned future is
            // not awaited.
            worker.setForegroundAsync(new ForegroundInfo(400, notificationBuilder.build()));
        }
        long nowSeconds = System.currentTimeMillis() / 1000L;
        try {
            // If the configured URL is not a valid URI, no client is created, yet the timers below
            // still start and the future still succeeds.
            worker.webSocket = new SseSocketClient(worker, new URI(UrlConfig.websocketUrl));
            worker.webSocket.setConnectTimeout(60000);
            worker.webSocket.setReadTimeout(420000);
            worker.webSocket.addHeader("User-Agent", System.getProperty("http.agent"));
            worker.webSocket.addHeader("Referer", "https://www.alerts-app.example");
            worker.webSocket.addHeader("Origin", "https://www.alerts-app.example");
            worker.webSocket.addHeader("tzofar", AlertPrefs.getAppVersion(worker.context));
            // nextInt(21) yields 0 to 20, so the reconnect value runs from 10,000 to 30,000 and is
            // drawn anew on each start.
            worker.webSocket.enableAutomaticReconnection((new Random().nextInt(21) + 10) * 1000);
            worker.webSocket.connect();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        // First runs after 15 s, then every 15 s on its own timer thread, until the task cancels
        // itself.
        new Timer().schedule(new WorkerIdCheckTask(worker), 15000, 15000);
        // Reports success after 5 s while the socket keeps running; the returned string is only
        // the debug label that CallbackToFutureAdapter attaches to the future.
        new Timer().schedule(new CompleteTask(worker, completer), 5000);
        return "createWebSocketClient";
    }

    public WsStartTask(wsWorker worker) {
        this.worker = worker;
    }
}
