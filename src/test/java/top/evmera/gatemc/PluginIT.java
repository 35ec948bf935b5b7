/*
 * Integration tests that start the server process through Proc, with the built plug-in and no
 * panel, in a fresh temporary world folder for each test. The plug-in data folder is therefore
 * empty unless a test writes into it before starting. Each test types console lines such as "join
 * NAME", "NAME: /command" or "tab NAME ...". It then waits for the printed reply, which comes back
 * prefixed "NAME <-" or "CONSOLE <-". Proc.await scans from the last mark and does not consume
 * lines, so a later wait can still match an earlier line.
 */
package top.evmera.gatemc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plug-in in the stand-in server without a panel: start, commands, history, completion and locale. */
class PluginIT {
    @TempDir
    Path world;

    @Test
    void enablesWithDefaultConfigAndAnswersStatusInTheClientsLocale() throws Exception {
        try (Proc server = Proc.server(world, null)) {
            // On first enable the plug-in writes a default config.yml into its data folder, and
            // that file carries an empty plugin_key.
            assertTrue(Files.readString(world.resolve("plugins/GateMC/config.yml")).contains("plugin_key: \"\""));
            // With no panel running, latest stays "unknown"; blacklist and risk are on by default
            // while WebSocket and auto-ban are off.
            server.send("gatemc status").await("CONSOLE <- GateMC current=1.0.0 latest=unknown WebSocket=OFF blacklist=ON risk=ON auto-ban=OFF");
            server.send("join Kenji ja").await("Kenji joined");
            // Kenji joined with locale "ja", so the same status reply comes back translated; only
            // its start is matched because await checks for a substring.
            server.send("Kenji: /gatemc status").await("Kenji <- GateMC 現在=1.0.0");
        }
    }

    @Test
    void reloadIsForAdminsAndRebuildsFromTheEditedConfig() throws Exception {
        try (Proc server = Proc.server(world, null)) {
            server.send("join Alice").await("Alice joined");
            // Alice joined without "op", so reload is refused for her.
            server.send("Alice: /gatemc reload").await("Alice <- You do not have permission.");
            // The whole file is replaced by a one-key flow-style YAML; afterwards only the
            // auto-ban setting is checked.
            Files.writeString(world.resolve("plugins/GateMC/config.yml"), "enforcement: {auto_ban_enabled: true}\n");
            server.send("gatemc reload").await("CONSOLE <- GateMC configuration reloaded.");
            // No mark was set, so the search runs from the first line; earlier status lines only
            // ever said auto-ban=OFF, so a match must come from the reload.
            server.send("gatemc status").await("auto-ban=ON");
        }
    }

    @Test
    void historyPagesAndSearchesTheRiskHistory() throws Exception {
        try (Proc server = Proc.server(world, null)) {
            // Before any risk-history.json exists, history reports the empty case.
            server.send("gatemc history").await("CONSOLE <- No risk-player history is available.");
            // Ten players, Player0 the latest to join; Player3 was auto-banned.
            String entries = IntStream.range(0, 10).mapToObj(i -> "\"" + Proc.uuid("Player" + i) + "\": {\"name\": \"Player" + i
                    + "\", \"blacklist_hits\": " + i + ", \"last_risk\": 0.5, \"last_join\": \"2026-01-01T00:0" + (9 - i)
                    + ":00Z\", \"auto_banned\": " + (i == 3) + "}").collect(Collectors.joining(","));
            // Keys are offline-mode UUIDs. Player i has i blacklist hits and joined at minute 9-i,
            // so Player0 (00:09) is newest and Player9 (00:00) is oldest.
            Files.writeString(world.resolve("plugins/GateMC/risk-history.json"), "{" + entries + "}");
            server.send("gatemc reload").await("reloaded");
            // The mark limits the later count to this command's output.
            server.mark().send("gatemc history").await("page 1/2 (10 players)");
            server.await("Player7 last_join=");
            // Page 1 shows the eight newest players, Player0 through Player7.
            assertEquals(8, server.count("last_join="));
            // Page 9 of 2 is answered with the last page, which holds only Player8 and Player9.
            server.mark().send("gatemc history 9").await("page 2/2 (10 players)");
            // Player9 was written with blacklist_hits 9 and last_risk 0.5, which is printed with
            // two decimals.
            server.await("Player9 last_join=", "blacklist=9 risk=0.50");
            assertEquals(2, server.count("last_join="));
            // The lowercase query still finds Player3, and the auto_banned flag shows as [BANNED].
            server.mark().send("gatemc history player3").await("page 1/1 (1 players)");
            server.await("Player3 last_join=", "[BANNED]");
            // The dashless UUID is cut at characters 4 to 15, which crosses where the first dash
            // stood, so the search must match the UUID with its dashes removed.
            String fragment = Proc.uuid("Player5").toString().replace("-", "").substring(4, 16);
            server.mark().send("gatemc history " + fragment).await("Player5 last_join=");
            server.send("gatemc history nobody").await("No matching risk player was found.");
        }
    }

    @Test
    void completesSubcommandsByPermissionAndHistoryNames() throws Exception {
        Files.createDirectories(world.resolve("plugins/GateMC"));
        // The file exists before the server starts, so its names are known at enable; an entry may
        // hold nothing but a name.
        Files.writeString(world.resolve("plugins/GateMC/risk-history.json"), "{\"" + Proc.uuid("Mallory") + "\": {\"name\": \"Mallory\"}}");
        try (Proc server = Proc.server(world, null)) {
            // Both joins are sent at once; each await scans from the start, so the order of the
            // two "joined" lines does not matter.
            server.send("join Alice", "join Root op").await("Root joined");
            server.await("Alice joined");
            // Without op, Alice is offered only bind and status.
            server.send("tab Alice gatemc ").await("Alice <- tab [bind, status]");
            server.send("tab Root gatemc ").await("Root <- tab [bind, status, reload, history]");
            // The prefix "m" matches "Mallory" regardless of case; Alice, lacking history, gets an
            // empty list.
            server.send("tab Root gatemc history m").await("Root <- tab [Mallory]");
            server.send("tab Alice gatemc history m").await("Alice <- tab []");
        }
    }
}
