package app.core;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.tordelix.tzevaadom.Main;

/**
 * Dialog button handler shown after a successful sign-up: opens Main afresh, so that now, with the
 * user id and token stored, it goes on to push and monitoring.
 */
public class RestartMainListener implements DialogInterface.OnClickListener {
    public final Activity activity;

    public RestartMainListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(activity, Main.class);
        activity.finish();
        activity.startActivity(intent);
    }
}
