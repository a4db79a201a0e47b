package app.core;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import com.tordelix.tzevaadom.Main;
import com.tordelix.tzevaadom.SSE.Monitor;
import com.tordelix.tzevaadom.SSE.SSEService;
import com.tordelix.tzevaadom.Tutorial;

import java.util.ArrayList;
import java.util.List;

/**
 * Last-page button of the tutorial when the battery or autostart slides were shown: marks the
 * tutorial done, starts Main afresh like FinishButtonListener, and opens the system screens for
 * those permissions on top of it.
 */
public class PermissionButtonListener implements View.OnClickListener {
    public final Tutorial tutorial;
    public PermissionButtonListener(Tutorial tutorial) {
        this.tutorial = tutorial;
    }
    @Override
    public void onClick(View v) {
        SSEService.SseUtils.getPreferences(tutorial).edit().putBoolean("tutorial", true).apply();
        List<Intent> intents = new ArrayList<>();
        Intent main = new Intent(tutorial, Main.class);
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intents.add(main);
        if (!Monitor.isBatteryOptimizationIgnored(tutorial)) {
            Intent battery = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            battery.setData(Uri.parse("package:" + tutorial.getPackageName()));
            intents.add(battery);
        }
        Intent autoStart = Monitor.getAutoStartIntent(tutorial);
        if (autoStart != null) {
            intents.add(autoStart);
        }
        // Started as one stack: the permission screens on top, Main under them when they close.
        tutorial.startActivities(intents.toArray(new Intent[0]));
        tutorial.finish();
    }
}
