/*
 * Callback for the OBB download worker that, once a result arrives, stores checkObbFile as true in
 * the given preferences, whether the download succeeded or not.
 */
package app.core;

import android.content.SharedPreferences;

import com.tordelix.tzevaadom.Main;
import com.tordelix.tzevaadom.Services.DownloadObbWorker;

public class ObbCheckListener extends DownloadObbWorker.ObbDownloadCallback {

    public final SharedPreferences preferences;
    public ObbCheckListener(Main main, SharedPreferences prefs) {
        preferences = prefs;

    }
    @Override
    public void onDownloadResult(boolean isObbSuccessful) {
        preferences.edit().putBoolean("checkObbFile", true).apply();
    }
}
