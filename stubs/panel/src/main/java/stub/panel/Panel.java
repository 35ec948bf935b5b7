/*
 * Stand-in for GateMC's web panel, not the real one: its plugin HTTP API on 127.0.0.1:PORT and its WebSocket
 * gateway on 127.0.0.1:PORT+1, computing its answers from what the plug-in sent and printing what it receives.
 *   java -jar panel-all.jar PORT KEY [LATEST_VERSION [BLOCKED_WORD...]]
 * Console: say FROM TEXT (web chat), cmd COMMAND (a remote command), version V, block WORD,
 * unlist NAME (drops the blacklist reports of that player name), stop.
 */
package stub.panel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public final class Panel extends WebSocketServer {
    private final String key;
    private volatile String latest;
    private final Set<String> blocked = ConcurrentHashMap.newKeySet();
    /** Bind code to the player it was made for. */
    private final Map<String, JsonObject> codes = new ConcurrentHashMap<>();
    /** Player UUID to the web accounts bound to it. */
    private final Map<String, Integer> bound = new ConcurrentHashMap<>();
    private final Map<String, Boolean> ops = new ConcurrentHashMap<>();
    private final List<JsonObject> reports = new CopyOnWriteArrayList<>();
    private final List<JsonObject> uploads = new CopyOnWriteArrayList<>();
    private final Set<WebSocket> plugins = ConcurrentHashMap.newKeySet();
    private final AtomicInteger commandIds = new AtomicInteger();

    private Panel(int port, String key, String latest) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port + 1));
        this.key = key;
        this.latest = latest;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Panel panel = new Panel(port, args[1], args.length > 2 ? args[2] : "1.0.0");
        for (int i = 3; i < args.length; i++) panel.blocked.add(args[i].toLowerCase(Locale.ROOT));
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", exchange -> {
            try {
                panel.serve(exchange);
            } catch (RuntimeException e) {
                print("error on " + exchange.getRequestURI() + ": " + e);
                panel.reply(exchange, 400, message("bad request"));
            }
        });
        http.start();
        panel.start();
        print("panel API on http://127.0.0.1:" + port + ", gateway on ws://127.0.0.1:" + (port + 1));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) panel.console(line.trim().split(" ", 3));
    }

    private void console(String[] words) {
        switch (words[0]) {
            case "say" -> {
                JsonObject packet = packet("WEB_CHAT");
                packet.addProperty("from", words[1]);
                if (words.length > 2) packet.addProperty("msg", words[2]);
                plugins.forEach(socket -> socket.send(packet.toString()));
            }
            case "cmd" -> {
                JsonObject packet = packet("REMOTE_COMMAND");
                packet.addProperty("id", String.valueOf(commandIds.incrementAndGet()));
                packet.addProperty("command", String.join(" ", List.of(words).subList(1, words.length)));
                plugins.forEach(socket -> socket.send(packet.toString()));
            }
            case "version" -> latest = words[1];
            case "block" -> blocked.add(words[1].toLowerCase(Locale.ROOT));
            case "unlist" -> print("unlisted " + words[1] + ": " + reports.removeIf(report -> same(report, "player_name", words[1])));
            case "stop" -> System.exit(0);
            default -> print("commands: say FROM TEXT, cmd COMMAND, version V, block WORD, unlist NAME, stop");
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject body = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        String site = "http://" + exchange.getRequestHeaders().getFirst("Host");
        if (path.equals("/bind.php")) {
            // The page a player opens from the link in the game; opening it binds the player.
            JsonObject player = codes.remove(query.getOrDefault("code", ""));
            if (player == null) {
                reply(exchange, 404, message("unknown or used code"));
                return;
            }
            bound.merge(player.get("player_uuid").getAsString(), 1, Integer::sum);
            print("bound " + player.get("player_name").getAsString());
            reply(exchange, 200, message("bound " + player.get("player_name").getAsString()));
            return;
        }
        if (!key.equals(exchange.getRequestHeaders().getFirst("X-Plugin-Key"))) {
            print("refused " + path + ": wrong plugin key");
            reply(exchange, 403, message("invalid plugin key"));
            return;
        }
        JsonObject answer = new JsonObject();
        switch (path) {
            case "/api/plugin_bind_link.php" -> {
                String code = String.format("%06d", ThreadLocalRandom.current().nextInt(1_000_000));
                codes.put(code, body);
                answer.addProperty("url", site + "/bind.php?code=" + code);
                answer.addProperty("code", code);
                answer.addProperty("expires_in", 600);
                print("bind link for " + body.get("player_name").getAsString() + ": " + code);
            }
            case "/api/plugin_op_update.php" -> {
                String uuid = body.get("player_uuid").getAsString();
                ops.put(uuid, body.get("is_op").getAsBoolean());
                answer.addProperty("updated", bound.getOrDefault(uuid, 0));
                print("op update " + uuid + " is_op=" + ops.get(uuid) + " updated=" + answer.get("updated"));
            }
            case "/api/plugin_status_report.php" -> print("status report " + body);
            case "/api/plugin_release.php" -> {
                answer.addProperty("version", latest);
                print("release query: " + latest);
            }
            case "/api/plugin_blacklist_query.php" -> {
                long hits = reports.stream().filter(report -> same(report, "uuid", query.get("uuid"))
                        || same(report, "player_name", query.get("name")) || same(report, "ip", query.get("ip"))).count();
                answer.addProperty("hit", hits);
                print("blacklist query " + query.get("name") + ": hit " + hits);
            }
            case "/api/plugin_blacklist_report.php" -> {
                reports.add(body);
                print("blacklist report " + body);
            }
            case "/api/plugin_risk_model_manifest.php" -> {
                answer.addProperty("version", "stub-1");
                answer.addProperty("url", site + "/risk-model.properties");
            }
            case "/risk-model.properties" -> {
                try (InputStream model = Panel.class.getResourceAsStream("/risk-model.properties")) {
                    byte[] bytes = model.readAllBytes();
                    print("risk model downloaded");
                    exchange.sendResponseHeaders(200, bytes.length);
                    exchange.getResponseBody().write(bytes);
                    exchange.close();
                    return;
                }
            }
            case "/api/plugin_risk_ban_upload.php" -> {
                uploads.add(body);
                print("risk upload " + body.get("player_name").getAsString() + ": "
                        + body.getAsJsonArray("profiles").size() + " profiles " + body);
            }
            default -> {
                reply(exchange, 404, message("unknown path " + path));
                return;
            }
        }
        reply(exchange, 200, answer);
    }

    /** A report field equal to the query's value, ignoring case; blank values never match. */
    private static boolean same(JsonObject report, String field, String value) {
        return value != null && !value.isBlank() && report.has(field) && report.get(field).getAsString().equalsIgnoreCase(value);
    }

    private void reply(HttpExchange exchange, int status, JsonObject answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static JsonObject message(String text) {
        JsonObject answer = new JsonObject();
        answer.addProperty("message", text);
        return answer;
    }

    private static JsonObject packet(String type) {
        JsonObject packet = new JsonObject();
        packet.addProperty("type", type);
        return packet;
    }

    private static synchronized void print(String line) {
        System.out.println(line);
    }

    @Override
    public void onMessage(WebSocket socket, String text) {
        JsonObject packet = JsonParser.parseString(text).getAsJsonObject();
        String type = packet.get("type").getAsString();
        if (type.equals("PLUGIN_AUTH")) {
            boolean ok = key.equals(packet.get("key").getAsString());
            JsonObject answer = packet("SYS");
            answer.addProperty("msg", ok ? "AUTH_OK" : "AUTH_FAILED");
            socket.send(answer.toString());
            print(ok ? "gateway: plugin authenticated" : "gateway: wrong plugin key, closed");
            if (ok) plugins.add(socket);
            else socket.close();
            return;
        }
        // Anything else counts only from an authenticated plug-in.
        if (!plugins.contains(socket)) return;
        switch (type) {
            case "GAME_CHAT" -> {
                String message = packet.get("msg").getAsString();
                print("game chat <" + packet.get("player").getAsString() + "> " + message);
                if (blocked.stream().anyMatch(message.toLowerCase(Locale.ROOT)::contains)) {
                    JsonObject answer = packet("MODERATION_BLOCKED");
                    answer.add("player", packet.get("player"));
                    socket.send(answer.toString());
                }
            }
            case "REMOTE_LOG_BATCH" -> packet.getAsJsonArray("lines").forEach(line -> print(
                    (packet.get("snapshot").getAsBoolean() ? "log snapshot| " : "log| ") + line.getAsString()));
            case "REMOTE_COMMAND_RESULT" -> print("command result " + packet);
            default -> { }
        }
    }

    @Override public void onOpen(WebSocket socket, ClientHandshake handshake) { print("gateway: connection opened"); }
    @Override public void onClose(WebSocket socket, int code, String reason, boolean remote) { plugins.remove(socket); print("gateway: connection closed"); }
    @Override public void onError(WebSocket socket, Exception error) { print("gateway error: " + error); }
    @Override public void onStart() { }
}
