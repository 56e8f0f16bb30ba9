package stubserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIONamespace;
import com.corundumstudio.socketio.SocketIOServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.json.JSONArray;
import org.json.JSONObject;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

/**
 * Stand-in for the vendor's live service (HTTP/HTTPS API, socket.io pusher, RTMP ingest), run locally for the
 * SDK's tests and demo runs. This file is the core: the servers, routing by host/path, the seed data, the
 * session table, socket.io namespaces, generated media (page images, a small MP4) and the RTMP port.
 * The parts (LiveApi, Admin, later ReplayApi, PushApi, LogApi ...) each register their routes and socket
 * listeners in {@link Part#register}; add a part with one line in {@link #PARTS}.
 */
public class Main {

    /** One part of the service. */
    public interface Part {
        void register(Main m) throws Exception;
    }

    /** Parts of the service: one line each. */
    static final Part[] PARTS = {
            new Admin(),
            new LiveApi(),
            new RtcApi(),
            new PushApi(),
    };

    /** An HTTP request as the handlers see it. */
    public static class Req {
        public String method, host, path, rawQuery;
        public boolean https;
        public final Map<String, String> query = new LinkedHashMap<>();
        public final Map<String, String> cookies = new LinkedHashMap<>();
        public byte[] body = new byte[0];
        public HttpExchange exchange;

        public String q(String name) {
            return query.get(name);
        }

        public String q(String name, String def) {
            String v = query.get(name);
            return v == null ? def : v;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }
    }

    /** An HTTP response. */
    public static class Resp {
        public int status = 200;
        public String type = "application/json; charset=utf-8";
        public byte[] body = new byte[0];
        public final Map<String, String> headers = new LinkedHashMap<>();
        /** A live stream: after {@link #body}, one more FLV tag every 200 ms for as long as this answers true. */
        public java.util.function.BooleanSupplier streamWhile;

        public static Resp json(Object json) {
            return text(String.valueOf(json)).type("application/json; charset=utf-8");
        }

        public static Resp text(String s) {
            Resp r = new Resp();
            r.body = s.getBytes(StandardCharsets.UTF_8);
            r.type = "text/plain; charset=utf-8";
            return r;
        }

        public static Resp bytes(String type, byte[] data) {
            Resp r = new Resp();
            r.type = type;
            r.body = data;
            return r;
        }

        public static Resp status(int status, String msg) {
            Resp r = text(msg);
            r.status = status;
            return r;
        }

        public Resp type(String t) {
            type = t;
            return this;
        }

        public Resp header(String k, String v) {
            headers.put(k, v);
            return this;
        }
    }

    public interface Handler {
        Resp handle(Req r) throws Exception;
    }

    /** A socket.io event handler; data is what the client sent (a String for the SDK's JSON payloads). */
    public interface SockHandler {
        void on(SocketIOClient c, Object data) throws Exception;
    }

    /**
     * Told of every event the server emits (admin or parts) before it is sent, to update the state that answers
     * read; returns the payload to send (the given one, or one with missing fields filled in). to is the viewer id
     * the event goes to, or null for the whole namespace.
     */
    public interface EmitHook {
        Object emitted(String nspName, String event, Object payload, String to) throws Exception;
    }

    // ---------------------------------------------------------------- state

    public final String ip;
    public final Path dir;
    /** The seed data (stubs/server/seed.json), kept in memory; parts change it as the service runs. */
    public JSONObject seed;
    /** Rooms by id (objects of seed.rooms). */
    public final Map<String, JSONObject> rooms = new LinkedHashMap<>();
    /**
     * Logged-in sessions by session key: {key, kind, role, roomId, userId, viewerId, viewerName, ...}. Viewers have
     * role "student"; a session of any other role (publisher, host, teacher) is the teacher side of its room.
     * socket.io clients find their session by the sessionid query parameter.
     */
    public final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();
    /** What clients emitted, per namespace name: {event, data, viewerId, viewerName, time}. */
    public final Map<String, List<JSONObject>> events = new ConcurrentHashMap<>();
    /** Stored report events (query + body of every report call). */
    public final List<JSONObject> reports = new CopyOnWriteArrayList<>();
    /** Rooms whose stream is being pushed to the RTMP port (room id -> open connections). */
    public final Map<String, Integer> pushing = new ConcurrentHashMap<>();
    /** Called with (roomId, pushing) when a room's RTMP push starts or ends. */
    public final List<BiConsumer<String, Boolean>> pushHooks = new CopyOnWriteArrayList<>();
    /** Told of every emitted event. */
    public final List<EmitHook> emitHooks = new CopyOnWriteArrayList<>();

    private final Map<String, Handler> exact = new ConcurrentHashMap<>();
    private final Map<String, Handler> prefixes = new ConcurrentHashMap<>();
    public SocketIOServer io;

    public static final String STORE_PASS = "stubpass";
    public static final int HTTP_PORT = 80, HTTPS_PORT = 443, SOCKET_PORT = 8443, RTMP_PORT = 1935;
    /** Host names handed out in answers (all listed in stubs/hosts). */
    public static final String SOCKET_HOST = "socket.live-service.example", CDN_HOST = "cdn.live-service.example",
            RTMP_HOST = "rtmp.live-service.example";

    Main(String ip, Path dir) {
        this.ip = ip;
        this.dir = dir;
    }

    public static void main(String[] args) throws Exception {
        String ip = System.getenv().getOrDefault("STUB_IP", "127.0.0.1");
        Path dir = Paths.get(".");
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--ip")) ip = args[i + 1];
            if (args[i].equals("--dir")) dir = Paths.get(args[i + 1]);
        }
        try {
            new Main(ip, dir.toAbsolutePath().normalize()).start();
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    void start() throws Exception {
        seed = new JSONObject(Files.readString(dir.resolve("seed.json")));
        for (Object o : seed.getJSONArray("rooms")) {
            JSONObject room = (JSONObject) o;
            rooms.put(room.getString("id"), room);
        }
        Configuration cfg = new Configuration();
        cfg.setHostname(ip);
        cfg.setPort(SOCKET_PORT);
        cfg.setKeyStoreFormat("PKCS12");
        cfg.setKeyStore(new FileInputStream(keystore().toFile()));
        cfg.setKeyStorePassword(STORE_PASS);
        cfg.getSocketConfig().setReuseAddress(true);
        io = new SocketIOServer(cfg);

        route("/doc/*", this::pageImage);
        route("/media/*", this::media);
        for (Part p : PARTS) {
            p.register(this);
        }
        io.start();

        InetAddress addr = InetAddress.getByName(ip);
        HttpServer http = HttpServer.create(new InetSocketAddress(addr, HTTP_PORT), 64);
        http.createContext("/", ex -> serve(ex, false));
        http.setExecutor(Executors.newCachedThreadPool());
        HttpsServer https = HttpsServer.create(new InetSocketAddress(addr, HTTPS_PORT), 64);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", ex -> serve(ex, true));
        https.setExecutor(Executors.newCachedThreadPool());
        startRtmp(addr);
        http.start();
        https.start();
        System.out.println("stub server up on " + ip + " (http " + HTTP_PORT + ", https " + HTTPS_PORT
                + ", socket.io " + SOCKET_PORT + ", rtmp " + RTMP_PORT + ")");
    }

    Path keystore() {
        return dir.resolve("target/stub.p12");
    }

    SSLContext sslContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore().toFile())) {
            ks.load(in, STORE_PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASS.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    // ---------------------------------------------------------------- HTTP routing

    /**
     * Registers a handler. spec is "/path", "host/path" (only for that host), and either may end in "/*"
     * to take every path under it. Exact beats prefix, host-specific beats any-host, longer prefix beats shorter.
     */
    public void route(String spec, Handler h) {
        if (spec.endsWith("*")) {
            prefixes.put(spec.substring(0, spec.length() - 1), h);
        } else {
            exact.put(spec, h);
        }
    }

    Handler find(String host, String path) {
        Handler h = exact.get(host + path);
        if (h == null) h = exact.get(path);
        if (h != null) return h;
        String best = null;
        int bestScore = -1;
        for (String p : prefixes.keySet()) {
            boolean anyHost = p.startsWith("/");
            if (!(anyHost ? path : host + path).startsWith(p)) continue;
            int score = (anyHost ? p.length() : p.length() - host.length()) * 2 + (anyHost ? 0 : 1);
            if (score > bestScore) {
                best = p;
                bestScore = score;
            }
        }
        return best == null ? null : prefixes.get(best);
    }

    void serve(HttpExchange ex, boolean https) throws IOException {
        Resp resp;
        Req r = new Req();
        try {
            r.exchange = ex;
            r.https = https;
            r.method = ex.getRequestMethod();
            String host = ex.getRequestHeaders().getFirst("Host");
            r.host = host == null ? "" : host.replaceAll(":\\d+$", "").toLowerCase();
            r.path = ex.getRequestURI().getRawPath();
            r.rawQuery = ex.getRequestURI().getRawQuery();
            parseQuery(r.rawQuery, r.query);
            try (InputStream in = ex.getRequestBody()) {
                r.body = in.readAllBytes();
            }
            if (!r.path.startsWith("/admin/")
                    && "application/x-www-form-urlencoded".equals(ex.getRequestHeaders().getFirst("Content-Type"))) {
                parseQuery(r.bodyText(), r.query);
            }
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            if (cookie != null) {
                for (String c : cookie.split(";")) {
                    int eq = c.indexOf('=');
                    if (eq > 0) r.cookies.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim());
                }
            }
            Handler h = (https && r.path.startsWith("/admin/")) ? null : find(r.host, r.path);
            resp = h == null ? Resp.status(404, "no route " + r.host + r.path) : h.handle(r);
            if (resp == null) resp = Resp.status(404, "not found");
        } catch (Exception e) {
            e.printStackTrace();
            resp = Resp.status(500, String.valueOf(e));
        }
        System.out.println((https ? "https " : "http ") + r.method + " " + r.host + r.path
                + (r.rawQuery == null ? "" : "?" + r.rawQuery) + " -> " + resp.status);
        ex.getResponseHeaders().set("Content-Type", resp.type);
        resp.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        boolean head = "HEAD".equals(r.method);
        ex.sendResponseHeaders(resp.status, head ? -1 : resp.streamWhile != null ? 0 : resp.body.length == 0 ? -1 : resp.body.length);
        if (!head && resp.body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(resp.body);
                for (int ms = 0; resp.streamWhile != null && resp.streamWhile.getAsBoolean(); ms += 200) {
                    out.write(flvTag(9, ms, new byte[]{0x17, 1, 0, 0, 0}));
                    out.flush();
                    Thread.sleep(200);
                }
            } catch (IOException | InterruptedException e) {
                // the player went away
            }
        }
        ex.close();
    }

    static void parseQuery(String q, Map<String, String> into) {
        if (q == null || q.isEmpty()) return;
        for (String kv : q.split("&")) {
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq);
            String v = eq < 0 ? "" : kv.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                into.put(k, v);
            }
        }
    }

    // ---------------------------------------------------------------- socket.io

    /** The socket.io namespace "/name", created on first use. */
    public SocketIONamespace nsp(String name) {
        String n = name.startsWith("/") ? name : "/" + name;
        SocketIONamespace ns = io.getNamespace(n);
        return ns != null ? ns : io.addNamespace(n);
    }

    /** Listens to a client event on a namespace; every call is recorded in {@link #events} first. */
    public void on(SocketIONamespace ns, String event, SockHandler h) {
        String name = ns.getName().substring(1);
        ns.addEventListener(event, Object.class, (client, data, ack) -> {
            JSONObject s = session(client);
            record(name, new JSONObject().put("event", event).put("data", data == null ? JSONObject.NULL : parse(data))
                    .put("viewerId", s == null ? JSONObject.NULL : s.opt("viewerId"))
                    .put("viewerName", s == null ? JSONObject.NULL : s.opt("viewerName"))
                    .put("time", System.currentTimeMillis()));
            try {
                h.on(client, data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    void record(String nspName, JSONObject e) {
        events.computeIfAbsent(nspName, k -> new CopyOnWriteArrayList<>()).add(e);
        System.out.println("socket /" + nspName + " <- " + e);
    }

    /** The session of a socket client, from its sessionid query parameter. */
    public JSONObject session(SocketIOClient c) {
        String key = c.getHandshakeData().getSingleUrlParam("sessionid");
        return key == null ? null : sessions.get(key);
    }

    /** Sends an event to every client of a namespace (to == null) or to the clients of viewer id to; returns how many. */
    public int emit(String nspName, String event, Object payload, String to) {
        for (EmitHook h : emitHooks) {
            try {
                payload = h.emitted(nspName, event, payload, to);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        System.out.println("socket /" + nspName + " -> " + event + (to == null ? "" : " to " + to) + " " + payload);
        int n = 0;
        for (SocketIOClient c : nsp(nspName).getAllClients()) {
            JSONObject s = session(c);
            if (to == null || (s != null && to.equals(s.optString("viewerId")))) {
                emitTo(c, event, payload);
                n++;
            }
        }
        return n;
    }

    public int emit(String nspName, String event, Object payload) {
        return emit(nspName, event, payload, null);
    }

    /** Sends an event to one client (no hooks); a null payload sends the event without arguments. */
    public void emitTo(SocketIOClient c, String event, Object payload) {
        if (payload == null) {
            c.sendEvent(event);
        } else {
            c.sendEvent(event, wire(payload));
        }
    }

    /** Converts org.json values to what the socket.io encoder writes as JSON objects/arrays. */
    public static Object wire(Object o) {
        if (o instanceof JSONObject) return ((JSONObject) o).toMap();
        if (o instanceof JSONArray) return ((JSONArray) o).toList();
        return o;
    }

    /** Client payload (JSON text, or a decoded map/list) as a JSONObject/JSONArray when it is JSON, else as is. */
    public static Object parse(Object data) {
        if (data instanceof Map) return new JSONObject((Map<?, ?>) data);
        if (data instanceof List) return new JSONArray((List<?>) data);
        if (data instanceof String) {
            String s = ((String) data).trim();
            try {
                if (s.startsWith("{")) return new JSONObject(s);
                if (s.startsWith("[")) return new JSONArray(s);
            } catch (Exception ignored) {
                // not JSON: kept as the string
            }
        }
        return data;
    }

    /** Client payload as a JSONObject ({} when it is not one). */
    public static JSONObject obj(Object data) {
        Object o = parse(data);
        return o instanceof JSONObject ? (JSONObject) o : new JSONObject();
    }

    // ---------------------------------------------------------------- generated files

    /** URL of a document page image (served by {@link #pageImage}). */
    public String pageUrl(String docId, int page) {
        return "https://" + CDN_HOST + "/doc/" + docId + "/" + page + ".png";
    }

    /** Document by id, from any room's docs. */
    public JSONObject doc(String docId) {
        for (JSONObject room : rooms.values()) {
            for (Object d : room.optJSONArray("docs", new JSONArray())) {
                if (((JSONObject) d).getString("docId").equals(docId)) return (JSONObject) d;
            }
        }
        return null;
    }

    /** GET /doc/{docId}/{page}.png: a solid image of the page's seeded colour and the doc's size. */
    Resp pageImage(Req r) throws IOException {
        String[] p = r.path.split("/");
        JSONObject doc = p.length == 4 ? doc(p[2]) : null;
        if (doc == null) return null;
        int page = Integer.parseInt(p[3].replace(".png", ""));
        JSONArray pages = doc.getJSONArray("pages");
        if (page < 0 || page >= pages.length()) return null;
        Color color = Color.decode(pages.getJSONObject(page).getString("color"));
        BufferedImage img = new BufferedImage(doc.getInt("width"), doc.getInt("height"), BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = img.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return Resp.bytes("image/png", out.toByteArray());
    }

    /** URL of a seeded media file (served by {@link #media}). */
    public String mediaUrl(String name, boolean https) {
        return (https ? "https://" : "http://") + CDN_HOST + "/media/" + name + ".mp4";
    }

    /** GET /media/{name}.mp4: the seeded media entry as a small MP4 (duration and size in mvhd/tkhd). */
    Resp media(Req r) {
        String name = r.path.substring("/media/".length()).replace(".mp4", "");
        JSONObject m = seed.getJSONObject("media").optJSONObject(name);
        if (m == null) return null;
        return Resp.bytes("video/mp4", mp4(m.getLong("duration"), m.getInt("width"), m.getInt("height")));
    }

    /**
     * A small MP4: ftyp, moov (mvhd with the duration in ms, one video trak whose tkhd holds the size, an empty
     * sample table) and an empty mdat.
     */
    /** The head of a live FLV stream: file header (audio + video) and an onMetaData tag with the video size. */
    public static byte[] flv(int width, int height) {
        java.io.ByteArrayOutputStream amf = new java.io.ByteArrayOutputStream();
        amf.write(2);
        amfString(amf, "onMetaData");
        amf.write(8);
        amf.writeBytes(new byte[]{0, 0, 0, 2});
        amfNumber(amf, "width", width);
        amfNumber(amf, "height", height);
        amf.writeBytes(new byte[]{0, 0, 9});
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.writeBytes(new byte[]{'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0});
        out.writeBytes(flvTag(18, 0, amf.toByteArray()));
        return out.toByteArray();
    }

    private static void amfString(java.io.ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        out.write(b.length >> 8);
        out.write(b.length);
        out.writeBytes(b);
    }

    private static void amfNumber(java.io.ByteArrayOutputStream out, String name, double value) {
        amfString(out, name);
        out.write(0);
        long bits = Double.doubleToLongBits(value);
        for (int i = 7; i >= 0; i--) out.write((int) (bits >> (8 * i)));
    }

    /** One FLV tag followed by its previous-tag-size field. */
    static byte[] flvTag(int type, int timestampMs, byte[] data) {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(11 + data.length + 4);
        b.put((byte) type).put((byte) (data.length >> 16)).putShort((short) data.length);
        b.put((byte) (timestampMs >> 16)).putShort((short) timestampMs).put((byte) (timestampMs >> 24));
        b.put(new byte[3]).put(data).putInt(11 + data.length);
        return b.array();
    }

    public static byte[] mp4(long durationMs, int width, int height) {
        byte[] ftyp = box("ftyp", cat(ascii("isom"), i32(512), ascii("isomiso2mp41")));
        int[] matrix = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};
        ByteArrayOutputStream mvhd = new ByteArrayOutputStream();
        write(mvhd, i32(0), i32(0), i32(0), i32(1000), i32((int) durationMs), i32(0x10000), i16(0x100), new byte[10]);
        for (int v : matrix) write(mvhd, i32(v));
        write(mvhd, new byte[24], i32(2));
        ByteArrayOutputStream tkhd = new ByteArrayOutputStream();
        write(tkhd, i32(3), i32(0), i32(0), i32(1), i32(0), i32((int) durationMs), new byte[8], i16(0), i16(0), i16(0), i16(0));
        for (int v : matrix) write(tkhd, i32(v));
        write(tkhd, i32(width << 16), i32(height << 16));
        byte[] mdhd = box("mdhd", cat(i32(0), i32(0), i32(0), i32(1000), i32((int) durationMs), i16(0x55c4), i16(0)));
        byte[] hdlr = box("hdlr", cat(i32(0), i32(0), ascii("vide"), new byte[12], ascii("VideoHandler"), new byte[1]));
        byte[] dref = box("dref", cat(i32(0), i32(1), box("url ", i32(1))));
        byte[] stbl = box("stbl", cat(box("stsd", cat(i32(0), i32(0))), box("stts", cat(i32(0), i32(0))),
                box("stsc", cat(i32(0), i32(0))), box("stsz", cat(i32(0), i32(0), i32(0))), box("stco", cat(i32(0), i32(0)))));
        byte[] minf = box("minf", cat(box("vmhd", cat(i32(1), new byte[8])), box("dinf", dref), stbl));
        byte[] trak = box("trak", cat(box("tkhd", tkhd.toByteArray()), box("mdia", cat(mdhd, hdlr, minf))));
        byte[] moov = box("moov", cat(box("mvhd", mvhd.toByteArray()), trak));
        return cat(ftyp, moov, box("mdat", new byte[0]));
    }

    static byte[] box(String type, byte[] payload) {
        return cat(i32(8 + payload.length), ascii(type), payload);
    }

    static byte[] i32(int v) {
        return new byte[]{(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
    }

    static byte[] i16(int v) {
        return new byte[]{(byte) (v >>> 8), (byte) v};
    }

    static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, parts);
        return out.toByteArray();
    }

    static void write(ByteArrayOutputStream out, byte[]... parts) {
        for (byte[] p : parts) out.write(p, 0, p.length);
    }

    // ---------------------------------------------------------------- RTMP

    /**
     * Accepts RTMP connections and discards what they send. A connection whose first bytes name a room's
     * stream (or the room id) marks that room as pushing until it closes; {@link #pushHooks} are told.
     */
    void startRtmp(InetAddress addr) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(addr, RTMP_PORT), 50);
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> rtmpConnection(s), "rtmp-conn").start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, "rtmp-accept");
        t.setDaemon(true);
        t.start();
    }

    void rtmpConnection(Socket s) {
        String room = null;
        StringBuilder seen = new StringBuilder();
        byte[] buf = new byte[8192];
        try (Socket sock = s; InputStream in = sock.getInputStream()) {
            int n;
            while ((n = in.read(buf)) > 0) {
                if (room == null && seen.length() < 16384) {
                    seen.append(new String(buf, 0, n, StandardCharsets.ISO_8859_1));
                    room = rtmpRoom(seen.toString());
                    if (room != null) setPushing(room, 1);
                }
            }
        } catch (IOException ignored) {
            // connection dropped
        } finally {
            if (room != null) setPushing(room, -1);
        }
    }

    String rtmpRoom(String seen) {
        for (JSONObject room : rooms.values()) {
            JSONObject live = room.optJSONObject("live");
            if ((live != null && seen.contains(live.getString("stream"))) || seen.contains(room.getString("id"))) {
                return room.getString("id");
            }
        }
        return null;
    }

    void setPushing(String room, int delta) {
        int now = pushing.merge(room, delta, Integer::sum);
        if ((delta > 0 && now == 1) || (delta < 0 && now == 0)) {
            for (BiConsumer<String, Boolean> h : pushHooks) h.accept(room, now > 0);
        }
    }

    /** A copy of a list for iteration in answers. */
    public static <T> List<T> copy(List<T> l) {
        return l == null ? Collections.emptyList() : new ArrayList<>(l);
    }
}
