/*
 * Dialog button handler that opens the system settings page for this app's
 * SSE_NOTIFICATION_CHANNEL notification channel, found by package name and channel id. If starting
 * that screen throws any exception, it opens the app's details page in system settings instead,
 * addressed by a package: URI.
 */
package app.core;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.tordelix.tzevaadom.Main;

public class OpenNotificationSettingsListener implements DialogInterface.OnClickListener {
    public final Main activity;
    public OpenNotificationSettingsListener(Main activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            // The activity's own package name goes into both the extra and the fallback URI, so
            // both screens point at this app.
            Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())
                    .putExtra(Settings.EXTRA_CHANNEL_ID, "SSE_NOTIFICATION_CHANNEL");
            activity.startActivity(intent);
        } catch (Exception e) {
            // fall back to the app's details screen when channel settings cannot be opened
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
        }
    }
}
