/*
 * Opens the Flash settings activity when its preference is clicked, using the General settings
 * activity as the launching context.
 */
package app.settings.listeners;

import android.content.Intent;
import android.preference.Preference;

import com.tordelix.tzevaadom.Settings.Flash;
import com.tordelix.tzevaadom.Settings.General;

public class FlashOpenClickListener implements Preference.OnPreferenceClickListener {
    public final General general;

    public FlashOpenClickListener(General general) {
        this.general = general;
    }

    @Override // android.preference.Preference.OnPreferenceClickListener
    public boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent();
        intent.setClass(this.general, Flash.class);
        this.general.startActivity(intent);
        // Returning true marks the click as handled, so any intent set on the preference is not
        // launched as well.
        return true;
    }
}
