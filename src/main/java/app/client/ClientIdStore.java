package app.client;

import android.content.Context;

import com.tordelix.tzevaadom.SSE.SSEService;

/**
 * The user id the server gave at sign-up, and the push token it was given with. Both are kept in
 * the default preferences; null until sign-up has succeeded.
 */
public class ClientIdStore {
    private static final String CLIENT_ID_KEY = "clientID";
    private static final String TOKEN_KEY = "pushToken";

    public static String getClientId(Context context) {
        return SSEService.SseUtils.getPreferences(context).getString(CLIENT_ID_KEY, null);
    }

    public static String getToken(Context context) {
        return SSEService.SseUtils.getPreferences(context).getString(TOKEN_KEY, null);
    }

    public static void store(Context context, String token, String clientId) {
        SSEService.SseUtils.getPreferences(context).edit()
                .putString(TOKEN_KEY, token)
                .putString(CLIENT_ID_KEY, clientId)
                .apply();
    }
}
