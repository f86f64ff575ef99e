/*
 * STAND-IN for the robot's server: a small working replacement on loopback (127.0.0.1, a free port
 * chosen at start). It serves the REST paths the app's Retrofit services declare and the speed-test
 * paths, over the data in stubs/test/resources/server.json (users, robots, games). The files it
 * serves are built at start from that data (a zip of a game's "entries", or its "text"), each game
 * publishing the MD5 of its file; it inserts and updates the robots' game records, sets tutorial
 * flags, and keeps the fields of every api request (analytics, stats, ...) in `received`.
 * Point the app at it with System.setProperty("app.key4", server.url()).
 * Its chat web socket (a second free loopback port, System.setProperty("app.key3", server.wsUrl()))
 * speaks the app's chat protocol: a LD_DETAILS / LD_DETAILS_NEW login checked against the users
 * is answered {"message":"id>>>base64 AES key>>>mode"} with a fresh key per login, or refused;
 * after it each frame is read (AES/ECB/PKCS5 in mode 1) and answered {"message":"id>>>answer"}
 * (encrypted in mode 1), id being the frame's number in the session (the login is 1). There is
 * no chat brain: a phrase is answered from its own words, a question ("what/who/where/when/why/
 * how ...") in plain text, anything else as an XML block of expressions (its TTS, a delay); the
 * graph commands start and end a graph (its "start_graph:" / "end_graph:" expressions; a phrase
 * said in a graph completes it), a popup graph is answered "Graph_Popup~node", Start_Convo with a
 * greeting, End_Convo with "end_conversation", get_recommendation from the last phrase, and a
 * location is only kept. An answer that takes longer than DEADLINE_MS
 * (thinkMs) is preceded by the notice "chat:timeout::id"; a silent chat answers nothing. Frames,
 * the text read from them and the replies (before encryption) are kept in `frames`, `messages`
 * and `answers`.
 */
package server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.MILLISECONDS;

/**
 * start() reads server.json with Gson, and the constructor builds every served file and its MD5
 * before binding, so a download reply's hash always matches the bytes later served under /files/.
 * Requests pass one at a time through the synchronized handle, which merges query and form fields
 * into one map, records it under its path, and serialises api's map to JSON, or answers 404 when
 * there is no result. Each chat connection has a Session holding its key, mode, frame counter and
 * graph. The first login's key reply goes out unencrypted because the session's mode is set only
 * after it is sent. Later answers are scheduled on one thread after thinkMs.
 */
public class RobotServer {
    public static final String DATA = "stubs/test/resources/server.json";

    public static class Data {
        public List<User> users = new ArrayList<>();
        public List<Robot> robots = new ArrayList<>();
        public List<Game> games = new ArrayList<>();
    }

    public static class User {
        public String email, password, tutorial;
        public Map<String, Object> configuration = new LinkedHashMap<>();
        /** The parameter records, by robot. */
        public Map<String, List<Map<String, String>>> parameters = new LinkedHashMap<>();
    }

    public static class Robot {
        public String id, owner;
        public List<String> games = new ArrayList<>();
        /** The robot's record of each game, by game id; keys as the app posts them. */
        public Map<String, Map<String, String>> records = new LinkedHashMap<>();
    }

    public static class Game {
        public String id, name, type, GameVersion, iVersion, description, file, text, md5;
        public int GameRangeMin, No_Images;
        /** A "text" file holds the text this many times (once when absent). */
        public int repeat;
        public Map<String, String> entries;
    }

    public final Data data;
    /** The files served, by name (under /files/ and /speed_test/download/). */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** The fields of each api request, by path ("/api/stats", ...), in order of arrival. */
    public final Map<String, List<Map<String, String>>> received = new ConcurrentHashMap<>();

    /** The chat's frames as they came, the text read from each, and each reply before encryption. */
    public final List<String> frames = new CopyOnWriteArrayList<>();
    public final List<String> messages = new CopyOnWriteArrayList<>();
    public final List<String> answers = new CopyOnWriteArrayList<>();
    /** The encryption mode given at each login: 1 AES/ECB/PKCS5, 0 none. */
    public volatile int mode = 1;
    /** How long the chat takes to answer; past DEADLINE_MS it first tells the app "chat:timeout::id". */
    public volatile long thinkMs = 0;
    /** The chat is down: frames are read and kept, nothing is answered. */
    public volatile boolean silent = false;
    /** A slow line: each speed-test file's body comes this long after its headers. */
    public volatile long lineMs = 0;
    public static final long DEADLINE_MS = 1000;
    public final WebSocketServer chat;

    private static byte[] image;
    private final Gson gson = new Gson();
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final ScheduledExecutorService replies = Executors.newSingleThreadScheduledExecutor();
    private final HttpServer http;
    private final int chatPort;
    private final Map<WebSocket, Session> sessions = new ConcurrentHashMap<>();

    /** One chat connection: who logged in, its key and mode, the frame count, the graph it is in. */
    private static class Session {
        User user;
        SecretKeySpec key;
        int mode, count;
        String graph, last;
    }

    private RobotServer(Data data) throws IOException {
        this.data = data;
        for (Game g : data.games) {
            if (g.file != null) {
                files.put(g.file, g.entries != null ? zip(g.entries) : g.text.repeat(Math.max(1, g.repeat)).getBytes(UTF_8));
                g.md5 = md5(files.get(g.file));
            }
        }
        if (image == null) {
            image = image();
        }
        files.put("random750x750.jpg", image);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
        // Java-WebSocket 1.3.0 does not report the port it bound for 0: pick a free one first.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            chatPort = free.getLocalPort();
        }
        chat = new WebSocketServer(new InetSocketAddress("127.0.0.1", chatPort)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                sessions.put(conn, new Session());
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                sessions.remove(conn);
            }

            @Override
            public void onMessage(WebSocket conn, String frame) {
                try {
                    chat(conn, sessions.get(conn), frame);
                } catch (GeneralSecurityException e) {
                    System.out.println("[Server] unreadable chat frame: " + e);
                }
            }

            @Override
            public void onError(WebSocket conn, Exception e) {
                System.out.println("[Server] chat: " + e);
            }
        };
        chat.start();
    }

    /** Loads the data file and starts serving. */
    public static RobotServer start() throws IOException {
        try (Reader in = new FileReader(DATA, UTF_8)) {
            return new RobotServer(new Gson().fromJson(in, Data.class));
        }
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        replies.shutdownNow();
        try {
            // Java-WebSocket 1.3.0's stop() closes the connections while it holds their set, and a
            // connection closing by itself takes the two locks the other way round: close them, and let
            // them go, first.
            List<WebSocket> open;
            synchronized (chat.connections()) {
                open = new ArrayList<>(chat.connections());
            }
            for (WebSocket c : open) {
                c.close();
            }
            for (int i = 0; i < 100 && !chat.connections().isEmpty(); i++) {
                Thread.sleep(20);
            }
            chat.stop();
        } catch (IOException | InterruptedException e) {
            System.out.println("[Server] chat stop: " + e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String wsUrl() {
        return "ws://127.0.0.1:" + chatPort;
    }

    public User user(String email) {
        return data.users.stream().filter(u -> u.email.equals(email)).findFirst().orElse(null);
    }

    public Robot robot(String id) {
        return data.robots.stream().filter(r -> r.id.equals(id)).findFirst().orElse(null);
    }

    public Game game(String id) {
        return data.games.stream().filter(g -> g.id.equals(id)).findFirst().orElse(null);
    }

    public List<Map<String, String>> received(String path) {
        return received.computeIfAbsent(path, k -> new CopyOnWriteArrayList<>());
    }

    /** The requests on a path once at least n have come, or as they stand after 30 s. */
    public List<Map<String, String>> await(String path, int n) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (received(path).size() < n && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return received(path);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        Object out;
        if (path.startsWith("/api/")) {
            String query = ex.getRequestURI().getRawQuery();
            Map<String, String> in = params((query == null ? "" : query) + "&" + new String(body, UTF_8));
            received(path).add(in);
            out = api(path, ex.getRequestMethod(), in);
        } else if (path.equals("/speed_test/upload.php")) {
            out = ("received " + body.length + " bytes").getBytes(UTF_8);
        } else if (path.startsWith("/files/") || path.startsWith("/speed_test/download/")) {
            out = files.get(path.substring(path.lastIndexOf('/') + 1));
        } else {
            out = null;
        }
        byte[] reply = out instanceof byte[] ? (byte[]) out : out == null ? null : gson.toJson(out).getBytes(UTF_8);
        if (reply == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", out instanceof byte[] ? "application/octet-stream" : "application/json");
            ex.sendResponseHeaders(200, reply.length);
            if (path.startsWith("/speed_test/download/")) {
                try {
                    Thread.sleep(lineMs);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            ex.getResponseBody().write(reply);
        }
        ex.close();
    }

    private Map<String, Object> api(String path, String method, Map<String, String> in) {
        User u = user(in.containsKey("email") ? in.get("email") : in.get("username"));
        Robot r = robot(in.get("robot_id"));
        Map<String, Object> out;
        switch (path) {
            case "/api/login":
                boolean known = u != null && u.password.equals(in.get("password"));
                return reply(known, known ? "logged in" : "wrong email or password");
            case "/api/app_configuration":
                out = reply(u != null, u != null ? "configuration" : "no such user");
                out.put("configuration", u == null ? null : u.configuration);
                return out;
            case "/api/parameters":
                List<Map<String, String>> records = u == null ? null : u.parameters.get(in.get("robot"));
                out = reply(records != null, records != null ? records.size() + " records" : "no parameters");
                out.put("records", records);
                return out;
            case "/api/analytics":
                return reply(true, "event kept");
            case "/api/stats":
                return reply(r != null, r != null ? "stats kept" : "no such robot");
            case "/api/tutorial":
                if (u != null && method.equals("POST")) {
                    u.tutorial = "1";
                }
                out = reply(u != null, u != null ? "tutorial" : "no such user");
                out.put("flag", u == null ? null : u.tutorial);
                return out;
            case "/api/app_version":
                Game app = data.games.stream().filter(g -> "apk".equals(g.type) && g.description.equals(in.get("package")))
                        .findFirst().orElse(null);
                out = reply(app != null, app != null ? app.name : "no such package");
                out.put("version", app == null ? null : app.iVersion);
                return out;
            case "/api/game_status":
                if (r == null) {
                    return reply(false, "robot not found");
                }
                List<Map<String, Object>> games = new ArrayList<>();
                for (String id : r.games) {
                    Game g = game(id);
                    Map<String, String> record = r.records.get(id);
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("id", g.id);
                    m.put("gameName", g.name);
                    m.put("GameVersion", g.GameVersion);
                    m.put("iVersion", g.iVersion);
                    m.put("flag", record == null ? null : record.get("status"));
                    m.put("status", record);
                    games.add(m);
                }
                out = reply(true, games.size() + " games");
                out.put("botName", r.id);
                out.put("game", games);
                return out;
            case "/api/download":
                Game g = game(in.get("game_id"));
                if (u == null || !u.password.equals(in.get("password")) || r == null || !u.email.equals(r.owner)
                        || g == null || !r.games.contains(g.id)) {
                    out = reply(false, "no download");
                    out.put("iGameId", "error");
                    return out;
                }
                out = reply(true, g.name);
                out.put("iGameId", g.id);
                out.put("vName", g.name);
                out.put("Version", g.GameVersion);
                out.put("iVersion", g.iVersion);
                out.put("Type", g.type);
                out.put("vDescription", g.description);
                out.put("GameRangeMin", g.GameRangeMin);
                out.put("vImage", g.No_Images);
                if (g.file != null) {
                    out.put("Hash_code", g.md5);
                    out.put("response", url() + "/files/" + g.file);
                    out.put("Location", url() + "/files/" + g.file);
                    out.put("size", files.get(g.file).length);
                }
                return out;
            case "/api/robot_game/insert":
            case "/api/robot_game/update":
                String id = in.get("iGameId");
                boolean insert = path.endsWith("insert");
                boolean done = r != null && r.games.contains(id) && r.records.containsKey(id) != insert;
                if (done) {
                    Map<String, String> record = new LinkedHashMap<>(in);
                    record.remove("robot_id");
                    r.records.computeIfAbsent(id, k -> new LinkedHashMap<>()).putAll(record);
                }
                return reply(done, done ? "record kept" : "no such record");
            default:
                return null;
        }
    }

    private void chat(WebSocket conn, Session s, String frame) throws GeneralSecurityException {
        frames.add(frame);
        int id = ++s.count;
        String text = s.mode == 1 ? aes(Cipher.DECRYPT_MODE, s.key, frame) : frame;
        messages.add(text);
        System.out.println("[Server] chat <- " + text);
        if (silent) {
            return;
        }
        if (text.startsWith("LD_DETAILS")) {
            // LD_DETAILS:email,password or LD_DETAILS_NEW:email,password[,robot,app version]
            String[] login = text.substring(text.indexOf(':') + 1).split(",");
            User u = user(login[0]);
            if (u == null || login.length < 2 || !u.password.equals(login[1])) {
                send(conn, s, "wrong email or password");
                return;
            }
            byte[] key = new byte[16];
            new SecureRandom().nextBytes(key);
            s.user = u;
            s.key = new SecretKeySpec(key, "AES");
            send(conn, s, id + ">>>" + Base64.getEncoder().encodeToString(key) + ">>>" + mode);
            s.mode = mode;
            return;
        }
        if (s.user == null) {
            send(conn, s, "not logged in");
            return;
        }
        List<String> out = answer(s, text);
        long think = thinkMs;
        if (think > DEADLINE_MS) {
            replies.schedule(() -> conn.send("chat:timeout::" + id), DEADLINE_MS, MILLISECONDS);
        }
        replies.schedule(() -> {
            for (String a : out) {
                send(conn, s, id + ">>>" + a);
            }
            return null;
        }, think, MILLISECONDS);
    }

    /** The replies to one message of a logged-in session (none for a location). */
    private List<String> answer(Session s, String text) {
        if (text.startsWith("V2_PROCESS:")) {
            text = text.substring("V2_PROCESS:".length(), text.lastIndexOf("^^"));
        }
        String[] command = text.split(":", 2);
        switch (command[0]) {
            case "Start_Graph":
                s.graph = command[1];
                return List.of(say("start_graph:" + command[1]));
            case "Start_Graph1":
                return List.of("Graph_Popup~" + command[1]);
            case "END_EVENT":
            case "COMPLETE_EVENT":
                s.graph = null;
                return List.of(say("end_graph:" + graph(command[1]) + (command[0].equals("END_EVENT") ? "_end" : "_complete_end")));
            case "Start_Convo":
                return List.of(say("Hello, what shall we talk about?"));
            case "End_Convo":
                return List.of(say("end_conversation"));
            case "get_recommendation":
                return List.of("GET_RECOMMENDATION~" + (s.last == null ? "null" : "Ask me about " + s.last));
            default:
                if (text.startsWith("update_location~")) {
                    return List.of();
                }
        }
        s.last = text;
        List<String> out = new ArrayList<>();
        out.add(text.matches("(?i)(what|who|where|when|why|how)\\b.*") ? "I wonder " + text + " too."
                : "<block><expression>" + tts("You said " + text + ".") + "</expression><expression>delay=500</expression></block>");
        if (s.graph != null) {
            out.add(say("end_graph:" + graph(s.graph) + "_complete_end"));
            s.graph = null;
        }
        return out;
    }

    /** A graph's name without the "_start" of its first node. */
    private static String graph(String node) {
        return node.endsWith("_start") ? node.substring(0, node.length() - "_start".length()) : node;
    }

    private String say(String text) {
        return "<block><expression>" + tts(text) + "</expression></block>";
    }

    /** One TTS expression in the JSON form of the app's ExpressionMsg (spoken and shown text). */
    private String tts(String text) {
        Map<String, Object> frame = Map.of("id", 0, "length", text.getBytes(UTF_8).length, "time", 0, "data", text, "data_dsp", text);
        return gson.toJson(Map.of("tx", Map.of("seqCount", 1, "loop", 0, "seq", List.of(frame))));
    }

    private void send(WebSocket conn, Session s, String text) throws GeneralSecurityException {
        answers.add(text);
        System.out.println("[Server] chat -> " + text);
        conn.send(gson.toJson(Map.of("message", s.mode == 1 ? aes(Cipher.ENCRYPT_MODE, s.key, text) : text)));
    }

    /** AES/ECB/PKCS5 as the app does it, the cipher text in Base64. */
    private static String aes(int op, SecretKeySpec key, String text) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(op, key);
        return op == Cipher.ENCRYPT_MODE ? Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(UTF_8)))
                : new String(cipher.doFinal(Base64.getDecoder().decode(text)), UTF_8);
    }

    private static Map<String, Object> reply(boolean success, String message) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("status", success ? "success" : "error");
        out.put("message", message);
        return out;
    }

    private static Map<String, String> params(String query) {
        Map<String, String> p = new LinkedHashMap<>();
        for (String pair : query.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                p.put(URLDecoder.decode(pair.substring(0, i), UTF_8), URLDecoder.decode(pair.substring(i + 1), UTF_8));
            }
        }
        return p;
    }

    private static byte[] zip(Map<String, String> entries) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            for (Map.Entry<String, String> e : entries.entrySet()) {
                z.putNextEntry(new ZipEntry(e.getKey()));
                z.write(e.getValue().getBytes(UTF_8));
            }
        }
        return b.toByteArray();
    }

    private static String md5(byte[] bytes) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The speed test's download: a 750x750 JPEG of noise, built once. */
    private static byte[] image() throws IOException {
        BufferedImage img = new BufferedImage(750, 750, BufferedImage.TYPE_INT_RGB);
        Random noise = new Random(750);
        for (int x = 0; x < 750; x++) {
            for (int y = 0; y < 750; y++) {
                img.setRGB(x, y, noise.nextInt());
            }
        }
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", jpg);
        return jpg.toByteArray();
    }
}
