/*
 * Checks each connecting player against a cloud blacklist, announces hits, and can refuse a login
 * or later auto-ban a flagged player whose risk score crosses a threshold. It also uploads the
 * server's own bans to the cloud. The pre-login handler queries the API and stores a hit in
 * pending, which the join handler consumes to announce it, and in activeHits, which gates risk
 * handling until the player quits. Notices sent while no admin is online go to a JSON file and are
 * replayed to the next admin who joins, after a delay. A repeating async task scans the ban files
 * and remembers uploaded keys in a state file, so each ban is reported once even across restarts.
 */
package top.evmera.gatemc;

import java.nio.file.Path;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.ban.ProfileBanList;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class BlacklistService implements Listener {
    private final GateMCPlugin plugin;
    private final GateConfig config;
    private final GateApi api;
    private final RiskHistoryService history;
    private final Path stateFile;
    private final Path noticesFile;

    /**
     * Keys of bans already reported, prefixed "blacklist:" or "risk:"; plain unprefixed keys also
     * count as reported. The set is filled from stateFile in the constructor and rewritten after
     * each successful upload.
     */
    private final Set<String> uploaded = ConcurrentHashMap.newKeySet();
    /**
     * Hits waiting for the player's join so they can be announced. An entry is removed on join, on
     * a refused login, or at the start of the next pre-login.
     */
    private final Map<UUID, Hit> pending = new ConcurrentHashMap<>();
    /**
     * Hit count for each player currently flagged. Only players in this map are considered by
     * handleRiskScore.
     */
    private final Map<UUID, Integer> activeHits = new ConcurrentHashMap<>();
    /**
     * Players already alerted this session. add returns false for a repeat, which stops a second
     * alert or ban until the player quits.
     */
    private final Set<UUID> riskAlerted = ConcurrentHashMap.newKeySet();
    private final ErrorAggregator errors;

    BlacklistService(GateMCPlugin plugin, GateConfig config, GateApi api, ErrorAggregator errors, RiskHistoryService history) {
        this.plugin = plugin;
        this.config = config;
        this.api = api;
        this.errors = errors;
        this.history = history;
        this.stateFile = plugin.getDataFolder().toPath().resolve("state/uploaded-bans.json");
        this.noticesFile = plugin.getDataFolder().toPath().resolve("pending-admin-notifications.json");
        for (JsonElement value : JsonStore.readArray(stateFile)) {
            uploaded.add(value.getAsString());
        }
    }

    void start() {
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // The scan period is converted from minutes to ticks, with at least 1 minute. For example,
        // 10 minutes gives 12000 ticks. The first scan runs after 40 ticks (2 seconds), off the
        // main thread.
        long period = Math.max(1, config.banScanMinutes()) * 60L * 20L;
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::scanBans, 40L, period);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        // When the blacklist is disabled or no key is set, nothing is queried and the player is
        // let in unflagged.
        if (!config.blacklistEnabled() || config.key().isBlank()) {
            return;
        }
        // A hit from an earlier pre-login whose login was then refused must not carry over.
        pending.remove(event.getUniqueId());
        activeHits.remove(event.getUniqueId());
        try {
            LinkedHashMap<String, String> query = new LinkedHashMap<>();
            query.put("uuid", event.getUniqueId().toString());
            query.put("name", event.getName());
            query.put("ip", event.getAddress().getHostAddress());
            // This is a blocking HTTP call. AsyncPlayerPreLoginEvent is fired off the main thread,
            // so the wait does not stall the server tick.
            JsonObject response = api.get(config.queryPath(), query);
            errors.recovered("blacklist-query", "云端黑名单查询");
            // A response without "hit" counts as zero hits, so the player is admitted unflagged.
            int hits = response.has("hit") ? response.get("hit").getAsInt() : 0;
            if (hits <= 0) {
                return;
            }
            Hit hit = new Hit(event.getUniqueId(), event.getName(), hits, Instant.now());
            pending.put(event.getUniqueId(), hit);
            activeHits.put(event.getUniqueId(), hits);
            history.recordBlacklist(event.getUniqueId(), event.getName(), hits);
            // For example, with kickMinHits 3, a player with 2 hits is admitted but flagged, while
            // 3 hits refuses the login. A refused player never joins, so both maps are cleared.
            // The announcement is scheduled with a null target, so every online player sees the
            // public line.
            if (config.kickEnabled() && hits >= config.kickMinHits()) {
                event.disallow(
                        AsyncPlayerPreLoginEvent.Result.KICK_OTHER,
                        Lang.text(history.lastLanguage(event.getUniqueId()), "blacklist_kick")
                );
                pending.remove(event.getUniqueId());
                activeHits.remove(event.getUniqueId());
                // The announcement is moved onto the main thread because it walks the online
                // players and sends them messages.
                Bukkit.getScheduler().runTask(plugin, () -> notifyHit(hit, null));
            }
        } catch (Exception ex) {
            // Any failure, including a malformed response, lets the player in unflagged and is
            // reported to the error aggregator.
            errors.failed("blacklist-query", "云端黑名单查询失败，已放行玩家", ex);
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // remove rather than get, so each hit is announced only once.
        Hit hit = pending.remove(player.getUniqueId());
        if (hit != null) {
            notifyHit(hit, player);
        }
        if (isAdmin(player)) {
            // The delay is in seconds converted to ticks, with negatives clamped to 0. The
            // isOnline check covers an admin who leaves before the delay runs out.
            long delay = Math.max(0, config.adminJoinDelaySeconds()) * 20L;
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (player.isOnline()) {
                    deliverPending(player);
                }
            }, delay);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Clears the session state. A rejoin gets a fresh pre-login query, and a new risk alert is
        // possible.
        activeHits.remove(event.getPlayer().getUniqueId());
        riskAlerted.remove(event.getPlayer().getUniqueId());
    }

    /**
     * Acts only for a flagged player whose risk is at or above the threshold. Every qualifying
     * score is recorded in history, but the alert and auto-ban happen once per session.
     */
    void handleRiskScore(Player player, double risk) {
        Integer hits = activeHits.get(player.getUniqueId());
        if (hits == null || risk < config.riskAlertThreshold()) {
            return;
        }
        history.recordRisk(player.getUniqueId(), player.getName(), risk);
        if (!riskAlerted.add(player.getUniqueId())) {
            return;
        }
        history.recordRiskAlert(player.getUniqueId(), player.getName());
        notifyRisk(player.getName(), risk);
        if (config.autoBanEnabled()) {
            autoBan(player, risk);
        }
    }

    private void notifyHit(Hit hit, Player target) {
        boolean adminOnline = false;
        for (Player player : Bukkit.getOnlinePlayers()) {
            // The flagged player is left out of the public line. With a null target, meaning the
            // login was refused, everyone gets it.
            if (target == null || !player.getUniqueId().equals(target.getUniqueId())) {
                player.sendMessage(Lang.text(player, "blacklist_public", hit.name));
            }
            if (isAdmin(player)) {
                player.sendMessage(Lang.text(player, "blacklist_admin", hit.name, hit.count));
                adminOnline = true;
            }
        }
        // With no admin online, the hit is queued with risk -1 for later delivery.
        if (!adminOnline) {
            saveNotice("blacklist", hit.name, hit.count, -1D);
        }
    }

    private void notifyRisk(String player, double risk) {
        boolean adminOnline = false;
        for (Player admin : Bukkit.getOnlinePlayers()) {
            if (isAdmin(admin)) {
                admin.sendMessage(Lang.text(admin, "risk_admin", player, risk, config.riskAlertThreshold()));
                adminOnline = true;
            }
        }
        if (!adminOnline) {
            // Risk notices store 0 hits; deliverPending tells the two kinds apart by type.
            saveNotice("risk", player, 0, risk);
        }
    }

    private void autoBan(Player player, double risk) {
        try {
            // A profile ban with a null expiry, which Bukkit treats as permanent. The reason text
            // is always English, and the source is "GateMC".
            ProfileBanList list = (ProfileBanList) Bukkit.getBanList(BanList.Type.PROFILE);
            list.addBan(Bukkit.createPlayerProfile(player.getUniqueId(), player.getName()),
                    Lang.text("en", "auto_ban_reason"), (Instant) null, "GateMC");
            history.recordAutoBan(player.getUniqueId(), player.getName());
            player.kick(Component.text(Lang.text(player, "auto_ban_kick")));
            plugin.getLogger().warning("GateMC auto-banned " + player.getName() + " (risk=" + risk + ")");
        } catch (Exception ex) {
            errors.failed("auto-ban", "GateMC 自动封禁失败", ex);
        }
    }

    private boolean isAdmin(Player player) {
        return player.isOp() || player.hasPermission("gatemc.admin");
    }

    /**
     * Synchronized with deliverPending so that appending a notice and replaying then clearing the
     * file never interleave on this instance.
     */
    private synchronized void saveNotice(String type, String player, int hits, double risk) {
        JsonArray array = JsonStore.readArray(noticesFile);
        JsonObject item = new JsonObject();
        item.addProperty("type", type);
        item.addProperty("name", player);
        item.addProperty("hits", hits);
        item.addProperty("risk", risk);
        item.addProperty("time", Instant.now().toString());
        array.add(item);
        // Keeps only the newest 500 notices by dropping the oldest from the front.
        while (array.size() > 500) {
            array.remove(0);
        }
        try {
            JsonStore.write(noticesFile, array);
        } catch (Exception ex) {
            plugin.getLogger().warning("Cannot save pending admin notification: " + ex.getMessage());
        }
    }

    private synchronized void deliverPending(Player admin) {
        JsonArray array = JsonStore.readArray(noticesFile);
        if (array.isEmpty()) {
            return;
        }
        // "risk" entries are shown as risk alerts. Any other entry with a name is shown as a
        // blacklist hit, with a default of 1 hit. An entry with neither but a "message" field is
        // sent as raw text.
        for (JsonElement element : array) {
            JsonObject item = element.getAsJsonObject();
            String type = value(item, "type");
            String name = value(item, "name");
            if ("risk".equals(type)) {
                admin.sendMessage(Lang.text(admin, "risk_admin", name,
                        item.has("risk") ? item.get("risk").getAsDouble() : -1D,
                        config.riskAlertThreshold()));
            } else if (!name.isBlank()) {
                admin.sendMessage(Lang.text(admin, "blacklist_admin", name,
                        item.has("hits") ? item.get("hits").getAsInt() : 1));
            } else if (item.has("message")) {
                admin.sendMessage(item.get("message").getAsString());
            }
        }
        try {
            // The file is cleared only after every notice has been sent. If clearing fails, the
            // same notices are replayed to the next admin.
            JsonStore.write(noticesFile, new JsonArray());
        } catch (Exception ex) {
            plugin.getLogger().warning("Cannot clear pending admin notifications: " + ex.getMessage());
        }
    }

    private void scanBans() {
        if (!config.blacklistEnabled() || config.key().isBlank()) {
            return;
        }
        scanFile(Bukkit.getWorldContainer().toPath().resolve("banned-players.json"), false);
        scanFile(Bukkit.getWorldContainer().toPath().resolve("banned-ips.json"), true);
    }

    private void scanFile(Path file, boolean ipFile) {
        JsonArray array = JsonStore.readArray(file);
        for (JsonElement value : array) {
            if (!value.isJsonObject()) {
                continue;
            }
            JsonObject object = value.getAsJsonObject();
            String uuid = value(object, "uuid");
            String name = value(object, "name");
            String ip = ipFile ? value(object, "ip") : "";
            String key = (ipFile ? "ip:" + ip : "player:" + uuid + ":" + name).toLowerCase(Locale.ROOT);
            if (key.endsWith(":")) {
                continue;
            }
            // A plain key stored without a prefix also counts as a reported blacklist hit.
            boolean hitUploaded = uploaded.contains("blacklist:" + key) || uploaded.contains(key);
            boolean riskUploaded = uploaded.contains("risk:" + key);
            JsonObject payload = new JsonObject();
            payload.addProperty("uuid", uuid);
            payload.addProperty("player_name", name);
            payload.addProperty("ip", ip);
            try {
                // On success the key is recorded and the state file rewritten at once, so a
                // restart does not upload it again. On failure the key stays absent and the next
                // scan retries.
                if (!hitUploaded) {
                    api.post(config.reportPath(), payload);
                    errors.recovered("blacklist-report", "封禁记录上传");
                    uploaded.add("blacklist:" + key);
                    persistUploaded();
                }
            } catch (Exception ex) {
                errors.failed("blacklist-report", "封禁记录上传失败，稍后重试", ex);
            }
            // 只有 IP ban 不代表 UUID ban，不上传风险画像。
            if (!ipFile && !riskUploaded && config.profileEnabled() && config.profileUploadEnabled() && !uuid.isBlank()) {
                try {
                    // UUID.fromString throws on a malformed uuid. That failure is reported, and
                    // the same entry is tried again on each scan.
                    plugin.profiles().uploadBanned(UUID.fromString(uuid), name);
                    errors.recovered("risk-upload", "封禁玩家风险数据上传");
                    uploaded.add("risk:" + key);
                    persistUploaded();
                } catch (Exception ex) {
                    errors.failed("risk-upload", "封禁玩家风险数据上传失败，稍后重试", ex);
                }
            }
        }
    }

    private synchronized void persistUploaded() throws Exception {
        JsonArray array = new JsonArray();
        // Sorted so the saved file lists the keys in a stable order.
        uploaded.stream().sorted().forEach(array::add);
        JsonStore.write(stateFile, array);
    }

    private static String value(JsonObject object, String field) {
        // A missing or JSON-null field reads as an empty string; other values are trimmed.
        return object.has(field) && !object.get(field).isJsonNull() ? object.get(field).getAsString().trim() : "";
    }

    private record Hit(UUID uuid, String name, int count, Instant time) {
    }
}
