package app.core;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.tordelix.tzevaadom.Main;

/**
 * Dialog button handler that opens the system screen granting this app exact alarms.
 */
public class ExactAlarmPermissionListener implements DialogInterface.OnClickListener {
    public final Main activity;
    public ExactAlarmPermissionListener(Main activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
        } catch (Exception e) {
            // fall back to the app's details screen when the exact-alarm screen cannot be opened
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
        }
    }
}
