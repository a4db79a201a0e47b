/*
 * Stand-in for the alerts server behind app.config.UrlConfig (its api, www and ws hosts).
 * It runs on 127.0.0.1 only: an HTTP server (the JDK's HttpServer) and a websocket server
 * (org.java-websocket's WebSocketServer), both on given or ephemeral ports. Everything it
 * answers comes from what was put in: alerts, system messages, the city and polygon lists,
 * and what the app itself sent (registrations, updates, contact messages, activity pings).
 *
 * HTTP (api and www hosts are the same server):
 *   GET  /android/socket                -> {"url": ws address} (403 when set forbidden)
 *   POST /android/register {token}      -> {"id"}
 *   POST /android/update {id, update}   -> {"ok"} (false for an unknown id)
 *   POST /android/report-activity {id}  -> {"ok"} (false for an unknown id)
 *   POST /contact {...}                 -> {"ok"}
 *   GET  /android/feed?version=         -> {alertsHistory, instructions, systemMessages,
 *                                           citiesVersion, polygonsVersion}
 *   GET  /system-messages/id/<id>       -> one message
 *   GET  /historical/count/day          -> {"<city>":{"threats":{"<t>":n},"last":sec}}
 *   GET  /static/cities.json, /static/polygons.json, /static/reading/cities.obb (voice pack)
 *   POST /admin/alert {cities, threat, isDrill?, time?, description?}   (operator)
 *   POST /admin/system-message {titleHe, bodyHe, ...}                  (operator)
 * Websocket frames: {"type":"ALERT"|"SYSTEM_MESSAGE"|"LISTS_VERSIONS","data":{...}}.
 *
 * Run alone: java stubserver.AlertsServer [port [cities.json polygons.json]]
 * (the websocket takes port + 1, or an ephemeral port when port is 0).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AlertsServer {

    public static final String HOST = "127.0.0.1";
    public static final String VOICE_PACK_PATH = "/static/reading/cities.obb";
    /** The app keeps the voice pack only when it is over 40 whole MiB. */
    static final long VOICE_PACK_MIN_SIZE = 42L * 1024 * 1024;
    static final String[] VOICE_LANGUAGES = {"en", "ru", "ar", "he"};

    private final int httpPort;
    private final int wsPort;
    private HttpServer http;
    private ExecutorService executor;
    private Sockets sockets;
    private File voicePack;

    private String citiesJson = "{\"cities\":{},\"areas\":{}}";
    private String polygonsJson = "{}";
    private int citiesVersion = 0;
    private int polygonsVersion = 0;

    private boolean socketForbidden = false;
    private boolean refuseRegistration = false;

    /** History entries, newest first; each put-in alert is one entry. */
    private final List<JSONObject> history = new ArrayList<>();
    /** System messages and instructions, newest first. */
    private final List<JSONObject> messages = new ArrayList<>();
    private int nextAlertId = 1;
    private int nextMessageId = 1;

    private final Map<String, String> tokens = new LinkedHashMap<>();
    private final Map<String, List<JSONObject>> updates = new LinkedHashMap<>();
    private final List<JSONObject> contacts = new ArrayList<>();
    private final List<String> activityReports = new ArrayList<>();

    /** Both servers on ephemeral ports. */
    public AlertsServer() {
        this(0);
    }

    /** HTTP on port, the websocket on port + 1; 0 gives ephemeral ports for both. */
    public AlertsServer(int port) {
        this.httpPort = port;
        this.wsPort = port == 0 ? 0 : port + 1;
    }

    //<editor-fold desc="Life cycle">

    public synchronized AlertsServer start() throws IOException, InterruptedException {
        sockets = new Sockets(new InetSocketAddress(HOST, wsPort));
        sockets.setReuseAddr(true);
        sockets.setDaemon(true);
        // Clients are kept until they leave; they ping and the library answers.
        sockets.setConnectionLostTimeout(0);
        sockets.start();
        sockets.started.await(10, TimeUnit.SECONDS);
        if (sockets.failure != null) throw new IOException("websocket server failed", sockets.failure);

        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "alerts-server-http");
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create(new InetSocketAddress(HOST, httpPort), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
        voicePack();
        return this;
    }

    public synchronized void stop() {
        if (http != null) http.stop(0);
        if (executor != null) executor.shutdownNow();
        try {
            if (sockets != null) sockets.stop(1000);
        } catch (InterruptedException ignored) {}
        if (voicePack != null) voicePack.delete();
        http = null;
        sockets = null;
        voicePack = null;
    }

    /** Base of the api and www hosts, e.g. http://127.0.0.1:40123 */
    public String apiUrl() {
        return "http://" + HOST + ":" + http.getAddress().getPort();
    }

    public String wsUrl() {
        return "ws://" + HOST + ":" + sockets.getPort() + "/socket?platform=ANDROID";
    }

    public String voicePackUrl() {
        return apiUrl() + VOICE_PACK_PATH;
    }

    //</editor-fold>

    //<editor-fold desc="What the operator or a test puts in">

    /** Sets the cities list; clients are told the new versions. */
    public void setCities(String json, int version) {
        synchronized (this) {
            citiesJson = json;
            citiesVersion = version;
            if (voicePack != null) voicePack.delete();
            voicePack = null;
        }
        sendListsVersions();
    }

    /** Sets the polygons list; clients are told the new versions. */
    public void setPolygons(String json, int version) {
        synchronized (this) {
            polygonsJson = json;
            polygonsVersion = version;
        }
        sendListsVersions();
    }

    /** Makes /android/socket answer 403 (a client outside the served area). */
    public synchronized void setSocketForbidden(boolean forbidden) {
        socketForbidden = forbidden;
    }

    /** Makes register and update refuse every request. */
    public synchronized void setRefuseRegistration(boolean refuse) {
        refuseRegistration = refuse;
    }

    /**
     * Puts in an alert: it enters the feed and the counts, and goes to every websocket client.
     * A time of 0 or less means now. Returns the ALERT frame's data.
     */
    public JSONObject putAlert(List<String> cities, int threat, boolean isDrill, int time, String description) {
        if (time <= 0) time = now();
        JSONObject data = new JSONObject();
        try {
            JSONObject alert = new JSONObject()
                    .put("threat", threat)
                    .put("time", time)
                    .put("cities", new JSONArray(cities))
                    .put("isDrill", isDrill);
            synchronized (this) {
                JSONObject entry = new JSONObject()
                        .put("id", nextAlertId++)
                        .put("alerts", new JSONArray().put(alert));
                if (description != null) entry.put("description", description);
                history.add(0, entry);
            }
            data.put("notificationId", UUID.randomUUID().toString())
                    .put("cities", new JSONArray(cities))
                    .put("threat", threat)
                    .put("isDrill", isDrill)
                    .put("time", time);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        broadcast("ALERT", data);
        return data;
    }

    /**
     * Puts in a system message (instructionType 0-2 makes it an instruction). Missing id, time
     * and notificationId are given. Returns the stored message.
     */
    public JSONObject putSystemMessage(JSONObject message) {
        JSONObject data;
        try {
            JSONObject msg = new JSONObject(message.toString());
            synchronized (this) {
                if (!msg.has("id")) msg.put("id", nextMessageId++);
                if (!msg.has("time")) msg.put("time", now());
                if (!msg.has("notificationId")) msg.put("notificationId", UUID.randomUUID().toString());
                messages.add(0, msg);
            }
            data = new JSONObject(msg.toString()).put("forAndroid", true);
            broadcast("SYSTEM_MESSAGE", data);
            return msg;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Sends one frame {"type":type,"data":data} to every websocket client. */
    public void broadcast(String type, JSONObject data) {
        try {
            String frame = new JSONObject().put("type", type).put("data", data).toString();
            Sockets s = sockets;
            if (s != null) s.broadcast(frame);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Closes every websocket client with a close frame, as a restarting server would. */
    public void closeAllClients() {
        for (WebSocket conn : sockets.getConnections()) {
            conn.close(1001, "server restart");
        }
    }

    /** How many websocket connections have been opened since the server started. */
    public int openedCount() {
        return sockets == null ? 0 : sockets.opened.get();
    }

    public int clientCount() {
        return sockets == null ? 0 : sockets.getConnections().size();
    }

    /** Waits until at least n websocket clients are connected. */
    public boolean awaitClients(int n, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (clientCount() < n) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
        return true;
    }

    //</editor-fold>

    //<editor-fold desc="What the app sent">

    /** Registers a token as the app does; returns the new id, or null when refused. */
    public synchronized String register(String token) {
        if (refuseRegistration) return null;
        String id = UUID.randomUUID().toString();
        tokens.put(id, token);
        updates.put(id, new ArrayList<>());
        return id;
    }

    /** Registered ids and their current tokens. */
    public synchronized Map<String, String> registeredTokens() {
        return new LinkedHashMap<>(tokens);
    }

    /** The "update" objects received for an id, oldest first. */
    public synchronized List<JSONObject> updatesFor(String id) {
        List<JSONObject> list = updates.get(id);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    public synchronized List<JSONObject> contactMessages() {
        return new ArrayList<>(contacts);
    }

    /** The ids of every report-activity call, in order. */
    public synchronized List<String> activityReports() {
        return new ArrayList<>(activityReports);
    }

    //</editor-fold>

    //<editor-fold desc="HTTP">

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            boolean get = method.equals("GET"), post = method.equals("POST");
            if (get && path.equals("/android/socket")) {
                if (isSocketForbidden()) send(ex, 403, new JSONObject().put("error", "forbidden"));
                else send(ex, 200, new JSONObject().put("url", wsUrl()));
            } else if (post && path.equals("/android/register")) {
                String id = register(body(ex).getString("token"));
                if (id == null) send(ex, 503, new JSONObject().put("ok", false));
                else send(ex, 200, new JSONObject().put("id", id));
            } else if (post && path.equals("/android/update")) {
                JSONObject req = body(ex);
                send(ex, 200, new JSONObject().put("ok", update(req.getString("id"), req.getJSONObject("update"))));
            } else if (post && path.equals("/android/report-activity")) {
                send(ex, 200, new JSONObject().put("ok", reportActivity(body(ex).getString("id"))));
            } else if (post && path.equals("/contact")) {
                JSONObject req = body(ex);
                synchronized (this) {
                    contacts.add(req);
                }
                send(ex, 200, new JSONObject().put("ok", true));
            } else if (get && path.equals("/android/feed")) {
                send(ex, 200, feed());
            } else if (get && path.startsWith("/system-messages/id/")) {
                JSONObject msg = findMessage(path.substring("/system-messages/id/".length()));
                if (msg == null) send(ex, 404, new JSONObject().put("error", "not found"));
                else send(ex, 200, msg);
            } else if (get && path.equals("/historical/count/day")) {
                send(ex, 200, countLastDay());
            } else if (get && path.equals("/static/cities.json")) {
                send(ex, 200, citiesJson());
            } else if (get && path.equals("/static/polygons.json")) {
                send(ex, 200, polygonsJson());
            } else if (get && path.equals(VOICE_PACK_PATH)) {
                File file = voicePack();
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                ex.sendResponseHeaders(200, file.length());
                try (OutputStream out = ex.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            } else if (post && path.equals("/admin/alert")) {
                JSONObject req = body(ex);
                List<String> cities = new ArrayList<>();
                JSONArray arr = req.getJSONArray("cities");
                for (int i = 0; i < arr.length(); i++) cities.add(arr.getString(i));
                String description = req.has("description") ? req.getString("description") : null;
                send(ex, 200, putAlert(cities, req.getInt("threat"), req.optBoolean("isDrill", false),
                        req.optInt("time", 0), description));
            } else if (post && path.equals("/admin/system-message")) {
                send(ex, 200, putSystemMessage(body(ex)));
            } else {
                send(ex, 404, new JSONObject().put("error", "not found"));
            }
        } catch (JSONException | IllegalArgumentException e) {
            send(ex, 400, "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        } finally {
            ex.close();
        }
    }

    private synchronized boolean isSocketForbidden() {
        return socketForbidden;
    }

    private synchronized String citiesJson() {
        return citiesJson;
    }

    private synchronized String polygonsJson() {
        return polygonsJson;
    }

    private synchronized boolean update(String id, JSONObject update) throws JSONException {
        if (refuseRegistration || !tokens.containsKey(id)) return false;
        updates.get(id).add(update);
        if (update.has("token")) tokens.put(id, update.getString("token"));
        return true;
    }

    private synchronized boolean reportActivity(String id) {
        activityReports.add(id);
        return tokens.containsKey(id);
    }

    private synchronized JSONObject feed() throws JSONException {
        JSONArray instructions = new JSONArray(), systemMessages = new JSONArray();
        for (JSONObject msg : messages) {
            int type = msg.optInt("instructionType", -1);
            if (type >= 0 && type <= 2) instructions.put(msg);
            else systemMessages.put(msg);
        }
        return new JSONObject()
                .put("alertsHistory", new JSONArray(history))
                .put("instructions", instructions)
                .put("systemMessages", systemMessages)
                .put("citiesVersion", citiesVersion)
                .put("polygonsVersion", polygonsVersion);
    }

    private synchronized JSONObject findMessage(String id) {
        for (JSONObject msg : messages) {
            if (msg.optString("id").equals(id)) return msg;
        }
        return null;
    }

    /** Each city's alerts of the last 24 hours, counted by threat, with the latest time. */
    private synchronized JSONObject countLastDay() throws JSONException {
        int since = now() - 86400;
        JSONObject counts = new JSONObject();
        for (JSONObject entry : history) {
            JSONArray alerts = entry.getJSONArray("alerts");
            for (int i = 0; i < alerts.length(); i++) {
                JSONObject alert = alerts.getJSONObject(i);
                int time = alert.getInt("time");
                if (time < since) continue;
                String threat = String.valueOf(alert.getInt("threat"));
                JSONArray cities = alert.getJSONArray("cities");
                for (int j = 0; j < cities.length(); j++) {
                    String city = cities.getString(j);
                    JSONObject c = counts.optJSONObject(city);
                    if (c == null) {
                        c = new JSONObject().put("threats", new JSONObject()).put("last", time);
                        counts.put(city, c);
                    }
                    JSONObject threats = c.getJSONObject("threats");
                    threats.put(threat, threats.optInt(threat, 0) + 1);
                    c.put("last", Math.max(c.getInt("last"), time));
                }
            }
        }
        return counts;
    }

    private void sendListsVersions() {
        JSONObject data;
        synchronized (this) {
            try {
                data = new JSONObject().put("cities", citiesVersion).put("polygons", polygonsVersion);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        broadcast("LISTS_VERSIONS", data);
    }

    private static JSONObject body(HttpExchange ex) throws IOException, JSONException {
        byte[] bytes = ex.getRequestBody().readAllBytes();
        return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, Object json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    //</editor-fold>

    //<editor-fold desc="Voice pack">

    /**
     * The voice pack for the current cities, built into a temp file when the server starts (and
     * again when asked for after the cities change): a ZIP of
     * STORED entries cities/<lang>/<cityId>.mp3 (silent MP3 clips), padded with a stored filler
     * entry to the size the app checks for.
     */
    private synchronized File voicePack() throws IOException {
        if (voicePack != null) return voicePack;
        List<Integer> ids = new ArrayList<>();
        try {
            JSONObject cities = new JSONObject(citiesJson).optJSONObject("cities");
            if (cities != null) {
                Iterator<String> names = cities.keys();
                while (names.hasNext()) ids.add(cities.getJSONObject(names.next()).getInt("id"));
            }
        } catch (JSONException e) {
            throw new IOException("cities list unreadable", e);
        }
        File file = File.createTempFile("voice-pack", ".obb");
        file.deleteOnExit();
        byte[] clip = silentMp3(20);
        long written = 0;
        try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            for (String lang : VOICE_LANGUAGES) {
                for (int id : ids) {
                    putStored(zip, "cities/" + lang + "/" + id + ".mp3", clip);
                    written += clip.length;
                }
            }
            putFiller(zip, "filler.bin", Math.max(0, VOICE_PACK_MIN_SIZE - written));
        }
        voicePack = file;
        return file;
    }

    private static void putStored(ZipOutputStream zip, String name, byte[] data) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(data.length);
        entry.setCompressedSize(data.length);
        CRC32 crc = new CRC32();
        crc.update(data);
        entry.setCrc(crc.getValue());
        zip.putNextEntry(entry);
        zip.write(data);
        zip.closeEntry();
    }

    /** A stored entry of zero bytes, written in chunks. */
    private static void putFiller(ZipOutputStream zip, String name, long size) throws IOException {
        byte[] chunk = new byte[64 * 1024];
        CRC32 crc = new CRC32();
        for (long left = size; left > 0; left -= chunk.length) {
            crc.update(chunk, 0, (int) Math.min(chunk.length, left));
        }
        ZipEntry entry = new ZipEntry(name);
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(size);
        entry.setCompressedSize(size);
        entry.setCrc(crc.getValue());
        zip.putNextEntry(entry);
        for (long left = size; left > 0; left -= chunk.length) {
            zip.write(chunk, 0, (int) Math.min(chunk.length, left));
        }
        zip.closeEntry();
    }

    /**
     * Silent MPEG-1 Layer III frames: 128 kbit/s, 44.1 kHz, mono, 417 bytes each, with all-zero
     * side info and main data, which decodes to silence (1152 samples a frame).
     */
    static byte[] silentMp3(int frames) {
        int frameLength = 144 * 128000 / 44100;
        byte[] data = new byte[frames * frameLength];
        for (int f = 0; f < frames; f++) {
            int at = f * frameLength;
            data[at] = (byte) 0xFF;
            data[at + 1] = (byte) 0xFB;
            data[at + 2] = (byte) 0x90;
            data[at + 3] = (byte) 0xC0;
        }
        return data;
    }

    //</editor-fold>

    //<editor-fold desc="Websocket">

    /** Keeps the websocket clients; the app only listens, so messages from it are ignored. */
    private static class Sockets extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);
        volatile Exception failure;
        final java.util.concurrent.atomic.AtomicInteger opened = new java.util.concurrent.atomic.AtomicInteger();

        Sockets(InetSocketAddress address) {
            super(address);
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            opened.incrementAndGet();
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {}

        @Override
        public void onMessage(WebSocket conn, String message) {}

        @Override
        public void onError(WebSocket conn, Exception e) {
            // An error without a connection is the server's own (e.g. the port is taken).
            if (conn == null) {
                failure = e;
                started.countDown();
            }
        }
    }

    //</editor-fold>

    public static void main(String[] args) throws Exception {
        AlertsServer server = new AlertsServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        if (args.length > 2) {
            server.setCities(new String(Files.readAllBytes(new File(args[1]).toPath()), StandardCharsets.UTF_8), 1);
            server.setPolygons(new String(Files.readAllBytes(new File(args[2]).toPath()), StandardCharsets.UTF_8), 1);
        }
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("api " + server.apiUrl());
        System.out.println("ws " + server.wsUrl());
        System.out.println("voice pack " + server.voicePackUrl());
        new CountDownLatch(1).await();
    }
}
