/*
 * Integration tests that start the panel once for the class on the port from Proc.freePorts, then
 * a game server per test in a temporary world. Each server gets plugin key "k", the panel's HTTP
 * base URL and a websocket URL one port higher. Tests drive players and the console through text
 * commands and wait for lines on the server or panel side. They cover binding, op sync,
 * announcements, status and version reports, chat bridging and filtering, remote console, log
 * streaming, blacklist notices and kicks, ban-file scans with profile upload, and model download
 * with risk alerts and auto-ban.
 */
package top.evmera.gatemc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs that reach the panel: the plug-in in the stand-in server, beside the panel stand-in on loopback. */
class PanelIT {
    /**
     * The panel and its folder are static, so all tests share one panel; server() marks it before
     * each start.
     */
    @TempDir
    static Path panelFolder;
    static int port;
    static Proc panel;

    /**
     * Each test gets a fresh world, so ban files and profiles carry over only between restarts
     * within one test.
     */
    @TempDir
    Path world;

    @BeforeAll
    static void startPanel() throws IOException {
        port = Proc.freePorts();
        panel = Proc.panel(panelFolder, port);
    }

    @AfterAll
    static void stopPanel() throws Exception {
        panel.close();
    }

    /**
     * The key is written as given: "" yields a blank key, and "wrong" one the panel answers with
     * 403, as the bind test shows.
     */
    private String config(String key, String more) {
        return "web: {plugin_key: '" + key + "', base_url: 'http://127.0.0.1:" + port + "'}\n"
                + "bridge: {websocket_url: 'ws://127.0.0.1:" + (port + 1) + "'}\n" + more;
    }

    private Proc server(String more) throws IOException {
        panel.mark();
        return Proc.server(world, config("k", more));
    }

    /**
     * Rewrites the plugin's config.yml inside the world and reloads through the console, waiting
     * for the reply before the test continues.
     */
    private void reconfigure(Proc server, String key, String more) throws IOException {
        Files.writeString(world.resolve("plugins/GateMC/config.yml"), config(key, more));
        server.send("gatemc reload").await("CONSOLE <- GateMC configuration reloaded.");
    }

    /**
     * Writes a JSON array; an empty entries string gives [] and clears that ban list.
     */
    private void ban(String file, String entries) throws IOException {
        Files.writeString(world.resolve(file), "[" + entries + "]");
    }

    /**
     * Uses the same Proc.uuid(name) that the assertions use, so ban entries and the reported uuids
     * line up.
     */
    private static String player(String name) {
        return "{\"uuid\": \"" + Proc.uuid(name) + "\", \"name\": \"" + name + "\", \"source\": \"Server\"}";
    }

    @Test
    void bindShowsTheLinkOrTellsWhyNot() throws Exception {
        try (Proc server = server("")) {
            server.send("join Alice").await("Alice joined");
            // Besides the URL, the line must carry an open_url click action.
            server.send("Alice: /gatemc bind").await("Alice <- GateMC account link: http://127.0.0.1:" + port + "/bind.php?code=", "<open_url");
            // The code is read from the panel's side and must match what the player sees next.
            String code = panel.await("bind link for Alice: ").replace("bind link for Alice: ", "");
            server.await("Alice <- Link code: " + code);
            server.await("Alice <- Expires in 600 seconds");
            // The console cannot bind, as binding needs a player.
            server.send("webbind").await("CONSOLE <- This command can only be used by a player.");
            reconfigure(server, "", "");
            server.send("Alice: /webbind").await("Alice <- The GateMC access key is not configured.");
            reconfigure(server, "wrong", "");
            // The panel's 403 message reaches the player after the status code.
            server.send("Alice: /gatemc bind").await("Alice <- Request failed: HTTP 403 invalid plugin key");
        }
    }

    @Test
    void opSyncMarksABoundPlayerAndTheAnnouncementSkipsThem() throws Exception {
        try (Proc server = server("announcement: {interval_minutes: 1}\n")) {
            server.send("join Bob").await("Bob joined");
            String link = server.send("Bob: /gatemc bind").await("Bob <- GateMC account link: ");
            // The URL is the text after the last space, without the line's final character.
            String url = link.substring(link.lastIndexOf(' ') + 1, link.length() - 1);
            // Requesting the link completes the bind on the panel.
            HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.discarding());
            panel.await("bound Bob");
            // Bob's rejoin is what makes the plugin sync his op state; Carol joins unbound.
            server.send("quit Bob", "join Bob", "join Carol").await("Carol joined");
            panel.await("op update " + Proc.uuid("Bob"), "updated=1");
            // With interval_minutes 1, advancing 1200 ticks reaches the first announcement.
            server.mark().send("tick 1200").await("Carol <- [GateMC] Chat with in-game players from the web: http://127.0.0.1:"
                    + port + "/server_site.php <open_url");
            server.await("Carol <- Link your game account with /webbind <suggest_command /webbind> (click to fill)");
            // A console command runs on a later tick than the whole announcement.
            server.send("gatemc status").await("CONSOLE <- GateMC current=");
            // Bob is bound, so none of the announcement lines reach him.
            assertEquals(0, server.count("Bob <- "));
        }
    }

    @Test
    void reportsStatusAndShowsTheReleasedVersion() throws Exception {
        try (Proc server = server("")) {
            // The status report runs with no players online, so online_players is 0.
            panel.await("status report {\"tps\":", "\"online_players\":0,\"memory_used_mb\":");
            panel.await("release query: 2.0.0");
            panel.await("gateway: plugin authenticated");
            // The latest version comes from the release query the panel answered with 2.0.0.
            server.send("gatemc status").await("CONSOLE <- GateMC current=1.0.0 latest=2.0.0 WebSocket=ON");
        }
    }

    @Test
    void bridgesChatBothWaysAndTellsOfBlockedMessages() throws Exception {
        try (Proc server = server("")) {
            server.send("join Dave").await("Dave joined");
            panel.await("gateway: plugin authenticated");
            panel.send("say Webber hello from the web");
            // A web message reaches the online player prefixed with [Web] and the sender.
            server.await("Dave <- [Web] Webber: hello from the web");
            server.mark();
            panel.send("say Webber", "say Webber again");
            // The first of the two says carries no message; the first Webber line after the mark
            // must be the second one, so the empty say shows nothing in game.
            assertTrue(server.await("Dave <- [Web] Webber").endsWith("Dave <- [Web] Webber: again"));
            server.send("Dave: hi there");
            panel.await("game chat <Dave> hi there");
            server.send("Dave: some BadWord here");
            // The player is told of the block, and no game chat line is awaited for it.
            server.await("Dave <- The message was blocked because it may contain harmful content.");
        }
    }

    @Test
    void runsRemoteCommandsOnlyWhenEnabledAndStreamsTheLog() throws Exception {
        try (Proc server = server("remote_console: {enabled: true}\n")) {
            // The first log packet is a snapshot that already holds the server's start output.
            panel.await("log snapshot| ", "Done!");
            panel.send("cmd gatemc status");
            panel.await("command result", "\"ok\":true");
            panel.await("log| CONSOLE <- GateMC current=1.0.0");
            // The audit line appears although the config sets only enabled.
            server.await("Remote console command from the panel: gatemc status");
            panel.mark();
            reconfigure(server, "k", "");
            // The test waits for the gateway to authenticate again after the reload before
            // sending.
            panel.await("gateway: plugin authenticated");
            panel.send("cmd gatemc status");
            // Without remote_console.enabled the command is refused, with ok false and a reason.
            panel.await("command result", "\"ok\":false", "remote console is disabled");
        }
    }

    @Test
    void blacklistHitIsToldAtJoinKickedAndKeptForTheNextAdmin() throws Exception {
        // Mallory is banned locally before start, so the start-up scan reports her to the panel.
        ban("banned-players.json", player("Mallory"));
        String noDelay = "notifications: {admin_join_delay_seconds: 0}\n";
        try (Proc server = server(noDelay)) {
            panel.await("blacklist report", "Mallory");
            // Clearing the local ban lets her join, so only the cloud blacklist applies.
            ban("banned-players.json", "");
            // Root is an op and Erin is not, so each gets a different notice below.
            server.send("join Root op", "join Erin").await("Erin joined");
            server.await("Root joined");
            server.send("join Mallory").await("Mallory joined");
            server.await("Erin <- [GateMC] Mallory matched the cloud blacklist.");
            server.await("Root <- [GateMC] Player Mallory matched 1 blacklist records.");
            server.send("quit Mallory", "quit Root").await("Root left");
            // With kick_min_hits 1, a single blacklist record is enough to kick.
            reconfigure(server, "k", noDelay + "blacklist: {kick_enabled: true, kick_min_hits: 1}\n");
            server.send("join Mallory").await("Mallory was kicked: Your account appears on the GateMC cloud blacklist.");
            server.await("Erin <- [GateMC] Mallory matched the cloud blacklist.");
            // An admin who joins after the kick still gets the notice kept for Mallory.
            server.mark().send("join Root op").await("Root <- [GateMC] Player Mallory matched 1 blacklist records.");
            // A hit whose login the server then refuses is not told when she joins unlisted.
            reconfigure(server, "k", noDelay);
            ban("banned-players.json", player("Mallory"));
            // The server itself refuses her here, before any GateMC kick.
            server.send("join Mallory").await("Mallory was kicked: You are banned from this server.");
            ban("banned-players.json", "");
            panel.send("unlist Mallory").await("unlisted Mallory: true");
            server.mark().send("join Mallory").await("Mallory joined");
            // After the panel removes her from the blacklist, her join raises no match.
            assertEquals(0, server.count("Mallory matched"));
        }
    }

    @Test
    void banScanReportsNewEntriesOnceAndUploadsBannedProfiles() throws Exception {
        try (Proc server = server("")) {
            server.send("join Eve").await("Eve joined");
            // Breaking a block gives the session some data; the quit writes its profile into the
            // world.
            server.send("break Eve STONE", "quit Eve").await("Eve left");
        }
        // Each start scans the ban files once, 2 s in.
        ban("banned-players.json", player("Eve"));
        ban("banned-ips.json", "{\"ip\": \"203.0.113.7\"}");
        try (Proc server = Proc.server(world, null)) {
            panel.await("blacklist report {\"uuid\":\"" + Proc.uuid("Eve"));
            // The one stored profile of Eve is posted relabelled as banned.
            panel.await("risk upload Eve: 1 profiles", "\"label\":\"banned\"");
            // A banned IP is reported as a blacklist entry too.
            panel.await("blacklist report", "203.0.113.7");
        }
        // The restart keeps the earlier entries and adds Finn and a second IP.
        ban("banned-players.json", player("Eve") + "," + player("Finn"));
        ban("banned-ips.json", "{\"ip\": \"203.0.113.7\"}, {\"ip\": \"203.0.113.8\"}");
        try (Proc restarted = Proc.server(world, null)) {
            panel.await("blacklist report", "203.0.113.8");
            // Entries reported by the previous start are not reported again, and Eve's profiles
            // are not uploaded a second time.
            assertEquals(1, panel.count("blacklist report {\"uuid\":\"" + Proc.uuid("Eve")));
            assertEquals(1, panel.count("blacklist report {\"uuid\":\"" + Proc.uuid("Finn")));
            assertEquals(1, panel.count("203.0.113.7"));
            assertEquals(1, panel.count("risk upload Eve"));
        }
    }

    @Test
    void downloadedModelScoresABlacklistedPlayerWhoIsAlertedOnceThenAutoBanned() throws Exception {
        // Trudy is listed before start, so the first scan puts her on the blacklist.
        ban("banned-players.json", player("Trudy"));
        // A threshold of 0 makes any score alert, and the one-second intervals keep the wait below
        // short.
        String scoring = "risk_scoring: {sample_interval_seconds: 1, alert_threshold: 0, admin_actionbar_enabled: true,"
                + " admin_actionbar_interval_seconds: 1}\n";
        try (Proc server = server(scoring)) {
            panel.await("risk model downloaded");
            server.await("GateMC risk model stub-1 loaded.");
            panel.await("blacklist report", "Trudy");
            ban("banned-players.json", "");
            // The op is alerted as soon as the listed player is scored.
            server.send("join Root op", "join Trudy").await("Root <- [GateMC] Risk player Trudy has a score of", "(threshold 0.00)");
            server.mark();
            Thread.sleep(2500);
            // At one bar per second, 2.5 seconds give at least two action bars, while the alert is
            // not repeated.
            assertTrue(server.count("Root <- [action bar]") >= 2);
            assertEquals(0, server.count("Risk player Trudy"));
            reconfigure(server, "k", scoring + "enforcement: {auto_ban_enabled: true}\n");
            // With auto-ban on, the rejoin kicks her at once.
            server.send("quit Trudy", "join Trudy").await("Trudy was kicked: Your account matched both the cloud blacklist and risk threshold");
            // The ban is also written into the server's own ban file with its reason.
            assertTrue(Files.readString(world.resolve("banned-players.json")).contains("GateMC: cloud blacklist and risk threshold both matched"));
            // The history shows her last join marked as banned.
            server.send("gatemc history").await("Trudy last_join=", "[BANNED]");
        }
    }
}
