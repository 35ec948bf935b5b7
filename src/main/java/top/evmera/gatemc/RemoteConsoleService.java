package top.evmera.gatemc;

import java.util.function.Consumer;

import org.bukkit.Bukkit;

import com.google.gson.JsonObject;

/**
 * Runs the panel's REMOTE_COMMAND packets as console commands, only with remote_console.enabled.
 */
final class RemoteConsoleService {
    private final GateMCPlugin plugin;
    private final GateConfig config;

    RemoteConsoleService(GateMCPlugin plugin, GateConfig config) {
        this.plugin = plugin;
        this.config = config;
    }

    /**
     * Answers each packet with a REMOTE_COMMAND_RESULT carrying its id. The command runs on the
     * main thread, as console commands must; a leading slash is dropped.
     */
    void execute(JsonObject packet, Consumer<JsonObject> send) {
        String id = packet.has("id") ? packet.get("id").getAsString() : "";
        String command = packet.has("command") ? packet.get("command").getAsString().trim().replaceFirst("^/", "") : "";
        if (!config.remoteConsoleEnabled() || command.isBlank()) {
            send.accept(result(id, false, config.remoteConsoleEnabled() ? "empty command" : "remote console is disabled"));
            return;
        }
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (config.remoteConsoleAudit()) plugin.getLogger().info("Remote console command from the panel: " + command);
            boolean ran = Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
            send.accept(result(id, ran, ran ? "" : "command failed"));
        });
    }

    private static JsonObject result(String id, boolean ok, String error) {
        JsonObject packet = new JsonObject();
        packet.addProperty("type", "REMOTE_COMMAND_RESULT");
        packet.addProperty("id", id);
        packet.addProperty("ok", ok);
        packet.addProperty("error", error);
        return packet;
    }
}
