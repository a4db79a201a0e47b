/*
 * Opens the Secondary settings activity when its preference is clicked, using the General settings
 * activity as the launching context.
 */
package app.settings.listeners;

import android.content.Intent;
import android.preference.Preference;

import com.tordelix.tzevaadom.Settings.General;
import com.tordelix.tzevaadom.Settings.Secondary;

public class SecondaryOpenClickListener implements Preference.OnPreferenceClickListener {
    public final General general;

    public SecondaryOpenClickListener(General general) {
        this.general = general;
    }

    @Override // android.preference.Preference.OnPreferenceClickListener
    public boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent();
        intent.setClass(this.general, Secondary.class);
        this.general.startActivity(intent);
        // Returning true marks the click as handled, so any intent set on the preference is not
        // launched as well.
        return true;
    }
}
