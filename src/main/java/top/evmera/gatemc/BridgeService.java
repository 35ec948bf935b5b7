/*
 * Keeps a WebSocket link to the gateway, authenticates with the configured key, and relays chat
 * both ways, remote console commands and console log batches. Connecting, pings, reconnects and
 * log polling all run on one daemon scheduler thread. Incoming frames are joined in buffer and
 * then dispatched by type. A non-null socket marks a live link, and authenticated marks that
 * AUTH_OK arrived; onClose and onError clear both and schedule a reconnect unless stop has set
 * closing. Outgoing packets are chained through lastSend so that only one send is in flight at a
 * time.
 */
package top.evmera.gatemc;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

final class BridgeService implements WebSocket.Listener {
    private final GateMCPlugin plugin;
    private final GateConfig config;
    private final RemoteConsoleService remoteConsole;
    private final ErrorAggregator errors;
    private final Gson gson = new Gson();
    /**
     * A single thread means connect, ping and log polling never run at the same time. Making it a
     * daemon keeps it from holding the JVM open.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "gatemc-websocket");
        thread.setDaemon(true);
        return thread;
    });
    private final HttpClient client;
    /**
     * Set while a handshake is in flight, so a connect scheduled meanwhile returns at once instead
     * of opening a second socket.
     */
    private final AtomicBoolean connecting = new AtomicBoolean();
    /**
     * Collects the fragments of one text message until the fragment marked last arrives.
     */
    private final StringBuilder buffer = new StringBuilder();
    private final ConsoleLogStreamer logStreamer;
    private volatile WebSocket socket;
    /**
     * The socket's latest send. A WebSocket takes one send at a time, so each send waits for it.
     */
    private CompletableFuture<WebSocket> lastSend = CompletableFuture.completedFuture(null);
    private volatile boolean closing;
    private volatile boolean authenticated;

    BridgeService(GateMCPlugin plugin, GateConfig config, RemoteConsoleService remoteConsole, ErrorAggregator errors) {
        this.plugin = plugin;
        this.config = config;
        this.remoteConsole = remoteConsole;
        this.errors = errors;
        this.client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(config.connectTimeout())).build();
        this.logStreamer = new ConsoleLogStreamer(plugin, config.remoteConsoleLogFile(), config.remoteConsoleMaxLines());
    }

    void start() {
        if (!config.bridgeEnabled() && !config.remoteConsoleEnabled()) {
            return;
        }
        // Connects right away. Pings then run at a fixed rate every pingSeconds, and log polling
        // runs with a one-second gap between runs, only when the remote console is enabled.
        executor.execute(this::connect);
        executor.scheduleAtFixedRate(this::ping, config.pingSeconds(), config.pingSeconds(), TimeUnit.SECONDS);
        if (config.remoteConsoleEnabled()) {
            executor.scheduleWithFixedDelay(this::streamLogs, 1, 1, TimeUnit.SECONDS);
        }
    }

    void stop() {
        // closing is set before abort, so the close and error callbacks this triggers do not
        // schedule a reconnect.
        closing = true;
        WebSocket value = socket;
        if (value != null) {
            value.abort();
        }
        executor.shutdownNow();
    }

    boolean connected() {
        // True once a socket exists, even before AUTH_OK has arrived.
        return socket != null;
    }

    void sendGameChat(String name, String message) {
        if (!config.bridgeEnabled()) {
            return;
        }
        if (socket == null) {
            return;
        }
        JsonObject packet = new JsonObject();
        packet.addProperty("type", "GAME_CHAT");
        packet.addProperty("player", name);
        packet.addProperty("msg", message);
        send(packet);
    }

    private void connect() {
        // The compareAndSet comes last, so the flag is claimed only when every other check has
        // passed.
        if (closing || socket != null || config.key().isBlank() || !connecting.compareAndSet(false, true)) {
            return;
        }
        try {
            client.newWebSocketBuilder()
                    .connectTimeout(Duration.ofSeconds(config.connectTimeout()))
                    .buildAsync(URI.create(config.wsUrl()), this)
                    .whenComplete((value, throwable) -> {
                        // Cleared before any reconnect, so the scheduled connect is not refused as
                        // still in flight.
                        connecting.set(false);
                        if (throwable != null) {
                            errors.failed("websocket", "GateMC WebSocket 连接失败", throwable);
                            reconnect();
                            return;
                        }
                        // stop ran during the handshake, so the new socket is dropped and never
                        // stored.
                        if (closing) {
                            value.abort();
                            return;
                        }
                        JsonObject auth = new JsonObject();
                        auth.addProperty("type", "PLUGIN_AUTH");
                        auth.addProperty("key", config.key());
                        // The key is sent as the first message, and the new socket's sends queue
                        // behind it. Log streaming waits for AUTH_OK, but pings and chat do not.
                        synchronized (this) {
                            // Holding the same monitor as send means no packet can chain onto the
                            // old lastSend before the auth send is in place.
                            socket = value;
                            lastSend = value.sendText(gson.toJson(auth), true);
                        }
                    });
        } catch (Exception ex) {
            // URI.create throws at once on a malformed address; the handler retries like a failed
            // handshake.
            connecting.set(false);
            errors.failed("websocket", "GateMC WebSocket 地址无效", ex);
            reconnect();
        }
    }

    private void reconnect() {
        if (!closing) {
            // Waits at least 1 second before retrying, even if reconnectSeconds is 0 or negative.
            executor.schedule(this::connect, Math.max(1, config.reconnectSeconds()), TimeUnit.SECONDS);
        }
    }

    private void ping() {
        if (socket != null) {
            JsonObject packet = new JsonObject();
            packet.addProperty("type", "PING");
            send(packet);
        }
    }

    @Override
    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
        // The whole message is dispatched while the buffer lock is held, so a second message
        // cannot mix into the first.
        synchronized (buffer) {
            buffer.append(data);
            if (last) {
                String message = buffer.toString();
                buffer.setLength(0);
                handle(message);
            }
        }
        // Asks for the next message; the listener receives no more text until this is called.
        webSocket.request(1);
        return null;
    }

    private void handle(String raw) {
        try {
            JsonObject packet = JsonParser.parseString(raw).getAsJsonObject();
            String type = str(packet, "type");
            // Matches any msg starting with AUTH_OK. Resetting the streamer makes the next poll
            // send a fresh snapshot.
            if (Objects.equals(type, "SYS") && str(packet, "msg").startsWith("AUTH_OK")) {
                authenticated = true;
                errors.recovered("websocket", "GateMC WebSocket 连接");
                logStreamer.reset();
                return;
            }
            if (Objects.equals(type, "REMOTE_COMMAND")) {
                // The command handler gets send as its reply channel, so replies go out over this
                // socket.
                remoteConsole.execute(packet, this::send);
                return;
            }
            if (Objects.equals(type, "MODERATION_BLOCKED")) {
                String player = str(packet, "player");
                // The player is looked up by exact name on the main thread; a player who has
                // already left is ignored.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    Player livePlayer = Bukkit.getPlayerExact(player);
                    if (livePlayer != null) {
                        livePlayer.sendMessage(Lang.text(livePlayer, "moderation_blocked"));
                    }
                });
                return;
            }
            // Only WEB_CHAT is shown, and only while the bridge is enabled; other packet types are
            // dropped silently.
            if (!config.bridgeEnabled() || !Objects.equals(type, "WEB_CHAT")) {
                return;
            }
            String message = str(packet, "msg");
            if (message.isBlank()) {
                return;
            }
            // The placeholders are replaced in order. For example, a format of "{prefix} {name}:
            // {message}" with prefix "[Web]", from "amy" and msg "hi" gives "[Web] amy: hi".
            String formatted = config.chatFormat()
                    .replace("{prefix}", config.chatPrefix())
                    .replace("{name}", packet.has("from") ? str(packet, "from") : "web")
                    .replace("{message}", message);
            Bukkit.getScheduler().runTask(plugin, () -> Bukkit.getOnlinePlayers()
                    .forEach(player -> player.sendMessage(formatted)));
        } catch (Exception ex) {
            errors.failed("websocket-message", "无法处理 GateMC 网关消息", ex);
        }
    }

    private void streamLogs() {
        // Logs are only sent after AUTH_OK on the current socket.
        if (!authenticated || socket == null) {
            return;
        }
        logStreamer.poll(this::send);
    }

    private synchronized void send(JsonObject packet) {
        WebSocket value = socket;
        if (value != null) {
            // Starts once the previous send is done, even if that one failed.
            String text = gson.toJson(packet);
            // exceptionally turns an earlier failure into null, so one failed send does not block
            // all later ones.
            lastSend = lastSend.exceptionally(ignored -> null).thenCompose(ignored -> value.sendText(text, true));
        }
    }

    @Override
    public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
        // Only the current socket is cleared, so the close of an older, replaced socket cannot
        // wipe a newer link.
        if (socket == webSocket) {
            socket = null;
            authenticated = false;
        }
        if (!closing) {
            reconnect();
        }
        return null;
    }

    @Override
    public void onError(WebSocket webSocket, Throwable error) {
        if (socket == webSocket) {
            socket = null;
            authenticated = false;
        }
        if (!closing) {
            reconnect();
        }
    }

    private static String str(JsonObject packet, String field) {
        // A missing field reads as empty; only a WEB_CHAT sender falls back to "web" where the line is formatted.
        return packet.has(field) ? packet.get(field).getAsString() : "";
    }
}
