/*
 * STAND-IN for the robot's server: a small working replacement on loopback (127.0.0.1, a free port
 * chosen at start). It serves the REST paths the app's Retrofit services declare and the speed-test
 * paths, over the data in stubs/test/resources/server.json (users, robots, games). The files it
 * serves are built at start from that data (a zip of a game's "entries", or its "text"), each game
 * publishing the MD5 of its file; it inserts and updates the robots' game records, sets tutorial
 * flags, and keeps the fields of every api request (analytics, stats, ...) in `received`.
 * Point the app at it with System.setProperty("app.key4", server.url()).
 */
package server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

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
        public Map<String, String> entries;
    }

    public final Data data;
    /** The files served, by name (under /files/ and /speed_test/download/). */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** The fields of each api request, by path ("/api/stats", ...), in order of arrival. */
    public final Map<String, List<Map<String, String>>> received = new ConcurrentHashMap<>();

    private static byte[] image;
    private final Gson gson = new Gson();
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final HttpServer http;

    private RobotServer(Data data) throws IOException {
        this.data = data;
        for (Game g : data.games) {
            if (g.file != null) {
                files.put(g.file, g.entries != null ? zip(g.entries) : g.text.getBytes(UTF_8));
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
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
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
                    u.tutorial = "0";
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
