/*
 * Builds the contact form as JSON and sends it when the send button is pressed. Fields are added
 * in a fixed order, and each failed check returns with nothing sent and no message shown. A
 * Contact.ReportTask starts only when every check passes.
 */
package app.settings.listeners;

import android.util.Patterns;
import android.view.View;

import app.client.ClientIdStore;

import com.tordelix.tzevaadom.R;
import com.tordelix.tzevaadom.Settings.Contact;

import org.json.JSONObject;

public class ContactSendClickListener implements View.OnClickListener {
    public final Contact contact;

    public ContactSendClickListener(Contact contact) {
        this.contact = contact;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        JSONObject reportBody = new JSONObject();
        try {
            String userId = ClientIdStore.getClientId(this.contact);
            // Falls back to the token when no client id is stored.
            if (userId == null) {
                userId = ClientIdStore.getToken(this.contact);
            }
            reportBody.put("userId", userId);
            reportBody.put("platform", "ANDROID");
            reportBody.put("settings", this.contact.buildDiagnostics());
            // An empty email, or one that does not match the platform email pattern, stops the
            // send here.
            if (this.contact.emailInput.getText().length() == 0 || !Patterns.EMAIL_ADDRESS.matcher(this.contact.emailInput.getText()).matches()) {
                return;
            }
            reportBody.put("email", this.contact.emailInput.getText());
            if (this.contact.nameInput.getText().length() == 0) {
                return;
            }
            reportBody.put("name", this.contact.nameInput.getText());
            // The message must hold 1 to 1000 characters; with 1001 characters nothing is sent.
            if (this.contact.messageInput.getText().length() != 0 && this.contact.messageInput.getText().length() <= 1000) {
                reportBody.put("message", this.contact.messageInput.getText());
                this.contact.sendButton.setText(this.contact.getText(R.string.loading));
                // Disabling the button keeps repeated taps from starting a second report while
                // this one runs.
                this.contact.sendButton.setEnabled(false);
                this.contact.new ReportTask(reportBody).execute(new String[0]);
            }
        } catch (Exception unused) {
        }
    }
}
