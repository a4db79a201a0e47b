/*
 * Opens the localized systems web page in an external viewer when its preference is clicked.
 */
package app.settings.listeners;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

import app.config.UrlConfig;
import com.tordelix.tzevaadom.SSE.SSEService.SseUtils;
import com.tordelix.tzevaadom.Settings.General;

public class WebsiteLinkClickListener implements Preference.OnPreferenceClickListener {
    public final General general;

    public WebsiteLinkClickListener(General general) {
        this.general = general;
    }

    @Override // android.preference.Preference.OnPreferenceClickListener
    public boolean onPreferenceClick(Preference preference) {
        // "iw" becomes an empty segment, and the resulting "//" (not the scheme's) is collapsed.
        // For example, "en" gives ".../en/systems/...".
        String url = UrlConfig.systemsUrl.replace("{lang}", SseUtils.getLanguageCode(this.general).replace("iw", "")).replaceAll("(?<!:)//", "/");
        // ACTION_VIEW lets the system choose a handler for the URI; startActivity throws
        // ActivityNotFoundException if nothing can open it.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        this.general.startActivity(intent);
        // True marks the click as handled, so the preference does not run any attached intent.
        return true;
    }
}
