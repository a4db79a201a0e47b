/*
 * When the language preference changes, it sends a broadcast to Monitor and shows a dialog that
 * cannot be cancelled. The dialog's OK button restarts the app into Main. Returning true lets the
 * preference store the new language.
 */
package app.settings.listeners;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;

import com.tordelix.tzevaadom.Main;
import com.tordelix.tzevaadom.R;
import com.tordelix.tzevaadom.SSE.Monitor;
import com.tordelix.tzevaadom.Settings.General;

public class LanguageChangeListener implements Preference.OnPreferenceChangeListener {
    public final General general;

    public LanguageChangeListener(General general) {
        this.general = general;
    }

    @Override // android.preference.Preference.OnPreferenceChangeListener
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        General general = this.general;
        // The broadcast goes out first, before the dialog is shown.
        general.sendBroadcast(new Intent(general, Monitor.class));
        new AlertDialog.Builder(this.general).setMessage(R.string.langSelectionSuccess).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public void onClick(DialogInterface dialogInterface, int which) {
                // Restart the app so the new language takes effect
                Intent intent = new Intent(LanguageChangeListener.this.general, Main.class);
                // NEW_TASK together with CLEAR_TASK drops the existing activity stack, so Main
                // starts as the root of a fresh task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                LanguageChangeListener.this.general.startActivity(intent);
                // Ending the process right after the start means the restarted app rebuilds all of
                // its state under the new language.
                Runtime.getRuntime().exit(0);
            }
        }).setCancelable(false).create().show();
        return true;
    }
}
