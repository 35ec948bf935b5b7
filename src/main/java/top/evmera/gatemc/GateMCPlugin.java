/*
 * Paper plugin entry point that wires the GateMC services together and handles its commands and
 * events. startServices reads the config, builds the shared API client and starts each service.
 * The same method runs again on /gatemc reload after the bridge, scheduled tasks and listeners are
 * torn down. Join events record history and push the player's OP flag to the web side, which fills
 * the bound-player set. Chat is forwarded to the bridge. Periodic tasks send server status and
 * poll the latest release. Network calls run on async tasks, while player messages are sent back
 * on the main thread.
 */
package top.evmera.gatemc;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

import com.google.gson.JsonObject;

public final class GateMCPlugin extends JavaPlugin implements Listener {
    private GateConfig config;
    private GateApi api;
    private BridgeService bridge;
    private BlacklistService blacklist;
    private ProfileService profiles;
    private AnnouncementService announcements;
    private RemoteConsoleService remoteConsole;
    private RiskHistoryService history;
    /**
     * Created once in onEnable and reused across reloads, so throttling state survives a reload.
     */
    private ErrorAggregator errors;
    /**
     * Written by the async version check and read by the status command on the main thread.
     */
    private volatile String latestVersion = "unknown";
    /**
     * Concurrent set because async OP-sync tasks change it while other code reads it through
     * isBound.
     */
    private final Set<UUID> boundPlayers = ConcurrentHashMap.newKeySet();

    @Override
    public void onEnable() {
        errors = new ErrorAggregator(getLogger());
        saveDefaultConfig();
        startServices();
        Bukkit.getPluginManager().registerEvents(this, this);
        getLogger().info("GateMC enabled; player messages follow each client's locale.");
    }

    @Override
    public void onDisable() {
        // The bridge is stopped first; the null check covers a disable that happens before
        // startServices finished.
        if (bridge != null) bridge.stop();
        Bukkit.getScheduler().cancelTasks(this);
    }

    private void startServices() {
        // Rereads the file so a reload picks up edits before GateConfig is built.
        reloadConfig();
        config = GateConfig.load(getConfig());
        api = new GateApi(config);
        // Built before the blacklist service, which receives it.
        history = new RiskHistoryService(this);
        profiles = new ProfileService(this, config, api);
        profiles.start();
        blacklist = new BlacklistService(this, config, api, errors, history);
        blacklist.start();
        // Built before the bridge because the bridge takes it as a dependency.
        remoteConsole = new RemoteConsoleService(this, config);
        bridge = new BridgeService(this, config, remoteConsole, errors);
        bridge.start();
        announcements = new AnnouncementService(this, config);
        announcements.start();
        if (config.remoteConsoleEnabled()) getLogger().warning("GateMC remote console is enabled.");
        startStatus();
        startVersionCheck();
    }

    ProfileService profiles() { return profiles; }
    boolean isBound(UUID playerId) { return boundPlayers.contains(playerId); }
    /**
     * Guarded because blacklist is null until startServices reaches it.
     */
    void handleRisk(Player player, double risk) { if (blacklist != null) blacklist.handleRiskScore(player, risk); }

    @EventHandler
    public void chat(AsyncChatEvent event) {
        if (bridge != null) {
            // Paper fires this chat event off the main thread; the message component is flattened
            // to plain text before forwarding.
            bridge.sendGameChat(event.getPlayer().getName(),
                    PlainTextComponentSerializer.plainText().serialize(event.message()));
        }
    }

    @EventHandler
    public void join(PlayerJoinEvent event) {
        history.recordJoin(event.getPlayer());
        // Join history is recorded even without a key; syncOp returns early when the key is blank.
        syncOp(event.getPlayer());
    }

    private void syncOp(Player player) {
        if (config.key().isBlank()) return;
        JsonObject body = new JsonObject();
        body.addProperty("player_uuid", player.getUniqueId().toString());
        // Admin permission counts as OP. The body is built on the main thread and only the post
        // runs async.
        body.addProperty("is_op", player.isOp() || player.hasPermission("gatemc.admin"));
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            try {
                JsonObject response = api.post("/api/plugin_op_update.php", body);
                // A positive "updated" count marks the player as bound; any other reply unbinds
                // them.
                if (response.has("updated") && response.get("updated").getAsInt() > 0) boundPlayers.add(player.getUniqueId());
                else boundPlayers.remove(player.getUniqueId());
                errors.recovered("op-sync", "OP status sync");
            } catch (Exception ex) {
                errors.failed("op-sync", "OP status sync failed", ex);
            }
        });
    }

    private void startStatus() {
        if (!config.statusEnabled() || config.key().isBlank()) return;
        // 1200 ticks per minute
        long ticks = Math.max(1, config.statusMinutes()) * 1200L;
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            // Sampling runs on the main thread. Only the HTTP post is moved off it below.
            double[] tps = Bukkit.getTPS();
            Runtime runtime = Runtime.getRuntime();
            JsonObject body = new JsonObject();
            // tps[0] is the one-minute average; the rounding keeps two decimals, e.g. 19.987
            // becomes 19.99.
            body.addProperty("tps", Math.round(tps[0] * 100.0) / 100.0);
            body.addProperty("mspt", Math.round(Bukkit.getAverageTickTime() * 100.0) / 100.0);
            body.addProperty("online_players", Bukkit.getOnlinePlayers().size());
            // Divides bytes by 1048576 to report mebibytes.
            body.addProperty("memory_used_mb", (runtime.totalMemory() - runtime.freeMemory()) / 1048576L);
            body.addProperty("memory_max_mb", runtime.maxMemory() / 1048576L);
            Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
                try {
                    api.post("/api/plugin_status_report.php", body);
                    errors.recovered("status-report", "Status report");
                } catch (Exception e) {
                    errors.failed("status-report", "Status report failed", e);
                }
            });
        }, 20L, ticks);
    }

    private void startVersionCheck() {
        // Checks every 6 hours (432000 ticks)
        Bukkit.getScheduler().runTaskTimerAsynchronously(this, () -> {
            try {
                JsonObject response = api.get("/api/plugin_release.php", Map.of());
                if (response.has("version")) latestVersion = response.get("version").getAsString();
            } catch (Exception ignored) {
            }
        }, 40L, 432000L);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // /webbind is handled as a shortcut for /gatemc bind.
        if (command.getName().equalsIgnoreCase("webbind")) return bind(sender);
        if (!command.getName().equalsIgnoreCase("gatemc")) return false;
        if (args.length == 1 && args[0].equalsIgnoreCase("bind")) return bind(sender);
        // The status command needs no permission. A disconnected bridge is shown as red OFF, while
        // other disabled features are grey.
        if (args.length == 1 && args[0].equalsIgnoreCase("status")) {
            String on = "§aON";
            String off = "§7OFF";
            sender.sendMessage(Lang.text(sender, "status", getDescription().getVersion(), latestVersion,
                    bridge != null && bridge.connected() ? on : "§cOFF",
                    config.blacklistEnabled() ? on : off,
                    config.profileEnabled() ? on : off,
                    config.autoBanEnabled() ? "§cON" : off));
            return true;
        }
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("gatemc.admin")) {
                sender.sendMessage(Lang.text(sender, "no_permission"));
                return true;
            }
            // Teardown order: stop the bridge, cancel all tasks, and unregister listeners. Without
            // the unregister, registerEvents below would add this listener a second time and
            // duplicate chat forwarding and join handling.
            if (bridge != null) bridge.stop();
            Bukkit.getScheduler().cancelTasks(this);
            HandlerList.unregisterAll((Plugin) this);
            startServices();
            Bukkit.getPluginManager().registerEvents(this, this);
            sender.sendMessage(Lang.text(sender, "reload_ok"));
            return true;
        }
        if (args.length >= 1 && args[0].equalsIgnoreCase("history")) return history(sender, args);
        sender.sendMessage(Lang.text(sender, "usage"));
        return true;
    }

    private boolean history(CommandSender sender, String[] args) {
        if (!sender.hasPermission("gatemc.admin")) {
            sender.sendMessage(Lang.text(sender, "no_permission"));
            return true;
        }
        // A numeric second argument is a page, e.g. "history 3". Anything else joins every
        // argument after "history" into a search, e.g. "history Steve Two" searches "Steve Two" on
        // page 1.
        int page = 1;
        String search = "";
        if (args.length >= 2) {
            try { page = Math.max(1, Integer.parseInt(args[1])); } catch (NumberFormatException ignored) {
                search = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
            }
        }
        List<RiskHistoryService.Row> rows = history.rows(search);
        if (rows.isEmpty()) {
            sender.sendMessage(Lang.text(sender, search.isBlank() ? "history_empty" : "history_not_found"));
            return true;
        }
        int perPage = 8;
        // Ceiling division: 17 rows give (17 + 7) / 8 = 3 pages. A requested page 5 is then cut to
        // 3, which shows only index 16.
        int pages = Math.max(1, (rows.size() + perPage - 1) / perPage);
        page = Math.min(page, pages);
        sender.sendMessage(Lang.text(sender, "history_title", page, pages, rows.size()));
        for (int i = (page - 1) * perPage; i < Math.min(rows.size(), page * perPage); i++) {
            RiskHistoryService.Row row = rows.get(i);
            // A negative risk means no score and prints "--". Locale.ROOT keeps a dot as the
            // decimal separator.
            String risk = row.risk() < 0 ? "--" : String.format(Locale.ROOT, "%.2f", row.risk());
            sender.sendMessage(Lang.text(sender, "history_row", row.name(), row.lastJoin(), row.blacklistHits(), risk,
                    row.autoBanned() ? " §c[BANNED]" : ""));
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (command.getName().equalsIgnoreCase("webbind")) return List.of();
        // Non-admins are offered only bind and status.
        if (args.length == 1) return matches(args[0], sender.hasPermission("gatemc.admin") ? List.of("bind", "status", "reload", "history") : List.of("bind", "status"));
        if (args.length == 2 && args[0].equalsIgnoreCase("history") && sender.hasPermission("gatemc.admin")) return matches(args[1], history.names());
        return List.of();
    }

    private static List<String> matches(String prefix, Collection<String> values) {
        String lower = prefix.toLowerCase(Locale.ROOT);
        // Case-insensitive prefix match, capped at 50 suggestions.
        return values.stream().filter(v -> v.toLowerCase(Locale.ROOT).startsWith(lower)).limit(50).toList();
    }

    private boolean bind(CommandSender sender) {
        // Console senders get a message instead of an error, and the command still counts as
        // handled.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Lang.text(sender, "player_only"));
            return true;
        }
        if (!player.hasPermission("gatemc.bind")) {
            player.sendMessage(Lang.text(player, "no_permission"));
            return true;
        }
        if (config.key().isBlank()) {
            player.sendMessage(Lang.text(player, "key_missing"));
            return true;
        }
        player.sendMessage(Lang.text(player, "bind_start"));
        JsonObject body = new JsonObject();
        body.addProperty("player_uuid", player.getUniqueId().toString());
        body.addProperty("player_name", player.getName());
        body.addProperty("is_op", player.isOp() || player.hasPermission("gatemc.admin"));
        // The bind request runs async and the reply is shown later. Returning true at once only
        // means the command was accepted.
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            try {
                JsonObject response = api.post("/api/plugin_bind_link.php", body);
                String url = response.has("url") ? response.get("url").getAsString() : "";
                String code = response.has("code") ? response.get("code").getAsString() : "";
                int expires = response.has("expires_in") ? response.get("expires_in").getAsInt() : 0;
                // A reply with neither a URL nor a code is treated as a failure and reaches the
                // bind_failed message in the catch block.
                if (url.isBlank() && code.isBlank()) throw new IllegalStateException("No link data returned");
                // Player messages are sent back on the main thread. expires defaults to 0 when the
                // reply omits it.
                Bukkit.getScheduler().runTask(this, () -> {
                    // The URL line is made clickable, opening the link in the player's browser.
                    if (!url.isBlank()) player.sendMessage(Component.text(Lang.text(player, "bind_url", url)).clickEvent(ClickEvent.openUrl(url)));
                    if (!code.isBlank()) player.sendMessage(Lang.text(player, "bind_code", code));
                    player.sendMessage(Lang.text(player, "bind_expires", expires));
                });
            } catch (Exception e) {
                Bukkit.getScheduler().runTask(this, () -> player.sendMessage(Lang.text(player, "bind_failed", e.getMessage())));
            }
        });
        return true;
    }

}
