/*
 * A WorkManager ListenableWorker whose work is handed to VibrateResolver through
 * CallbackToFutureAdapter, which supplies the completer for the Result future. For foreground
 * execution it returns a ForegroundInfo built from a minimum-priority notification on the SSE
 * channel. onStopped only logs.
 */
package com.tordelix.tzevaadom.Vibrate;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.core.app.NotificationCompat;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;

import com.google.common.util.concurrent.ListenableFuture;

import app.vibrate.work.VibrateResolver;

import com.tordelix.tzevaadom.Notifications;
import com.tordelix.tzevaadom.R;

public class VibrateWorker extends ListenableWorker {
    public final Context context;

    public VibrateWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        this.context = context;
    }

    @SuppressLint("RestrictedApi")
    @NonNull
    @Override
    public ListenableFuture<ForegroundInfo> getForegroundInfoAsync() {
        // Set in both branches before returning, so WorkManager gets an already completed future.
        SettableFuture<ForegroundInfo> future = SettableFuture.create();

        // Called before the notification is built, which is then posted on the channel id declared
        // below.
        Notifications.createSseChannel(context);

        final String NOTIFICATION_CHANNEL = "SSE_NOTIFICATION_CHANNEL";


        String title = " ";

        NotificationCompat.Builder noti = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(title)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setShowWhen(false)
                .setAutoCancel(false);

        Notification notification = noti.build();

        // Android 14 and later require a foreground service type, so the short-service type is
        // passed there. Older versions use the two-argument constructor with the same id and
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            future.set(new ForegroundInfo(200, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE));
        } else {
            future.set(new ForegroundInfo(200, notification));
        }
        return future;
    }


    @Override
    public void onStopped() {
        System.out.println("Vibrate Worker stopped");
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        return CallbackToFutureAdapter.getFuture(new VibrateResolver(this));
    }
}
