/*
 * Loads GateConfig from YAML written into a temporary folder and checks how values are normalized.
 * The alert threshold is clamped to 0..1 and the admin delay to at least 0. The key and trailing
 * slashes are trimmed, paths join with or without a leading slash, and blank URLs fall back to
 * defaults.
 */
package top.evmera.gatemc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GateConfigTest {
    @TempDir
    Path dir;

    private GateConfig load(String yaml) throws IOException {
        Path file = Files.writeString(dir.resolve("config.yml"), yaml);
        return GateConfig.load(YamlConfiguration.loadConfiguration(file.toFile()));
    }

    @Test
    void clampsTheThresholdAndTheAdminDelay() throws IOException {
        GateConfig high = load("risk_scoring: {alert_threshold: 1.5}\nnotifications: {admin_join_delay_seconds: -3}\n");
        assertEquals(1.0, high.riskAlertThreshold());
        assertEquals(0, high.adminJoinDelaySeconds());
        assertEquals(0.0, load("risk_scoring: {alert_threshold: -0.2}\n").riskAlertThreshold());
    }

    @Test
    void trimsTrailingSlashesAndJoinsPaths() throws IOException {
        GateConfig config = load("web: {base_url: 'http://panel.test//', plugin_key: ' key '}\nbridge: {websocket_url: ' '}\n");
        assertEquals("key", config.key());
        assertEquals("http://panel.test/api/x.php", config.url("api/x.php"));
        assertEquals("http://panel.test/api/x.php", config.url("/api/x.php"));
        // A blank websocket_url falls back to the default address.
        assertEquals("wss://panel.example/plugin", config.wsUrl());
        // An empty base_url falls back to the default panel address too.
        assertEquals("https://panel.example/a", load("web: {base_url: ''}\n").url("a"));
    }
}
