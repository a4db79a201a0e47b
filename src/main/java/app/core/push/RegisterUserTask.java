/*
 * Registers this device for push alerts. signUp fetches the push token and starts the task;
 * doInBackground posts the token to UrlConfig.registerUrl and reads the id the server returns, an
 * empty string meaning failure. onPostExecute, on the main thread, closes Main.signupDialog and
 * either shows the failure message or stores token and id, shows the success dialog with
 * RestartMainListener and subscribes to the TzofarAlerts topic.
 */
package app.core.push;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import app.config.UrlConfig;
import app.core.RestartMainListener;
import app.core.net.AlertsApi;
import app.client.ClientIdStore;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.tordelix.tzevaadom.Main;
import com.tordelix.tzevaadom.R;
import com.tordelix.tzevaadom.SSE.SSEService;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterUserTask extends AsyncTask<Void, Void, String> {
    public String token;
    public Activity activity;
    
    public RegisterUserTask(String token, Activity activity) {
        this.token = token;
        this.activity = activity;
    }
    
    /**
     * Signs the user up: gets the push token, then registers it with the server. The sign-up
     * dialog can't be cancelled, so when there is no token it is closed and the error shown.
     */
    public static void signUp(final Activity activity) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (task.isSuccessful() && task.getResult() != null) {
                    new RegisterUserTask(task.getResult(), activity).execute();
                    return;
                }
                try {
                    Main.signupDialog.dismiss();
                } catch (Exception ignored) {}
                SSEService.SseUtils.showAlertDialog(activity.getString(R.string.error),
                        activity.getString(R.string.pushRegistrationFailed),
                        activity, null);
            }
        });
    }

    @Override
    public String doInBackground(Void... params) {
        // Stays empty on any IOException or JSONException, including a reply without an id field.
        String userId = "";
        try {
            JSONObject body = new JSONObject()
                    .put("token", token);
            String response = AlertsApi.httpPost(activity,
                    UrlConfig.registerUrl, body.toString());
            JSONObject json = new JSONObject(response);
            userId = json.getString("id");
        } catch (IOException | JSONException ignored) {
        }
        return userId;
    }
    
    @Override
    public void onPostExecute(String userId) {
        super.onPostExecute(userId);
        Log.d("userID",userId);
        SSEService.SseUtils.applyLocale(activity);
        try {
            Main.signupDialog.dismiss();
        } catch (Exception ignored) {}
        // An empty id means the request or parsing failed; nothing is stored in ClientIdStore
        // then.
        if (userId.equals("")) {
            SSEService.SseUtils.showAlertDialog(activity.getString(R.string.error),
                    activity.getString(R.string.pushRegistrationFailed),
                    activity,null);
        } else {
            // The stored token and id let PushTokenListener later spot a changed token and send it
            // via SendTokenTask.
            ClientIdStore.store(activity, token, userId);
            try {
                Main.signupDialog.dismiss();
            } catch (Exception ignored) {}
            SSEService.SseUtils.showAlertDialog(null, activity.
                            getString(R.string.pushRegistrationSuccess),
                    activity, new RestartMainListener(activity));
            // The topic subscription happens only after a successful registration.
            FirebaseMessaging.getInstance().
                    subscribeToTopic("TzofarAlerts");
        }
    }
}
