/*
 * Plays a vibration pattern for each start request from a short-lived foreground service that
 * stops itself five seconds after the last request. onCreate posts a minimal foreground
 * notification on the channel that SSEService creates, then starts the shared stop timer. Each
 * onStartCommand restarts that timer, takes the pattern from the intent or falls back to the
 * default, and vibrates once.
 */
package com.tordelix.tzevaadom.Vibrate;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import app.alert.settings.vibration.VibrationPatterns;

import com.tordelix.tzevaadom.R;
import com.tordelix.tzevaadom.SSE.SSEService;

public class VibrateForegroundService extends Service {
    public static Handler stopHandler = new Handler();
    // Shuts the service down once no new vibration request arrived for a while.
    public Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            onDestroy();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        SSEService.createNotificationChannel(this);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "SSE_NOTIFICATION_CHANNEL");
        builder.mNotification.icon = 2131230860;
        builder.setContentTitle(getString(R.string.appName));
        builder.mPriority = NotificationCompat.PRIORITY_MIN;
        builder.mChannelId = "SSE_NOTIFICATION_CHANNEL";
        builder.h_2 = false;
        builder.setAutoCancel(false);
        // The service is made foreground in onCreate, before any start command runs, and it keeps
        // notification id 200.
        startForeground(200, builder.build());

        // The timer is armed here even if no command ever arrives, so a service that is only
        // created still stops after five seconds.
        stopHandler.postDelayed(stopRunnable, 5000);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The static handler must not keep this service or rerun its teardown once it is gone.
        stopHandler.removeCallbacks(stopRunnable);
        stopForeground(true);
        stopSelf();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancelling before reposting restarts the window instead of stacking timers: commands at
        // 0 s and 3 s stop the service at 8 s.
        stopHandler.removeCallbacks(stopRunnable);
        stopHandler.postDelayed(stopRunnable, 5000);

        // A sticky restart delivers a null intent.
        long[] pattern = intent != null ? intent.getLongArrayExtra("PATTERN") : null;
        if (pattern == null) {
            pattern = VibrationPatterns.DEFAULT_PATTERN;
        }
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Repeat index -1 plays the waveform once without looping, on either API path.
            vibrator.vibrate(pattern, -1);
        } else {
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
        }
        // START_STICKY is why a restart can arrive with a null intent.
        return START_STICKY;
    }
}
