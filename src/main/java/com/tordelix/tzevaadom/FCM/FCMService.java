/*
 * Receives Firebase push messages, turns each message's data map into a JSON object and routes it
 * by the key it carries: system message, keep-alive, activity report, city or polygon data
 * version, or otherwise a new alert. After any message that routes without an exception, it runs
 * the monitor's periodic check, at most once every ten minutes per process. The shared static
 * lastMonitorTime sets that spacing. Any exception is logged and swallowed.
 */
package com.tordelix.tzevaadom.FCM;

import android.util.Log;

import app.core.net.AlertsApi;

import app.cities.CityData;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.tordelix.tzevaadom.Notifications;
import com.tordelix.tzevaadom.SSE.Monitor;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FCMService extends FirebaseMessagingService {
    /**
     * Epoch seconds of the last periodic check. It starts at 0, so the first message in a process
     * always triggers a check.
     */
    public static int lastMonitorTime;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        try {
            Map<String, String> data = remoteMessage.getData();
            JSONObject json = new JSONObject(data);
            if (json.has("systemMessage")) {
                Notifications.showSystemMessage(this, json);
            } else if (json.has("keep-alive") || json.has("KEEP-ALIVE")) {
                Log.d("KEEP-ALIVE", "received");
            } else if (json.has("reportActivity")) {
                AlertsApi.pingIfStale(this);
            } else if (json.has("citiesVersion")) {
                try {
                    // A non-numeric version throws NumberFormatException, which the inner catch
                    // does not handle, so it reaches the outer catch and the monitor check is
                    // skipped.
                    int receivedCitiesVersion = Integer.parseInt(json.getString("citiesVersion"));
                    CityData.checkCitiesVersion(this, receivedCitiesVersion);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (json.has("polygonsVersion")) {
                try {
                    int receivedPolygonsVersion = Integer.parseInt(json.getString("polygonsVersion"));
                    CityData.checkPolygonsVersion(this, receivedPolygonsVersion);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Notifications.handleNewAlert(this, json, "fcm");
            }

            int time = (int) (System.currentTimeMillis() / 1000);

            // For example, with the last check at 1000 and the message at 1601, the gap of 601 is
            // over 600 and the check runs; at 1600 it does not.
            if (time - lastMonitorTime > 60 * 10) {
                lastMonitorTime = time;
                Monitor.periodicCheck(this);
            }

        } catch (Exception e) {
            Log.d("FCM", " " + e.toString());
        }
    }
}
