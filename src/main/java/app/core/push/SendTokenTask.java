/*
 * Sends a changed push token for a known client id to UrlConfig.updateUrl in the background, as id
 * plus an update object holding the token. Any failure yields an empty response. The new token is
 * stored and the TzofarAlerts topic subscribed only when the reply parses with ok true; otherwise
 * the old token stays stored, so PushTokenListener sees a mismatch and sends again on a later
 * check.
 */
package app.core.push;

import android.content.Context;
import android.os.AsyncTask;

import app.config.UrlConfig;
import app.core.net.AlertsApi;
import app.client.ClientIdStore;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

public class SendTokenTask extends AsyncTask<Void, Void, String> {
    public Context context;
    public String token;
    public String userId;
    
    public SendTokenTask(Context context, String token, String userId) {
        this.token = token;
        this.userId = userId;
        this.context = context;
    }
    
    @Override
    public String doInBackground(Void... params) {
        String response = "";
        try {
            JSONObject body = new JSONObject()
                    .put("id", userId)
                    .put("update", new JSONObject()
                            .put("token", token)
                    );
            response = AlertsApi.httpPost(context, UrlConfig.updateUrl, body.toString());
        } catch (Exception ignored) {}
        return response;
    }
    
    @Override
    public void onPostExecute(String result) {
        if (!result.equals("")) {
            try {
                JSONObject json = new JSONObject(result);
                // A reply that is not JSON or lacks ok throws, and the exception is ignored.
                if (json.getBoolean("ok")) {
                    ClientIdStore.store(context, token, userId);
                    FirebaseMessaging.getInstance().subscribeToTopic("TzofarAlerts");
                }
            } catch (Exception ignored) {}
        }
    }
}
