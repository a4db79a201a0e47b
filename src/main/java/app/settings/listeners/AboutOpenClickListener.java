/*
 * Opens the About activity when its preference is clicked, using the General settings activity as
 * the launching context.
 */
package app.settings.listeners;

import android.content.Intent;
import android.preference.Preference;

import com.tordelix.tzevaadom.Settings.About;
import com.tordelix.tzevaadom.Settings.General;

public class AboutOpenClickListener implements Preference.OnPreferenceClickListener {
    public final General general;

    public AboutOpenClickListener(General general) {
        this.general = general;
    }

    @Override // android.preference.Preference.OnPreferenceClickListener
    public boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent();
        intent.setClass(this.general, About.class);
        this.general.startActivity(intent);
        // Returning true marks the click as handled, so any intent set on the preference is not
        // launched as well.
        return true;
    }
}
