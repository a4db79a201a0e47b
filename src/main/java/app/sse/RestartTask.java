package app.sse;

import com.tordelix.tzevaadom.SSE.SSEService;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Timer task that asks the service to open a fresh websocket connection, then ends its timer.
 */
public class RestartTask extends TimerTask {
    public final SSEService service;
    public final Timer timer;

    public RestartTask(SSEService service, Timer timer) {
        this.service = service;
        this.timer = timer;
    }

    @Override
    public void run() {
        System.out.println("restartWebSocketClient - timer finished");
        timer.cancel();
        System.out.println("restartWebSocketClient - creating new client");
        // Read but not used; the reconnect does not depend on it.
        int keepAliveRequestCode = SSEService.KEEP_ALIVE_REQUEST_CODE;
        service.connectWebSocket();
    }
}
