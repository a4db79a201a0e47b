/*
 * Websocket client bound to one worker that turns server frames into app actions. Each text frame
 * is parsed as JSON with a type and a data object. ALERT data goes to the notification handler
 * tagged "sse", and LISTS_VERSIONS data carries city and polygon list versions for CityData to
 * compare. Pings also check whether the stored last worker ID still names this worker and stop it
 * otherwise. The other callbacks only print to standard output.
 */
package app.sse;

import app.cities.CityData;
import app.retry.WebSocketClient;

import com.tordelix.tzevaadom.Notifications;
import com.tordelix.tzevaadom.SSE.SSEService;
import com.tordelix.tzevaadom.SSE.wsWorker;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

public class SseSocketClient extends WebSocketClient {

    public final wsWorker worker;

    public SseSocketClient(wsWorker worker, URI uri) {
        super(uri);
        this.worker = worker;
    }
    @Override
    public void onOpen() {
        System.out.println("onOpen");

        long timestamp = System.currentTimeMillis() / 1000L;

    }

    @Override
    public void onCloseReceived(int code, String reason) {
        System.out.println("onCloseReceived");
    }

    @Override
    public void onTextReceived(String message) {
        System.out.println("onTextReceived");

        long timestamp = System.currentTimeMillis() / 1000L;

        try {
            // A malformed frame or missing key throws JSONException, and the frame is dropped
            // after its stack trace is printed; an unknown type is ignored.
            JSONObject payload = new JSONObject(message);
            String type = payload.getString("type");
            JSONObject data = payload.getJSONObject("data");

            if (type.equals("ALERT")) {
                Notifications.handleNewAlert(worker.context, data, "sse");
            } else if (type.equals("LISTS_VERSIONS")) {
                int citiesVersion = data.getInt("cities");
                CityData.checkCitiesVersion(worker.context, citiesVersion);

                // If "polygons" is missing, the cities check above has already run.
                int polyVersion = data.getInt("polygons");
                CityData.checkPolygonsVersion(worker.context, polyVersion);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(Exception ex) {
        System.out.println(ex.getMessage());
    }

    @Override
    public void onBinaryReceived(byte[] data) {
        System.out.println("onBinaryReceived");
    }

    @Override
    public void onPingReceived(byte[] data) {
        System.out.println("onPingReceived");

        try {
            // The stored ID defaults to this worker's own ID, so an unset preference never stops
            // it; exceptions from the lookup are swallowed.
            if (!SSEService.SseUtils.getPreferences(worker.context).getString("lastWorkerID", worker.workerId).equals(worker.workerId)) {
                worker.stopWork();
            }
        } catch (Exception ignored) {}

        long timestamp = System.currentTimeMillis() / 1000L;
    }

    @Override
    public void onPongReceived(byte[] data) {
        System.out.println("onPongReceived");
    }
}
