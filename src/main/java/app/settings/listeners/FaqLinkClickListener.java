package app.settings.listeners;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

import app.config.UrlConfig;
import com.tordelix.tzevaadom.SSE.SSEService.SseUtils;
import com.tordelix.tzevaadom.Settings.General;

/**
 * Opens the FAQ section of the systems page, localised to the app language.
 */
public class FaqLinkClickListener implements Preference.OnPreferenceClickListener {
    public final General general;

    public FaqLinkClickListener(General general) {
        this.general = general;
    }

    @Override // android.preference.Preference.OnPreferenceClickListener
    public boolean onPreferenceClick(Preference preference) {
        // Same substitution as the website link: "iw" becomes an empty segment and the double slash
        // (not the scheme's) is collapsed.
        String url = UrlConfig.faqUrl.replace("{lang}", SseUtils.getLanguageCode(this.general).replace("iw", "")).replaceAll("(?<!:)//", "/");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        this.general.startActivity(intent);
        return true;
    }
}
