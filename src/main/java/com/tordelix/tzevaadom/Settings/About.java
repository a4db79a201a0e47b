/*
 * Builds the About screen in code, with no layout resource. A single centred, padded text view
 * shows the app name with the version from AlertPrefs on the next line, and the action bar's up
 * arrow leads back.
 */
package com.tordelix.tzevaadom.Settings;

import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.cities.AlertPrefs;

import com.tordelix.tzevaadom.R;
import com.tordelix.tzevaadom.SSE.SSEService.SseUtils;

/**
 * Shows the app's name and version. Opened from General settings.
 */
public class About extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SseUtils.applyRtlLayout(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.aboutTitle));

        TextView text = new TextView(this);
        // 24 dp turned into pixels by the screen density, so density 2.0 gives 48 px; the cast
        // drops any fraction.
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setGravity(Gravity.CENTER_HORIZONTAL);
        text.setText(getString(R.string.appName) + "\n" + getString(R.string.aboutVersion, AlertPrefs.getAppVersion(this)));
        setContentView(text);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow arrives as android.R.id.home and is handled as Back; super still runs and
        // its result is returned.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }
}
