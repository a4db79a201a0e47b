package app.retry.listener;

/**
 * One outgoing websocket frame: its opcode (9 ping, 10 pong, 8 close) and payload, null for none.
 */
public class TaskListener {
    public final int opcode;
    public final byte[] data;

    public TaskListener(int opcode, byte[] data) {
        this.opcode = opcode;
        this.data = data;
    }

}
