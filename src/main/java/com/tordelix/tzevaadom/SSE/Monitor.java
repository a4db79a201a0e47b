package com.tordelix.tzevaadom.SSE;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import app.core.net.AlertsApi;

import com.tordelix.tzevaadom.Notifications;

import java.util.concurrent.TimeUnit;

/**
 * Starts and keeps up the alert monitoring: asks the server whether the socket may open, then
 * runs SSEService, which holds the websocket. wsWorker is scheduled every 15 minutes as a second
 * socket. A broadcast to this receiver restarts the monitoring.
 */
public class Monitor extends BroadcastReceiver {

    /** OEM screens where the user lets an app start by itself. */
    private static final ComponentName[] AUTO_START_SCREENS = {
            new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"),
            new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
            new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
            new ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
            new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"),
            new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
            new ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity"),
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        restartMonitoring(context);
    }

    public static void startMonitoring(Context context) {
        startMonitoring(context, null);
    }

    /**
     * With requestBattery, first asks the user to let the app run unrestricted in the background.
     * The callback, if any, gets the server's answer after the service has been started or
     * stopped.
     */
    public static void startMonitoring(Activity activity, boolean requestBattery, AlertsApi.SocketCallback callback) {
        if (requestBattery && !isBatteryOptimizationIgnored(activity)) {
            try {
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                        .setData(Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(intent);
            } catch (Exception e) {
                Log.e("Monitor", e.toString());
            }
        }
        startMonitoring(activity, callback);
    }

    /**
     * The socket status request is an AsyncTask, so it is started on the main thread.
     */
    private static void startMonitoring(Context context, final AlertsApi.SocketCallback callback) {
        final Context appContext = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                new AlertsApi.SocketStatusTask(appContext, new AlertsApi.SocketCallback() {
                    @Override
                    public void onResult(boolean isOnline, String wsURL) {
                        if (isOnline) {
                            startService(appContext);
                        } else {
                            // The server keeps this client's socket closed.
                            appContext.stopService(new Intent(appContext, SSEService.class));
                        }
                        if (callback != null) callback.onResult(isOnline, wsURL);
                    }
                }).execute();
            }
        });
    }

    /**
     * Without notification permission the service can't go to the foreground, so it is started as
     * a plain service then.
     */
    private static void startService(Context context) {
        Intent intent = new Intent(context, SSEService.class);
        try {
            if (Notifications.hasNotificationPermission(context)) {
                ContextCompat.startForegroundService(context, intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
            Log.e("Monitor", e.toString());
        }
    }

    /** Schedules wsWorker every 15 minutes, keeping the schedule already there. */
    public static void scheduleMonitoring(Context context) {
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(wsWorker.class, 15, TimeUnit.MINUTES).build();
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("wsWorker", ExistingPeriodicWorkPolicy.KEEP, request);
    }

    /** Stops the service, then starts the monitoring again, with a fresh socket. */
    public static void restartMonitoring(Context context) {
        context.stopService(new Intent(context, SSEService.class));
        startMonitoring(context);
    }

    /** Starts the monitoring again if its service is no longer running. */
    public static void periodicCheck(Context context) {
        if (!isServiceRunning(context, SSEService.class)) {
            startMonitoring(context);
        }
    }

    public static boolean isMonitoring(Context context) {
        return isServiceRunning(context, SSEService.class);
    }

    /** The server has kept this client's socket closed (it answered 403). */
    public static boolean isPaused(Context context) {
        return SSEService.SseUtils.getPreferences(context).getInt("clientState", 0) == 1;
    }

    public static boolean isBatteryOptimizationIgnored(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /** The device maker's auto-start settings screen, or null when the device has none. */
    public static Intent getAutoStartIntent(Context context) {
        PackageManager packageManager = context.getPackageManager();
        for (ComponentName screen : AUTO_START_SCREENS) {
            Intent intent = new Intent().setComponent(screen);
            if (packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                return intent;
            }
        }
        return null;
    }

    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
