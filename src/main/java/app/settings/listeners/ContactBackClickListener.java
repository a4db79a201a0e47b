/*
 * Dialog button handler that, whatever button was pressed, leaves the Contact screen by calling
 * onBackPressed on the activity that the report task holds.
 */
package app.settings.listeners;

import android.content.DialogInterface;

import com.tordelix.tzevaadom.Settings.Contact;

public class ContactBackClickListener implements DialogInterface.OnClickListener {
    public final Contact.ReportTask reportTask;

    public ContactBackClickListener(Contact.ReportTask reportTask) {
        this.reportTask = reportTask;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialog, int which) {
        this.reportTask.contact.onBackPressed();
    }
}
