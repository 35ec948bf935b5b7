/*
 * Keeps a per-player risk record keyed by UUID, loaded from risk-history.json in the plugin data
 * folder when the service is constructed and rewritten in full after each change. The record
 * methods update one Entry under the object's lock and then call save, which turns every entry
 * into one JSON object keyed by UUID text and passes it to JsonStore.write. recordJoin only
 * refreshes players who already have an entry, while the other record methods create one through
 * entry. rows and names read the same map for searchable listings and name lists.
 */
package top.evmera.gatemc;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

final class RiskHistoryService {
    /**
     * Formats last-join times in the server's default time zone for the rows listing.
     */
    private static final DateTimeFormatter DISPLAY_TIME = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm")
            .withZone(ZoneId.systemDefault());
    private final GateMCPlugin plugin;
    private final Path file;
    /**
     * Guarded by the object's monitor: every non-private method is synchronized, and the private
     * helpers run only from those methods or from the constructor.
     */
    private final Map<UUID, Entry> entries = new HashMap<>();

    RiskHistoryService(GateMCPlugin plugin) {
        this.plugin = plugin;
        this.file = plugin.getDataFolder().toPath().resolve("risk-history.json");
        load();
    }

    /**
     * Never creates an entry, so a player enters the history only through a blacklist, risk, alert
     * or auto-ban record; after that, each join refreshes name, time and language and saves.
     */
    synchronized void recordJoin(Player player) {
        Entry entry = entries.get(player.getUniqueId());
        if (entry == null) {
            return;
        }
        entry.name = player.getName();
        entry.lastJoin = Instant.now();
        entry.language = Lang.code(player);
        save();
    }

    synchronized void recordBlacklist(UUID uuid, String name, int hits) {
        Entry entry = entry(uuid, name);
        if (entry.firstAlert == null) {
            entry.firstAlert = Instant.now();
        }
        entry.lastAlert = Instant.now();
        // Keeps the largest hit count ever reported, so a later lower count cannot shrink it: a
        // stored 3 with hits 2 stays 3.
        entry.blacklistHits = Math.max(entry.blacklistHits, hits);
        save();
    }

    synchronized void recordRisk(UUID uuid, String name, double risk) {
        Entry entry = entry(uuid, name);
        entry.lastRisk = risk;
        save();
    }

    synchronized void recordRiskAlert(UUID uuid, String name) {
        Entry entry = entry(uuid, name);
        if (entry.firstAlert == null) {
            entry.firstAlert = Instant.now();
        }
        entry.lastAlert = Instant.now();
        save();
    }

    /**
     * Nothing in this class clears the auto-ban flag once it is set, and firstAlert is left
     * untouched here.
     */
    synchronized void recordAutoBan(UUID uuid, String name) {
        Entry entry = entry(uuid, name);
        entry.autoBanned = true;
        entry.lastAlert = Instant.now();
        save();
    }

    /**
     * Falls back to "en" both for unknown players and for entries whose stored language is blank.
     */
    synchronized String lastLanguage(UUID uuid) {
        Entry entry = entries.get(uuid);
        return entry == null || entry.language.isBlank() ? "en" : entry.language;
    }

    synchronized List<Row> rows(String search) {
        // Lowercases the query and strips hyphens, so "AB-12" becomes "ab12" and can match the
        // hyphen-free lowercase UUID text as well as the lowercased name; a null or blank query
        // lists everything.
        String needle = search == null ? "" : search.toLowerCase(Locale.ROOT).replace("-", "");
        return entries.values().stream().filter(entry ->
                needle.isBlank()
                        || entry.name.toLowerCase(Locale.ROOT).contains(needle)
                        || entry.uuid.toString().replace("-", "").contains(needle))
                .sorted(Comparator.comparing((Entry entry) -> entry.lastJoin == null ? Instant.EPOCH : entry.lastJoin).reversed())
                .map(entry -> new Row(entry.uuid, entry.name, entry.blacklistHits,
                        entry.lastRisk,
                        entry.lastJoin == null ? "-" : DISPLAY_TIME.format(entry.lastJoin),
                        entry.autoBanned))
                .toList();
    }

    /**
     * Blank names are dropped; distinct is case-sensitive, so "Steve" and "steve" both stay and
     * end up next to each other in the case-insensitive sort.
     */
    synchronized List<String> names() {
        return entries.values().stream().map(entry -> entry.name)
                .filter(name -> !name.isBlank()).distinct()
                .sorted(String.CASE_INSENSITIVE_ORDER).toList();
    }

    /**
     * Creates the entry on first use and replaces the stored name only with a non-blank one, so a
     * caller passing null keeps the last known name.
     */
    private Entry entry(UUID uuid, String name) {
        Entry entry = entries.computeIfAbsent(uuid, Entry::new);
        if (name != null && !name.isBlank()) {
            entry.name = name;
        }
        return entry;
    }

    private void load() {
        try {
            // A missing file simply leaves the history empty.
            if (!Files.exists(file)) return;
            JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> item : root.entrySet()) {
                // Per-entry try, so a bad UUID key or a malformed value drops only that one
                // player's record.
                try {
                    UUID uuid = UUID.fromString(item.getKey());
                    JsonObject data = item.getValue().getAsJsonObject();
                    Entry entry = new Entry(uuid);
                    entry.name = string(data, "name");
                    entry.language = string(data, "language");
                    entry.blacklistHits = integer(data, "blacklist_hits");
                    // -1.0 matches the default Entry uses when no risk has been recorded.
                    entry.lastRisk = decimal(data, "last_risk", -1.0);
                    entry.firstAlert = instant(data, "first_alert");
                    entry.lastAlert = instant(data, "last_alert");
                    entry.lastJoin = instant(data, "last_join");
                    entry.autoBanned = bool(data, "auto_banned");
                    entries.put(uuid, entry);
                } catch (Exception ignored) {
                    // Keep the plugin running with the readable entries.
                }
            }
        } catch (Exception exception) {
            // Reached when the file cannot be read or its root is not a JSON object; entries added
            // before the failure are kept.
            plugin.getLogger().warning("Cannot read GateMC risk history: " + exception.getMessage());
        }
    }

    /**
     * Rebuilds the whole document from memory on every call, so a successful write leaves the file
     * mirroring the full map.
     */
    private void save() {
        JsonObject root = new JsonObject();
        for (Entry entry : entries.values()) {
            JsonObject data = new JsonObject();
            data.addProperty("name", entry.name);
            data.addProperty("language", entry.language);
            data.addProperty("blacklist_hits", entry.blacklistHits);
            data.addProperty("last_risk", entry.lastRisk);
            addInstant(data, "first_alert", entry.firstAlert);
            addInstant(data, "last_alert", entry.lastAlert);
            addInstant(data, "last_join", entry.lastJoin);
            data.addProperty("auto_banned", entry.autoBanned);
            root.add(entry.uuid.toString(), data);
        }
        try {
            JsonStore.write(file, root);
        } catch (Exception exception) {
            // Write failures are only logged; the in-memory data survives and is written again
            // with the next change.
            plugin.getLogger().warning("Cannot save GateMC risk history: " + exception.getMessage());
        }
    }

    /**
     * Null instants are left out, and instant reads a missing key back as null, so absent times
     * survive a save and load.
     */
    private static void addInstant(JsonObject data, String key, Instant value) {
        if (value != null) data.addProperty(key, value.toString());
    }

    /**
     * Each reader returns a default when the key is absent: an empty string, 0, the given
     * fallback, false or null.
     */
    private static String string(JsonObject object, String key) {
        return object.has(key) ? object.get(key).getAsString() : "";
    }
    private static int integer(JsonObject object, String key) {
        return object.has(key) ? object.get(key).getAsInt() : 0;
    }
    private static double decimal(JsonObject object, String key, double fallback) {
        return object.has(key) ? object.get(key).getAsDouble() : fallback;
    }
    private static boolean bool(JsonObject object, String key) {
        return object.has(key) && object.get(key).getAsBoolean();
    }
    private static Instant instant(JsonObject object, String key) {
        return object.has(key) ? Instant.parse(object.get(key).getAsString()) : null;
    }

    /**
     * Display snapshot returned by rows, with the last join already formatted as text.
     */
    record Row(UUID uuid, String name, int blacklistHits, double risk, String lastJoin, boolean autoBanned) {}

    /**
     * Mutable per-player record whose defaults match what load uses for absent keys.
     */
    private static final class Entry {
        final UUID uuid;
        String name = "";
        String language = "en";
        int blacklistHits;
        double lastRisk = -1.0;
        Instant firstAlert;
        Instant lastAlert;
        Instant lastJoin;
        boolean autoBanned;
        Entry(UUID uuid) { this.uuid = uuid; }
    }
}
