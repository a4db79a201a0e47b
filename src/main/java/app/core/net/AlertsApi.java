/*
 * Network layer for the alert service: blocking OkHttp GET and POST helpers that add shared
 * headers, two AsyncTasks and a settings upload. SocketStatusTask queries the socket endpoint,
 * saves the client state and any newer WebSocket URL in the SSE preferences, and tells a
 * SocketCallback whether to connect and to which URL. pingIfStale starts an ActivityPingTask when
 * the last successful ping is over a day old, and the task stores a new timestamp only on success.
 * uploadAlertSettings turns one changed setting into an update and posts it. Timestamps are Unix
 * seconds cast to int.
 */
package app.core.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import app.client.ClientIdStore;
import app.cities.AlertPrefs;
import app.config.UrlConfig;
import com.tordelix.tzevaadom.R;
import com.tordelix.tzevaadom.SSE.SSEService;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertsApi {

    /**
     * Update kinds for uploadAlertSettings; each call sends one of them, chosen by which arguments
     * are given.
     */
    private static final int UPDATE_INIT = 0;
    private static final int UPDATE_REGIONS = 1;
    private static final int UPDATE_SWITCH_STATE = 2;
    private static final int UPDATE_THREATS = 3;

    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * Saves the state together with the time it was set, in seconds; SocketStatusTask stores 1
     * after a 403 and 0 after a 200.
     */
    public static void setClientState(Context context, int state) {
        int time = (int) (System.currentTimeMillis()/1000);

        SharedPreferences.Editor editor = SSEService.SseUtils.getPreferences(context).edit();
        editor.putInt("clientState", state);
        editor.putInt("clientStateLastTime", time);
        editor.apply();
    }
    /**
     * Runs synchronously, so it has to be called off the main thread. A 2xx status returns the
     * body, which string() reads and closes; any other status closes the response and returns an
     * empty string. Network errors surface as IOException.
     */
    public static String httpGet(Context context, String url) throws IOException {
        OkHttpClient client = new OkHttpClient();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        requestBuilder.headers(buildHeaders(context));
        Request request = requestBuilder.build();
        Response response = client.newCall(request).execute();
        boolean statusCode2xx = response.code() >= 200 && response.code() < 300;
        if (statusCode2xx) {
            return response.body().string();
        }
        response.close();
        return "";
    }

    /**
     * Shared by every request: the device's http.agent property as User-Agent, a fixed Referer and
     * the app version under the tzofar header.
     */
    public static Headers buildHeaders(Context context){
        Headers.Builder headers = new Headers.Builder();
        headers.add("User-Agent", System.getProperty("http.agent"));
        headers.add("Referer", "https://www.alerts-app.example/");

        headers.add("tzofar", AlertPrefs.getAppVersion(context));

        return headers.build();
    }
    /**
     * Blocking like httpGet, but it returns the body whatever the status code; callers parse it as
     * JSON, so a non-JSON body ends in JSONException.
     */
    public static String httpPost(Context context, String url, String data) throws IOException {
        OkHttpClient client = new OkHttpClient();
        // The body is encoded in the media type's charset (utf-8).
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, data);
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        requestBuilder.method("POST", body);
        requestBuilder.headers(buildHeaders(context));
        Request request = requestBuilder.build();
        Response response = client.newCall(request).execute();
        return response.body().string();
    }

    /**
     * Example: at time 1,000,000 the cutoff is 913,600, so a last ping at 913,599 or a missing
     * value (0) starts a ping, while 913,600 does not. Until a ping succeeds the stored time stays
     * old, so each call starts another one.
     */
    public static void pingIfStale(Context context) {
        int time = (int) (System.currentTimeMillis()/1000);
        int lastActivityTimestamp =
                SSEService.SseUtils.getPreferences(context)
                        .getInt("lastActivityTimestamp", 0);
        int oneDayAgo = time - (60*60*24);
        if(lastActivityTimestamp < oneDayAgo) {
            new ActivityPingTask(context).execute();
        }
    }

    /**
     * Asks the socket endpoint whether to connect. doInBackground returns the status code as text
     * plus the body, which is filled only for 200, or null when the request itself fails.
     */
    public static class SocketStatusTask extends AsyncTask<Void, Void, ArrayList<String>> {
        public Context context;
        public SocketCallback callback;

        public SocketStatusTask(Context context, SocketCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        public ArrayList<String> doInBackground(Void... params) {
            try {
                OkHttpClient client = new OkHttpClient();
                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(UrlConfig.socketUrl);
                requestBuilder.headers(buildHeaders(context));
                Request request = requestBuilder.build();
                Response response = client.newCall(request).execute();
                String content = "";
                try {
                    if (response.code() == 200) content = response.body().string();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Closing here also covers codes other than 200, whose body was never read.
                response.close();
                ArrayList<String> list = new ArrayList<>();
                list.add(String.valueOf(response.code()));
                list.add(content);
                return list;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(ArrayList<String> response) {
            super.onPostExecute(response);
            try {
                String wsUrl = getWsUrl(context);
                boolean shouldOpen = true;
                if (response != null) {
                    Log.e("SocketDetails", response.toString());

                    if (response.get(0).equals("403")) {
                        Log.e("SocketDetails", "403 - Client is not in IL");
                        setClientState(context, 1);
                        callback.onResult(false, "");
                        return;
                    } else if (response.get(0).equals("200")) {
                        Log.e("SocketDetails", "200 - Client is in IL");
                        setClientState(context, 0);

                        try {
                            JSONObject jsonObject = new JSONObject(response.get(1));
                            String serverWsUrl = jsonObject.getString("url");
                            // The server URL replaces the stored one only when the two differ and
                            // the stored one is non-empty, and it is saved with the time of the
                            // change. A bad body or a missing url key is logged, and the current
                            // URL is still used.
                            if (!wsUrl.isEmpty() && !wsUrl.equals(serverWsUrl)) {
                                Log.e("SocketDetails", "New WS-URL");
                                wsUrl = serverWsUrl;
                                int time = (int) (System.currentTimeMillis()/1000);

                                SharedPreferences.Editor editor = SSEService.SseUtils.getPreferences(context).edit();
                                editor.putString("wsURL", serverWsUrl);
                                editor.putInt("wsURLLastTime", time);
                                editor.apply();
                            }
                        } catch (Exception e) {
                            Log.e("SocketDetails", e.toString());
                        }

                    } else {
                        // Any other status falls back to the last saved state, so a client marked
                        // 1 stays offline until a 200 resets it.
                        int clientState = SSEService.SseUtils.getPreferences(context).getInt("clientState",0);
                        if (clientState != 0) {
                            shouldOpen = false;
                        }
                    }
                }
                if(shouldOpen) {
                    Log.e("SocketDetails", "Client in Israel, should open WebSocket");
                    callback.onResult(true, wsUrl);
                } else {
                    callback.onResult(false, "");
                }
            } catch (Exception e) {
                // Exceptions, including any thrown inside the callback, are logged here and never
                // reach the caller.
                Log.e("SocketDetails", e.toString());
            }
        }
    }

    /**
     * Subclasses override onResult; every call with isOnline false passes an empty URL.
     */
    public static class SocketCallback {
        // meant to be overridden; the base implementation is never expected to run
        public void onResult(boolean isOnline, String wsURL) {
            throw null;
        }
    }

    /**
     * Prefers the URL saved from the server under wsURL, else the configured default.
     */
    public static String getWsUrl(Context context) {
        return SSEService.SseUtils.getPreferences(context)
                    .getString("wsURL", UrlConfig.websocketUrl);
    }

    public static class ActivityPingTask extends AsyncTask<Void, Void, Boolean> {
        public Context context;

        public ActivityPingTask(Context context) {
            this.context = context;
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                String clientId = ClientIdStore.getClientId(context);
                // Without a client id there is nothing to report, and returning false leaves the
                // timestamp unchanged.
                if (clientId == null) return false;
                JSONObject jsonObject = new JSONObject()
                        .put("id", clientId);
                String response = httpPost(context, UrlConfig.reportActivityUrl, jsonObject.toString());
                jsonObject = new JSONObject(response);
                // The server's ok flag decides success; a missing key throws JSONException and
                // counts as a failure.
                return jsonObject.getBoolean("ok");
            } catch (IOException|JSONException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        public void onPostExecute(Boolean response) {
            super.onPostExecute(response);
            // Only a successful ping moves lastActivityTimestamp, the value pingIfStale compares
            // against.
            if (response) {

                int time = (int) (System.currentTimeMillis()/1000);
                SharedPreferences.Editor editor = SSEService.SseUtils.getPreferences(context).edit();
                editor.putInt("lastActivityTimestamp", time);
                editor.apply();
            }
        }
    }

    /**
     * A null list means the caller did not supply it: secondary cities, cities and regions are
     * then read from stored prefs split on '|'. Later checks override earlier ones, so a changed
     * alerts switch beats threats, threats beat regions, and regions beat the city list. Example:
     * with regions and threats both given and the switch unchanged, only selectedThreats is sent.
     */
    public static boolean uploadAlertSettings(Context context, boolean alerts, boolean dnd, boolean dndTwo, ArrayList<String> dndTwoCities, ArrayList<String> selectedCities, ArrayList<String> selectedRegions, ArrayList<String> selectedThreats) {
        int updateType = UPDATE_INIT;
        if (selectedRegions != null) {
            updateType = UPDATE_REGIONS;
        }
        if (selectedThreats != null) {
            updateType = UPDATE_THREATS;
        }
        // Compares with the stored switch; any difference makes this a switch-state update.
        if (alerts != AlertPrefs.isEnabled(context)) {
            updateType = UPDATE_SWITCH_STATE;
        }
        if (dndTwoCities == null) {
            dndTwoCities = new ArrayList<>(Arrays.asList(AlertPrefs.getSelectedSecondaryCities(context).split("\\|")));
        }
        if (selectedCities == null) {
            selectedCities = new ArrayList<>(Arrays.asList(AlertPrefs.getSelectedCities(context).split("\\|")));
        }
        if (selectedRegions == null) {
            selectedRegions = new ArrayList<>(Arrays.asList(AlertPrefs.getSelectedRegions(context).split("\\|")));
        }
        String all = context.getString(R.string.all),
                none = context.getString(R.string.none);
        ArrayList<Integer> citiesIds = new ArrayList<>(), regionsIds = new ArrayList<>();
        // Country-wide id 0 is used when all cities are picked, dnd is on, or secondary dnd covers
        // all cities. Otherwise the selected and secondary city ids are merged, and a list
        // containing the none string adds nothing. Ids must parse as integers; a
        // NumberFormatException is not caught below.
        if (selectedCities.contains(all) || dnd || (dndTwo && dndTwoCities.contains(all))) {
            citiesIds.add(0); // special id 0 for all country
        } else {
            if(!selectedCities.contains(none)) {
                for (String id : selectedCities) {
                    citiesIds.add(Integer.parseInt(id));
                }
            }
            if (dndTwo && !dndTwoCities.contains(none)) {
                for (String id : dndTwoCities) {
                    citiesIds.add(Integer.parseInt(id));
                }
            }
        }
        if (selectedRegions.contains(all)) {
            regionsIds.add(0); // special id 0 for all regions
        } else {
            if(!selectedRegions.contains(none)) {
                for (String id : selectedRegions) {
                    regionsIds.add(Integer.parseInt(id));
                }
            }
        }

        // A HashSet drops duplicates and also loses the order: cities 5|7 plus secondary 7|9 give
        // 5, 7 and 9 in set order.
        citiesIds = new ArrayList<>(new HashSet<>(citiesIds));
        regionsIds = new ArrayList<>(new HashSet<>(regionsIds));

        try {
            String clientId = ClientIdStore.getClientId(context);
            if (clientId == null) return false;
            JSONObject jsonObject = new JSONObject()
                    .put("id", clientId);

            JSONObject update;

            // Each case sends only its own field, and the lists built for the other kinds are
            // dropped; a switch update, for example, sends only alerts.
            switch (updateType) {
                case UPDATE_INIT:
                    update = new JSONObject()
                            .put("selectedCities", new JSONArray(citiesIds));
                    jsonObject.put("update", update);
                    break;
                case UPDATE_REGIONS:
                    update = new JSONObject()
                            .put("selectedAreas", new JSONArray(regionsIds));
                    jsonObject.put("update", update);
                    break;
                case UPDATE_SWITCH_STATE:
                    update = new JSONObject()
                            .put("alerts", alerts);
                    jsonObject.put("update", update);
                    break;
                // This case is chosen only when selectedThreats is non-null, so the loop never
                // gets a null list.
                case UPDATE_THREATS: {
                    ArrayList<Integer> threats = new ArrayList<>();
                    for (String threat : selectedThreats) {
                        threats.add(Integer.parseInt(threat));
                    }
                    update = new JSONObject()
                            .put("selectedThreats", new JSONArray(threats));
                    jsonObject.put("update", update);
                    break;
                }
            }

            Log.d("DATA", jsonObject.toString());
            String response = httpPost(context, UrlConfig.updateUrl, jsonObject.toString());
            jsonObject = new JSONObject(response);
            // Returns the server's ok flag; IO and JSON failures return false, as does a missing
            // client id above.
            return jsonObject.getBoolean("ok");
        } catch(IOException|JSONException e){
            e.printStackTrace();
        }
        return false;
    }
}
