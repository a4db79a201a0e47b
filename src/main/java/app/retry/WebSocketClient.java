package app.retry;

import app.retry.listener.TaskListener;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A websocket client (RFC 6455) for ws:// and wss:// URIs. Each connection runs on its own thread
 * (ConnectionTask); frames arrive through the abstract callbacks. With automatic reconnection
 * enabled, an I/O failure opens a new connection after the set delay (DelayedStart).
 */
public abstract class WebSocketClient {

    // Appended to the key before hashing, as RFC 6455 section 4.2.2 defines.
    private static final String ACCEPT_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    private static final SecureRandom RANDOM = new SecureRandom();

    // Guards running, connection and retryThread.
    public final Object lock = new Object();
    public final URI uri;
    public final Map<String, String> headers = new LinkedHashMap<>();
    public int connectTimeout;
    public int readTimeout;
    public SSLSocketFactory sslSocketFactory;
    public boolean running;
    public boolean reconnect;
    public long reconnectDelay;
    public Thread retryThread;
    public volatile Connection connection = new Connection();

    public WebSocketClient(URI uri) {
        this.uri = uri;
    }

    public abstract void onOpen();

    public abstract void onTextReceived(String message);

    public abstract void onBinaryReceived(byte[] data);

    public abstract void onPingReceived(byte[] data);

    public abstract void onPongReceived(byte[] data);

    public abstract void onCloseReceived(int code, String reason);

    public abstract void onError(Exception e);

    /** Sent with the handshake; a null value leaves the header out. */
    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void setConnectTimeout(int timeout) {
        connectTimeout = timeout;
    }

    public void setReadTimeout(int timeout) {
        readTimeout = timeout;
    }

    /** Used for wss://; the platform default when none is set. */
    public void setSSLSocketFactory(SSLSocketFactory factory) {
        sslSocketFactory = factory;
    }

    public void enableAutomaticReconnection(long delay) {
        reconnect = true;
        reconnectDelay = delay;
    }

    public void connect() {
        synchronized (lock) {
            running = true;
            connection = new Connection();
            new Thread(new ConnectionTask(this)).start();
        }
    }

    public void sendPing(byte[] data) {
        new Thread(new SendFrameTask(this, new TaskListener(9, data))).start();
    }

    /**
     * Sends a close frame with the code and reason, then after timeout ms ends the connection
     * whether or not the server has answered. No reconnection follows.
     */
    public void close(final int timeout, int code, String reason) {
        byte[] text = reason == null ? new byte[0] : reason.getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[2 + text.length];
        data[0] = (byte) (code >> 8);
        data[1] = (byte) code;
        System.arraycopy(text, 0, data, 2, text.length);
        final Runnable send = new SendCloseFrameTask(this, new TaskListener(8, data));
        final Runnable stop = new StopTask(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                send.run();
                try {
                    Thread.sleep(timeout);
                } catch (InterruptedException ignore) {
                }
                stop.run();
            }
        }).start();
    }

    /**
     * One TCP (or TLS) connection and its handshake. A new one is made for every reconnection.
     */
    public class Connection {
        public final WebSocketClient owner = WebSocketClient.this;
        public Socket socket;
        public DataInputStream in;
        public OutputStream out;
        // Set once a close frame has gone out; nothing is sent after it.
        public volatile boolean closeSent;

        /**
         * Connects and does the opening handshake, then calls onOpen. Returns false when the
         * client was stopped before this connection started.
         */
        public static boolean open(Connection c) throws IOException, GeneralSecurityException {
            WebSocketClient owner = c.owner;
            Socket socket = new Socket();
            synchronized (owner.lock) {
                if (!owner.running) {
                    return false;
                }
                // Set under the lock so a stop can close it while it connects.
                c.socket = socket;
            }
            boolean secure = "wss".equalsIgnoreCase(owner.uri.getScheme());
            String host = owner.uri.getHost();
            int port = owner.uri.getPort() != -1 ? owner.uri.getPort() : secure ? 443 : 80;
            socket.connect(new InetSocketAddress(host, port), owner.connectTimeout);
            socket.setSoTimeout(owner.readTimeout);
            Socket stream = socket;
            if (secure) {
                SSLSocketFactory factory = owner.sslSocketFactory != null
                        ? owner.sslSocketFactory : (SSLSocketFactory) SSLSocketFactory.getDefault();
                SSLSocket ssl = (SSLSocket) factory.createSocket(socket, host, port, true);
                // Checks the certificate against the host name.
                SSLParameters params = ssl.getSSLParameters();
                params.setEndpointIdentificationAlgorithm("HTTPS");
                ssl.setSSLParameters(params);
                ssl.startHandshake();
                stream = ssl;
            }
            c.in = new DataInputStream(new BufferedInputStream(stream.getInputStream()));
            OutputStream out = stream.getOutputStream();

            byte[] nonce = new byte[16];
            RANDOM.nextBytes(nonce);
            String key = Base64.getEncoder().encodeToString(nonce);
            String path = owner.uri.getRawPath() == null || owner.uri.getRawPath().isEmpty() ? "/" : owner.uri.getRawPath();
            if (owner.uri.getRawQuery() != null) {
                path += "?" + owner.uri.getRawQuery();
            }
            StringBuilder request = new StringBuilder();
            request.append("GET ").append(path).append(" HTTP/1.1\r\n");
            request.append("Host: ").append(host).append(owner.uri.getPort() != -1 ? ":" + port : "").append("\r\n");
            request.append("Upgrade: websocket\r\n");
            request.append("Connection: Upgrade\r\n");
            request.append("Sec-WebSocket-Key: ").append(key).append("\r\n");
            request.append("Sec-WebSocket-Version: 13\r\n");
            for (Map.Entry<String, String> header : owner.headers.entrySet()) {
                if (header.getValue() != null) {
                    request.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
                }
            }
            request.append("\r\n");
            out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();

            // The server must answer 101 with Upgrade, Connection and the accept value for our key.
            String status = readLine(c.in);
            String[] parts = status.split(" ");
            if (parts.length < 2 || !parts[1].equals("101")) {
                throw new ProtocolException("Handshake refused: " + status);
            }
            boolean upgrade = false;
            boolean connectionUpgrade = false;
            String accept = null;
            for (String line = readLine(c.in); !line.isEmpty(); line = readLine(c.in)) {
                int colon = line.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                String name = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                if (name.equalsIgnoreCase("Upgrade")) {
                    upgrade = value.equalsIgnoreCase("websocket");
                } else if (name.equalsIgnoreCase("Connection")) {
                    connectionUpgrade = value.toLowerCase(Locale.ROOT).contains("upgrade");
                } else if (name.equalsIgnoreCase("Sec-WebSocket-Accept")) {
                    accept = value;
                }
            }
            byte[] hash = MessageDigest.getInstance("SHA-1")
                    .digest((key + ACCEPT_GUID).getBytes(StandardCharsets.US_ASCII));
            if (!upgrade || !connectionUpgrade || !Base64.getEncoder().encodeToString(hash).equals(accept)) {
                throw new ProtocolException("Handshake response is not a websocket upgrade");
            }
            synchronized (c) {
                c.out = out;
            }
            owner.onOpen();
            return true;
        }

        /**
         * Reads frames until the close handshake ends the connection; a dropped connection or a
         * protocol error throws.
         */
        public static void read(Connection c) throws IOException {
            WebSocketClient owner = c.owner;
            // A fragmented message: its opcode and the payload so far.
            ByteArrayOutputStream message = null;
            int messageOpcode = 0;
            while (true) {
                int b0 = c.in.read();
                if (b0 < 0) {
                    // After our close frame the server may just end the connection.
                    if (c.closeSent) {
                        return;
                    }
                    throw new EOFException("Connection closed without a close frame");
                }
                int b1 = c.in.readUnsignedByte();
                boolean fin = (b0 & 0x80) != 0;
                int opcode = b0 & 0x0F;
                // No extension was negotiated, and server frames are never masked.
                if ((b0 & 0x70) != 0 || (b1 & 0x80) != 0) {
                    throw new ProtocolException("Reserved bits or mask set in a server frame");
                }
                long length = b1 & 0x7F;
                if (length == 126) {
                    length = c.in.readUnsignedShort();
                } else if (length == 127) {
                    length = c.in.readLong();
                }
                if (length < 0 || length > Integer.MAX_VALUE || (opcode >= 8 && (!fin || length > 125))) {
                    throw new ProtocolException("Bad frame length " + length);
                }
                byte[] data = new byte[(int) length];
                c.in.readFully(data);

                switch (opcode) {
                    case 0:
                        if (message == null) {
                            throw new ProtocolException("Continuation frame without a message");
                        }
                        message.write(data);
                        if (fin) {
                            deliver(owner, messageOpcode, message.toByteArray());
                            message = null;
                        }
                        break;
                    case 1:
                    case 2:
                        if (message != null) {
                            throw new ProtocolException("New message inside a fragmented one");
                        }
                        if (fin) {
                            deliver(owner, opcode, data);
                        } else {
                            message = new ByteArrayOutputStream();
                            message.write(data);
                            messageOpcode = opcode;
                        }
                        break;
                    case 8:
                        int code = data.length >= 2 ? ((data[0] & 0xFF) << 8) | (data[1] & 0xFF) : 1005;
                        String reason = data.length > 2
                                ? new String(data, 2, data.length - 2, StandardCharsets.UTF_8) : "";
                        // A close the server starts is echoed with its code and reported; a reply
                        // to ours only ends the connection.
                        boolean fromServer = !c.closeSent;
                        if (fromServer) {
                            dispatch(c, new TaskListener(8, data.length >= 2 ? new byte[]{data[0], data[1]} : null));
                        }
                        c.close();
                        if (fromServer) {
                            owner.onCloseReceived(code, reason);
                        }
                        return;
                    case 9:
                        dispatch(c, new TaskListener(10, data));
                        owner.onPingReceived(data);
                        break;
                    case 10:
                        owner.onPongReceived(data);
                        break;
                    default:
                        throw new ProtocolException("Unknown opcode " + opcode);
                }
            }
        }

        /** Sends one masked frame; does nothing before the handshake or after a close frame. */
        public static void dispatch(Connection c, TaskListener frame) {
            synchronized (c) {
                if (c.out == null || c.closeSent) {
                    return;
                }
                if (frame.opcode == 8) {
                    c.closeSent = true;
                }
                byte[] data = frame.data == null ? new byte[0] : frame.data;
                ByteArrayOutputStream bytes = new ByteArrayOutputStream(data.length + 14);
                bytes.write(0x80 | frame.opcode);
                if (data.length < 126) {
                    bytes.write(0x80 | data.length);
                } else if (data.length < 65536) {
                    bytes.write(0x80 | 126);
                    bytes.write(data.length >> 8);
                    bytes.write(data.length);
                } else {
                    bytes.write(0x80 | 127);
                    for (int shift = 56; shift >= 0; shift -= 8) {
                        bytes.write((int) ((long) data.length >>> shift));
                    }
                }
                byte[] mask = new byte[4];
                RANDOM.nextBytes(mask);
                bytes.write(mask, 0, 4);
                for (int i = 0; i < data.length; i++) {
                    bytes.write(data[i] ^ mask[i & 3]);
                }
                try {
                    c.out.write(bytes.toByteArray());
                    c.out.flush();
                } catch (IOException e) {
                    // The reader then fails on the closed socket and reports it.
                    c.close();
                }
            }
        }

        /** Ends the TCP connection; the blocked reader, if any, fails at once. */
        public void close() {
            Socket s = socket;
            if (s != null) {
                try {
                    s.close();
                } catch (IOException ignore) {
                }
            }
        }

        private static void deliver(WebSocketClient owner, int opcode, byte[] data) {
            if (opcode == 1) {
                owner.onTextReceived(new String(data, StandardCharsets.UTF_8));
            } else {
                owner.onBinaryReceived(data);
            }
        }

        // A handshake line without its CRLF.
        private static String readLine(DataInputStream in) throws IOException {
            StringBuilder line = new StringBuilder();
            for (int b = in.readUnsignedByte(); b != '\n'; b = in.readUnsignedByte()) {
                if (b != '\r') {
                    line.append((char) b);
                }
            }
            return line.toString();
        }
    }
}
