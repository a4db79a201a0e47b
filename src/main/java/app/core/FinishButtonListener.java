package app.core;

import android.content.Intent;
import android.view.View;

import com.tordelix.tzevaadom.Main;
import com.tordelix.tzevaadom.SSE.SSEService;
import com.tordelix.tzevaadom.Tutorial;

/**
 * Last-page button of the tutorial: marks it done and starts Main afresh, so that Main takes the
 * signup and registered path this time.
 */
public class FinishButtonListener implements View.OnClickListener {
    public final Tutorial tutorial;
    public FinishButtonListener(Tutorial tutorial) {
        this.tutorial = tutorial;
    }
    @Override
    public void onClick(View v) {
        SSEService.SseUtils.getPreferences(tutorial).edit().putBoolean("tutorial", true).apply();
        // The Main below the tutorial was created on the first-run path; clearing the task
        // replaces it.
        Intent intent = new Intent(tutorial, Main.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        tutorial.startActivity(intent);
        tutorial.finish();
    }
}
