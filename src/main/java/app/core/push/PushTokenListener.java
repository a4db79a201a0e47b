/*
 * Handles a finished push token fetch and sends the token to the server only when it changed and
 * the client is already registered. A valid token has at least 50 characters; one equal to the
 * token in ClientIdStore needs no update, and without a stored client id nothing is sent. Any
 * exception, such as a null token, is caught and logged.
 */
package app.core.push;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.client.ClientIdStore;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class PushTokenListener implements OnCompleteListener<String> {
    public final Context context;
    public PushTokenListener(Context context) {
        this.context = context;
    }
    @Override
    public void onComplete(final Task<String> task) {
        try {
            if (!task.isSuccessful()) {
                Log.w("FCM", "Fetching FCM registration token failed", task.getException());
                return;
            }
            final String token = task.getResult();
            if (!token.isEmpty() && token.length() >= 50) {
                final String oldToken = ClientIdStore.getToken(context);
                if (token.equals(oldToken)) {
                    Log.d("FCM TOKEN", "Token is up-to-date!");
                    Log.d("FCM TOKEN", token);
                    return;
                }
                final String userId = ClientIdStore.getClientId(context);
                if (userId == null) return;
                // AsyncTask.execute must run on the main thread, hence the post to the main
                // looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        new SendTokenTask(context, token, userId).execute();
                    }
                });
            }
        } catch (Exception e) {
            Log.d("FCM TOKEN", e.getMessage());
        }
    }
}
