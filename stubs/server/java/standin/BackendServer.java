/*
 * Stand-in backend (test support, not app code): one local HTTP server standing in for the app's
 * Moodle-style web-service backend and for the video host (SERVER.md). Plain JDK HttpServer on
 * 127.0.0.1; state comes fresh from stubs/server/seed.json (or -Dstandin.seed=<file>) at each start,
 * and the files it names are served from the "files" folder next to the seed.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendServer {
    private static final String JSON = "application/json; charset=utf-8";
    private static final Pattern VIDEO_CONFIG = Pattern.compile("/video/([A-Za-z0-9_-]+)/config/?");
    private static final Pattern SAFE_NAME = Pattern.compile("[A-Za-z0-9_.-]+");

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Api api;
    private final Path files;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Reply> replies = new ConcurrentHashMap<>();

    private record Reply(int status, String body) {}

    private BackendServer(int port, Path seed) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        api = new Api(new Store(seed, "http://127.0.0.1:" + http.getAddress().getPort() + "/"));
        files = seed.toAbsolutePath().getParent().resolve("files");
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in backend listening on http://127.0.0.1:" + server.port() + "/");
    }

    /** Starts a server with fresh seed state on the port (0: any free port); returns at once. */
    public static BackendServer start(int port) throws IOException {
        return start(port, Paths.get(System.getProperty("standin.seed", "stubs/server/seed.json")));
    }

    public static BackendServer start(int port, Path seed) throws IOException {
        return new BackendServer(port, seed);
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The OTP the backend would text to that phone: the last one wsapp_request_otp made for it. */
    public String otpSentTo(String phone) {
        return api.otpSentTo(phone);
    }

    /** Every request received so far, as "METHOD /path?raw-query", oldest first. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** From now on, requests whose "METHOD /path?raw-query" or body contains match get this body instead. */
    public void reply(String match, String body) {
        reply(match, 200, body);
    }

    /** The same, with this HTTP status ("" matches every request). */
    public void reply(String match, int status, String body) {
        replies.put(match, new Reply(status, body));
    }

    private void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            String raw = x.getRequestURI().getRawQuery();
            String line = x.getRequestMethod() + " " + path + (raw == null ? "" : "?" + raw);
            requests.add(line);
            byte[] body = x.getRequestBody().readAllBytes();
            Map<String, String> q = parse(raw, new HashMap<>());
            String type = x.getRequestHeaders().getFirst("Content-Type");
            String text = new String(body, StandardCharsets.UTF_8);
            for (Map.Entry<String, Reply> reply : replies.entrySet()) {
                if (line.contains(reply.getKey()) || text.contains(reply.getKey())) {
                    send(x, reply.getValue().status(), JSON, reply.getValue().body().getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            if (type != null && type.contains("x-www-form-urlencoded")) parse(text, q);
            Matcher video = VIDEO_CONFIG.matcher(path);
            if (path.equals("/login/public_token.php")) {
                json(x, api.publicToken());
            } else if (path.equals("/login/token.php")) {
                json(x, api.login(q));
            } else if (path.equals("/webservice/rest/server.php")) {
                json(x, api.call(q, body));
            } else if (video.matches()) {
                json(x, api.videoConfig(video.group(1)));
            } else if (path.startsWith("/files/") && SAFE_NAME.matcher(path.substring(7)).matches()) {
                file(x, files.resolve(path.substring(7)));
            } else if (path.startsWith("/media/") && path.endsWith(".mp4") && api.mediaFile(path.substring(7, path.length() - 4)) != null) {
                file(x, files.resolve(api.mediaFile(path.substring(7, path.length() - 4))));
            } else if (path.startsWith("/pictures/") && api.picture(path.substring(10)) != null) {
                send(x, 200, type(path), api.picture(path.substring(10)));
            } else {
                send(x, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(x, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            x.close();
        }
    }

    private static void json(HttpExchange x, Object reply) throws IOException {
        String text = reply instanceof String ? (String) reply : Json.write(reply);
        send(x, 200, JSON, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void file(HttpExchange x, Path f) throws IOException {
        if (!Files.isRegularFile(f)) {
            send(x, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] data = Files.readAllBytes(f);
        String range = x.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        x.getResponseHeaders().set("Accept-Ranges", "bytes");
        // Only a single "bytes=from-to" or "bytes=from-" range is honoured here. A suffix range, a
        // list of ranges, or a start at or past the end of the file gets the whole file with
        // status 200, whereas common HTTP servers answer an unsatisfiable start with 416.
        if (m != null && m.matches() && Long.parseLong(m.group(1)) < data.length) {
            int from = Integer.parseInt(m.group(1));
            int to = m.group(2).isEmpty() ? data.length - 1 : (int) Math.min(data.length - 1, Long.parseLong(m.group(2)));
            x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            byte[] part = new byte[to - from + 1];
            System.arraycopy(data, from, part, 0, part.length);
            send(x, 206, type(f.toString()), part);
        } else {
            send(x, 200, type(f.toString()), data);
        }
    }

    private static String type(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "png": return "image/png";
            case "jpg":
            case "jpeg": return "image/jpeg";
            case "pdf": return "application/pdf";
            case "epub": return "application/epub+zip";
            case "mp4": return "video/mp4";
            case "m4a": return "audio/mp4";
            default: return "application/octet-stream";
        }
    }

    private static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        if (x.getRequestMethod().equals("HEAD")) {
            x.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            x.sendResponseHeaders(status, -1);
            return;
        }
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) x.getResponseBody().write(body);
    }

    /** Query/form decoding: "+" is a space, %XX a byte (UTF-8), anything else (e.g. raw [ ]) kept. */
    static Map<String, String> parse(String raw, Map<String, String> into) {
        if (raw == null) return into;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            into.put(decode(eq < 0 ? part : part.substring(0, eq)), eq < 0 ? "" : decode(part.substring(eq + 1)));
        }
        return into;
    }

    private static String decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '+') {
                out.write(' ');
            } else if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                int cp = s.codePointAt(i);
                byte[] b = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
                i += Character.charCount(cp) - 1;
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }
}
