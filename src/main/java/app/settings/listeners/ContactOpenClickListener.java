/*
 * Launches the Contact activity when a General settings preference is clicked, building an
 * explicit intent with General as the context.
 */
package app.settings.listeners;

import android.content.Intent;
import android.preference.Preference;

import com.tordelix.tzevaadom.Settings.Contact;
import com.tordelix.tzevaadom.Settings.General;

public class ContactOpenClickListener implements Preference.OnPreferenceClickListener {
    public final General general;

    public ContactOpenClickListener(General general) {
        this.general = general;
    }

    @Override // android.preference.Preference.OnPreferenceClickListener
    public boolean onPreferenceClick(Preference preference) {
        General general = this.general;
        general.startActivity(new Intent(general, Contact.class));
        // True tells the preference the click was handled, so no attached intent also fires.
        return true;
    }
}
