/*
 * Collects each online player's behaviour from Bukkit events into one SessionStats per UUID, which
 * only start opens or the join handler creates. Main-thread timers cut slices into three windows:
 * the short one on every sample, the minute one every 1200 ticks and the long one every snapshot
 * interval. Each sample also scores every player with the current RiskModel and passes the highest
 * window score to the plugin. Async tasks refresh that model from the panel and prune dated
 * profile folders. On quit the session is written under profiles/, and uploadBanned later reads
 * those files back. Nothing runs unless start is called with profiling enabled.
 */
package top.evmera.gatemc;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Records each online player's behaviour in a SessionStats, scores it with the panel's RiskModel,
 * and keeps each finished session as a profile file, uploaded when the player is banned.
 */
final class ProfileService implements Listener {
    /**
     * RiskModel's window names, by SessionStats window index.
     */
    private static final List<String> WINDOWS = List.of("short", "minute", "long");
    /**
     * Each window is scored over this many slices, padded or sampled down.
     */
    private static final int MAX_SLICES = 32;
    private final GateMCPlugin plugin;
    private final GateConfig config;
    private final GateApi api;
    /**
     * The cached model, its version text and the date-named profile folders all live under the
     * plugin's data folder.
     */
    private final Path modelFile;
    private final Path modelVersionFile;
    private final Path profileFolder;
    /**
     * Filled by open and emptied by onQuit; event handlers and slice timers only reach players
     * present here.
     */
    private final Map<UUID, SessionStats> sessions = new ConcurrentHashMap<>();
    /**
     * The last score from sample, read by showRisks to build the action bar.
     */
    private final Map<UUID, Double> risks = new ConcurrentHashMap<>();
    /**
     * Swapped by the async model refresh and read by the scoring task, so both are volatile.
     */
    private volatile RiskModel model;
    /**
     * Compared with the manifest's version. While it is empty, any non-empty manifest version
     * triggers a download.
     */
    private volatile String modelVersion = "";

    /**
     * Only resolves paths. No listener or timer exists until start.
     */
    ProfileService(GateMCPlugin plugin, GateConfig config, GateApi api) {
        this.plugin = plugin;
        this.config = config;
        this.api = api;
        Path data = plugin.getDataFolder().toPath();
        this.modelFile = data.resolve("risk-model.properties");
        this.modelVersionFile = data.resolve("risk-model.version");
        this.profileFolder = data.resolve("profiles");
    }

    void start() {
        // With profiling off, no session is opened and nothing is scored, so risks stays empty.
        if (!config.profileEnabled()) {
            return;
        }
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // After a reload the players already online get a session too.
        Bukkit.getOnlinePlayers().forEach(this::open);
        // Loaded before any timer fires, so the first sample can already score with the cached
        // model.
        loadCachedModel();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, this::deleteOldProfiles);
        // Seconds become ticks at 20 per second, with a floor of one second. For example, 3 gives
        // 60 ticks, and 0 or -5 gives 20.
        long sample = Math.max(1, config.sampleSeconds()) * 20L;
        Bukkit.getScheduler().runTaskTimer(plugin, this::sample, sample, sample);
        // The minute window is sliced every 1200 ticks, the long one every snapshot interval.
        Bukkit.getScheduler().runTaskTimer(plugin, () -> slice(1), 1200L, 1200L);
        // Minutes become ticks at 1200 per minute, with a floor of one minute. For example, 5
        // gives 6000 ticks.
        long snapshot = Math.max(1, config.snapshotMinutes()) * 1200L;
        Bukkit.getScheduler().runTaskTimer(plugin, () -> slice(2), snapshot, snapshot);
        // 72000 ticks an hour; the first refresh comes 2 s after start.
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::refreshModel, 40L, Math.max(1, config.modelRefreshHours()) * 72000L);
        // Daily (1728000 ticks), so a long-running server drops old profiles too.
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::deleteOldProfiles, 1728000L, 1728000L);
        if (config.actionbarEnabled()) {
            // Same conversion as the sample interval. A setting of 2 shows the bar every 40 ticks.
            long bar = Math.max(1, config.actionbarSeconds()) * 20L;
            Bukkit.getScheduler().runTaskTimer(plugin, this::showRisks, bar, bar);
        }
    }

    private void open(Player player) {
        // A second open for the same UUID replaces the earlier session without finalizing it.
        sessions.put(player.getUniqueId(), SessionStats.newSession(player, WINDOWS.size()));
    }

    /**
     * An event for a player without an open session is dropped, for example one arriving after
     * quit.
     */
    private void record(Player player, Consumer<SessionStats> action) {
        SessionStats stats = sessions.get(player.getUniqueId());
        if (stats != null) action.accept(stats);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) { open(event.getPlayer()); }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        // PlayerMoveEvent also fires for pure head turns, so the distance can be 0 while dyaw is
        // not.
        Location from = event.getFrom();
        Location to = event.getTo();
        // The yaw difference is wrapped into [0, 180], so turning from 350 to 10 counts 20 degrees.
        double yaw = Math.abs(to.getYaw() - from.getYaw()) % 360;
        double dyaw = Math.min(yaw, 360 - yaw);
        // Distance is measured over X and Z only. The vertical change is signed, so falling passes
        // a negative value.
        record(event.getPlayer(), s -> s.onMove(Math.hypot(to.getX() - from.getX(), to.getZ() - from.getZ()),
                to.getY() - from.getY(), dyaw, event.getPlayer().isSprinting(), event.getPlayer().isSneaking()));
    }

    @EventHandler
    public void onBreak(BlockBreakEvent event) { record(event.getPlayer(), s -> s.onBlockBreak(event.getBlock().getType())); }

    @EventHandler
    public void onPlace(BlockPlaceEvent event) { record(event.getPlayer(), s -> s.onBlockPlace(event.getBlockPlaced().getType())); }

    @EventHandler
    public void onBucket(PlayerBucketEmptyEvent event) {
        // Any other bucket type is not recorded.
        if (event.getBucket() == Material.LAVA_BUCKET) record(event.getPlayer(), SessionStats::onLavaPlaced);
        else if (event.getBucket() == Material.WATER_BUCKET) record(event.getPlayer(), SessionStats::onWaterPlaced);
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) { record(event.getPlayer(), SessionStats::onInteract); }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // getWhoClicked is a HumanEntity, so only Player instances can have a session to record
        // into.
        if (event.getWhoClicked() instanceof Player player) record(player, SessionStats::onInventoryClick);
    }

    @EventHandler
    public void onCommand(PlayerCommandPreprocessEvent event) { record(event.getPlayer(), SessionStats::onCommandUsed); }

    @EventHandler
    public void onDamage(EntityDamageByEntityEvent event) {
        // Both checks run, so player-versus-player damage records dealt on one session and taken
        // on the other. Arrow hits name the projectile as damager, so they count only as taken.
        if (event.getDamager() instanceof Player damager) record(damager, SessionStats::onDamageDealt);
        if (event.getEntity() instanceof Player victim) record(victim, SessionStats::onDamageTaken);
    }

    @EventHandler
    public void onSprint(PlayerToggleSprintEvent event) { record(event.getPlayer(), s -> s.onSprintToggle(event.isSprinting())); }

    @EventHandler
    public void onSneak(PlayerToggleSneakEvent event) { record(event.getPlayer(), s -> s.onSneakToggle(event.isSneaking())); }

    /**
     * The finished session is written at once, so its profile is there for a ban scan.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // The risk is removed even when no session exists, so the action bar stops listing the
        // player.
        risks.remove(event.getPlayer().getUniqueId());
        // Removing the session first means slice and the event handlers can no longer touch it
        // after it is finalized.
        SessionStats stats = sessions.remove(event.getPlayer().getUniqueId());
        if (stats == null) {
            return;
        }
        // The session is finalized with the reason "quit" before any of its fields are copied out.
        stats.onFinalize("quit");
        JsonObject profile = new JsonObject();
        profile.addProperty("player_uuid", stats.getPlayerId());
        profile.addProperty("player_name", stats.getPlayerName());
        profile.addProperty("session_id", stats.getSessionId());
        profile.addProperty("start", stats.getStartIso());
        profile.addProperty("end", stats.getEndIso());
        profile.addProperty("reason", stats.getFinalizeReason());
        profile.addProperty("label", stats.getLabelText());
        profile.addProperty("label_numeric", stats.getLabelNumeric());
        // Windows are keyed by the names in WINDOWS. For example, windows.minute is a list of
        // rows, one per slice, with one number per feature in each row.
        JsonObject windows = new JsonObject();
        for (int i = 0; i < WINDOWS.size(); i++) {
            JsonArray slices = new JsonArray();
            for (double[] slice : stats.flushAndGetSlicesForWindow(i)) {
                JsonArray row = new JsonArray();
                for (double value : slice) row.add(value);
                slices.add(row);
            }
            windows.add(WINDOWS.get(i), slices);
        }
        profile.add("windows", windows);
        try {
            // The path is profiles/<date>/<session id>.json, and JsonStore.write creates the date
            // folder. A failed write is only logged, so that session never reaches uploadBanned.
            JsonStore.write(profileFolder.resolve(stats.getDate()).resolve(stats.getSessionId() + ".json"), profile);
        } catch (IOException ex) {
            plugin.getLogger().warning("Cannot save the risk profile of " + stats.getPlayerName() + ": " + ex.getMessage());
        }
    }

    private void slice(int window) {
        // One timestamp is shared by every session sliced in this pass.
        long now = System.currentTimeMillis();
        sessions.values().forEach(stats -> stats.snapshotSlice(window, now));
    }

    /**
     * Slices the short window, then scores every online player: the risk is the highest of the
     * window scores, handed to the plugin for the blacklist's alert and auto-ban.
     */
    private void sample() {
        // The short window is sliced even without a model, so slices already exist when a model
        // arrives.
        slice(0);
        // Read once into a local, so a refresh during the loop cannot mix two models across
        // players.
        RiskModel current = model;
        if (current == null) {
            return;
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            SessionStats stats = sessions.get(player.getUniqueId());
            if (stats == null) {
                continue;
            }
            // The risk starts at 0, and a window with no score counts as 0. For example, scores of
            // 0.2, none and 0.7 give 0.7.
            double risk = 0;
            for (int i = 0; i < WINDOWS.size(); i++) {
                risk = Math.max(risk, current.score(WINDOWS.get(i), stats.getRiskFeatureForWindow(i, MAX_SLICES).values()).orElse(0));
            }
            risks.put(player.getUniqueId(), risk);
            // Called on every sample for every scored player, whatever the score.
            plugin.handleRisk(player, risk);
        }
    }

    private void showRisks() {
        // Sorted highest risk first and formatted in Locale.ROOT, so the decimal is always a dot.
        // An example result is "§eAlice §c0.83 §7| §eBob §c0.10".
        String text = Bukkit.getOnlinePlayers().stream().filter(p -> risks.containsKey(p.getUniqueId()))
                .sorted(Comparator.comparingDouble((Player p) -> risks.get(p.getUniqueId())).reversed())
                .map(p -> String.format(Locale.ROOT, "§e%s §c%.2f", p.getName(), risks.get(p.getUniqueId())))
                .collect(Collectors.joining(" §7| "));
        // Nothing is sent while no online player has a score, for example before any model is
        // loaded.
        if (text.isEmpty()) {
            return;
        }
        for (Player admin : Bukkit.getOnlinePlayers()) {
            // Each admin gets the same text listing every scored player.
            if (admin.isOp() || admin.hasPermission("gatemc.admin")) admin.sendActionBar(Component.text(text));
        }
    }

    private void loadCachedModel() {
        // Without a cached file, model stays null and sample scores nobody until refreshModel
        // succeeds.
        if (!Files.exists(modelFile)) {
            return;
        }
        try {
            model = RiskModel.load(modelFile.toFile());
            // A missing version file gives "", so the next refresh downloads the model again even
            // though one is loaded.
            modelVersion = Files.exists(modelVersionFile) ? Files.readString(modelVersionFile).trim() : "";
        } catch (Exception ex) {
            plugin.getLogger().warning("Cannot load the cached risk model: " + ex.getMessage());
        }
    }

    /**
     * A new version is downloaded beside the cached file and loaded before it replaces it, so a
     * broken download keeps the last model.
     */
    private void refreshModel() {
        // Without a key the server call cannot be made, so the refresh is skipped.
        if (config.key().isBlank()) {
            return;
        }
        try {
            // The manifest must carry "version" and "url". A missing field throws inside this try
            // and is logged like any other failure.
            JsonObject manifest = api.get(config.modelManifestPath(), Map.of());
            String version = manifest.get("version").getAsString();
            if (version.equals(modelVersion)) {
                return;
            }
            Path download = modelFile.resolveSibling("risk-model.download");
            // The data folder may not exist yet on a first run.
            Files.createDirectories(modelFile.getParent());
            api.download(manifest.get("url").getAsString(), download);
            RiskModel fresh = RiskModel.load(download.toFile());
            // The order is move, then version file, then fields. If the version write fails after
            // the move, model and modelVersion stay old, and the next refresh downloads the same
            // version again.
            Files.move(download, modelFile, StandardCopyOption.REPLACE_EXISTING);
            Files.writeString(modelVersionFile, version);
            model = fresh;
            modelVersion = version;
            plugin.getLogger().info("GateMC risk model " + version + " loaded.");
        } catch (Exception ex) {
            plugin.getLogger().warning("Cannot refresh the risk model, keeping the last one: " + ex.getMessage());
        }
    }

    /**
     * Date folders older than retention_days are deleted; other names are left alone.
     */
    private void deleteOldProfiles() {
        // A negative retention_days counts as 0. With 7, a folder dated eight days ago is deleted
        // and one dated exactly seven days ago is kept, because isBefore is strict.
        LocalDate oldest = LocalDate.now().minusDays(Math.max(0, config.retentionDays()));
        // Files.list throws when profiles/ does not exist yet. That is caught below without a
        // warning.
        try (Stream<Path> folders = Files.list(profileFolder)) {
            for (Path folder : folders.toList()) {
                try {
                    if (!LocalDate.parse(folder.getFileName().toString()).isBefore(oldest)) continue;
                } catch (DateTimeParseException notADate) {
                    continue;
                }
                try (Stream<Path> files = Files.walk(folder)) {
                    // Reverse order lists each file before its folder, so every folder is already
                    // empty when it is deleted. A failure here ends the whole pass.
                    for (Path file : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(file);
                }
            }
        } catch (IOException ex) {
            // Logged only when profiles/ exists, so a server that has never saved a profile stays
            // quiet.
            if (Files.exists(profileFolder)) plugin.getLogger().warning("Cannot delete old risk profiles: " + ex.getMessage());
        }
    }

    /**
     * Posts every stored profile of the player, labelled as banned. A failed post throws, so the
     * ban scan tries again; with no stored profile nothing is posted.
     */
    void uploadBanned(UUID uuid, String name) throws Exception {
        JsonArray profiles = new JsonArray();
        if (Files.exists(profileFolder)) {
            try (Stream<Path> files = Files.walk(profileFolder)) {
                // Every date folder is walked, sorted by path, so profiles go folder by folder.
                // Any file not ending in .json is ignored.
                for (Path file : files.filter(f -> f.toString().endsWith(".json")).sorted().toList()) {
                    // A file that is not a JSON object, or has no player_uuid, throws and aborts
                    // the whole upload.
                    JsonObject profile = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                    if (!uuid.toString().equals(profile.get("player_uuid").getAsString())) continue;
                    // The relabel changes only the posted copy; the file on disk keeps its label.
                    profile.addProperty("label", "banned");
                    profile.addProperty("label_numeric", 1);
                    profiles.add(profile);
                }
            }
        }
        if (profiles.isEmpty()) {
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("player_uuid", uuid.toString());
        body.addProperty("player_name", name);
        body.add("profiles", profiles);
        // Profiles stay on disk after the post, so calling this again posts them again.
        api.post(config.profileUploadPath(), body);
    }
}
