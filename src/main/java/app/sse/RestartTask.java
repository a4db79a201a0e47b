package app.sse;

import com.tordelix.tzevaadom.SSE.SSEService;

import java.util.TimerTask;

/**
 * Timer task that asks the service to open a fresh websocket connection.
 */
public class RestartTask extends TimerTask {
    public final SSEService service;

    public RestartTask(SSEService service) {
        this.service = service;
    }

    @Override
    public void run() {
        System.out.println("restartWebSocketClient - timer finished");
        System.out.println("restartWebSocketClient - creating new client");
        // Read but not used; the reconnect does not depend on it.
        int zeroId = SSEService.zeroId;
        service.connectWebSocket();
    }
}
