/*
 * Builds an immutable settings record from the plugin's Bukkit configuration. Each setting is read
 * under its YAML path with a default used when the path is absent. A few values are normalised on
 * the way in: the risk threshold is clamped into 0..1, the admin join delay is floored at 0, the
 * key is trimmed, and blank URLs or log file names fall back to their defaults. The base URL loses
 * its trailing slashes so that url() can join it with any API path.
 */
package top.evmera.gatemc;

import org.bukkit.configuration.file.FileConfiguration;

record GateConfig(String language, String key, String baseUrl, int connectTimeout, int requestTimeout,
                  boolean bridgeEnabled, String wsUrl, int reconnectSeconds, int pingSeconds, String chatFormat,
                  String chatPrefix, boolean remoteConsoleEnabled, String remoteConsoleLogFile,
                  int remoteConsoleMaxLines, boolean remoteConsoleAudit, boolean announcementEnabled,
                  int announcementMinutes, boolean statusEnabled, int statusMinutes, int adminJoinDelaySeconds,
                  boolean blacklistEnabled, String queryPath, String reportPath, int banScanMinutes,
                  boolean kickEnabled, int kickMinHits, boolean profileEnabled, String modelManifestPath,
                  int modelRefreshHours, int sampleSeconds, int snapshotMinutes, boolean actionbarEnabled,
                  int actionbarSeconds, int retentionDays, double riskAlertThreshold, boolean profileUploadEnabled,
                  String profileUploadPath, boolean autoBanEnabled) {

    static GateConfig load(FileConfiguration c) {
        // Clamps into [0, 1]: 1.5 becomes 1.0 and -0.2 becomes 0.0.
        double risk = Math.max(0, Math.min(1, c.getDouble("risk_scoring.alert_threshold", 0.7)));
        return new GateConfig(
                c.getString("language", "en"),
                c.getString("web.plugin_key", "").trim(),
                trimSlash(c.getString("web.base_url", "https://panel.example")),
                c.getInt("web.connect_timeout_seconds", 8),
                c.getInt("web.request_timeout_seconds", 12),
                c.getBoolean("bridge.enabled", true),
                nonBlank(c.getString("bridge.websocket_url", "wss://panel.example/plugin"), "wss://panel.example/plugin"),
                c.getInt("bridge.reconnect_seconds", 5),
                c.getInt("bridge.ping_interval_seconds", 30),
                c.getString("bridge.chat_format", "{prefix} {name}: {message}"),
                c.getString("bridge.chat_prefix", "[Web]"),
                c.getBoolean("remote_console.enabled", false),
                nonBlank(c.getString("remote_console.log_file", "server.log"), "server.log"),
                c.getInt("remote_console.max_output_lines", 200),
                c.getBoolean("remote_console.audit_log", true),
                c.getBoolean("announcement.enabled", true),
                c.getInt("announcement.interval_minutes", 5),
                c.getBoolean("status_report.enabled", true),
                c.getInt("status_report.interval_minutes", 10),
                Math.max(0, c.getInt("notifications.admin_join_delay_seconds", 8)),
                c.getBoolean("blacklist.enabled", true),
                c.getString("blacklist.query_path", "/api/plugin_blacklist_query.php"),
                c.getString("blacklist.report_path", "/api/plugin_blacklist_report.php"),
                c.getInt("blacklist.scan_bans_interval_minutes", 10),
                c.getBoolean("blacklist.kick_enabled", false),
                c.getInt("blacklist.kick_min_hits", 1),
                c.getBoolean("risk_scoring.enabled", true),
                c.getString("risk_scoring.model_manifest_path", "/api/plugin_risk_model_manifest.php"),
                c.getInt("risk_scoring.model_refresh_hours", 12),
                c.getInt("risk_scoring.sample_interval_seconds", 10),
                c.getInt("risk_scoring.snapshot_interval_minutes", 5),
                c.getBoolean("risk_scoring.admin_actionbar_enabled", false),
                c.getInt("risk_scoring.admin_actionbar_interval_seconds", 10),
                c.getInt("risk_scoring.retention_days", 7),
                risk,
                c.getBoolean("risk_scoring.upload.enabled", true),
                c.getString("risk_scoring.upload.path", "/api/plugin_risk_ban_upload.php"),
                c.getBoolean("enforcement.auto_ban_enabled", false)
        );
    }

    /**
     * Joins with exactly one slash when the base has none at its end: "api/x" and "/api/x" both
     * give baseUrl + "/api/x".
     */
    String url(String path) {
        return baseUrl + (path.startsWith("/") ? path : "/" + path);
    }

    private static String trimSlash(String value) {
        // Removes every trailing slash, not just one, after blank values are replaced by the
        // default.
        return nonBlank(value, "https://panel.example").replaceAll("/+$", "");
    }

    /**
     * Returns a trimmed value, or the fallback for null or whitespace-only input.
     */
    private static String nonBlank(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value.trim();
    }
}
