/*
 * Integration test of risk scoring and session profiles with a model file copied into the data
 * folder and no panel. The config samples every second and sends admins an action bar each second.
 * The test reads Alice's score from the op's action bar before and after a set of risky actions.
 * After the server stops, it parses the profile JSON that quitting wrote into today's dated
 * profile folder.
 */
package top.evmera.gatemc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Risk scoring and session profiles, with the model file in the data folder and no panel. */
class ProfileIT {
    /**
     * Takes the decimal after "Alice " in an action-bar line, so "Alice 0.42" yields 0.42.
     */
    private static final Pattern ALICE = Pattern.compile("Alice (\\d+\\.\\d+)");

    @TempDir
    Path world;

    @Test
    void actionsMoveTheScoredRiskAndQuittingWritesTheProfile() throws Exception {
        Path data = Files.createDirectories(world.resolve("plugins/GateMC"));
        Files.copy(Path.of(System.getProperty("model.file")), data.resolve("risk-model.properties"));
        // A dated folder from 2000-01-01 is planted so the test can check that old profile folders
        // are removed.
        Path old = Files.createDirectories(data.resolve("profiles/2000-01-01"));
        Files.writeString(old.resolve("old.json"), "{}");
        String config = "risk_scoring: {sample_interval_seconds: 1, admin_actionbar_enabled: true, admin_actionbar_interval_seconds: 1}\n";
        try (Proc server = Proc.server(world, config)) {
            server.send("join Root op", "join Alice").await("Alice joined");
            // Marking first makes the baseline come from an action bar printed after both joins.
            double before = risk(server.mark().await("Root <- [action bar]", "Alice"));
            server.send("break Alice STONE", "break Alice STONE", "break Alice DIAMOND_ORE", "bucket Alice LAVA_BUCKET", "place Alice TNT");
            double after = before;
            // The score may only move at a later sample, so up to five further action bars are
            // read, stopping as soon as one is higher.
            for (int i = 0; i < 5 && after <= before; i++) after = risk(server.mark().await("Root <- [action bar]", "Alice"));
            assertTrue(after > before, after + " after the actions, " + before + " before");
            assertFalse(Files.exists(old));
            server.send("quit Alice").await("Alice left");
        }
        Path today = data.resolve("profiles/" + LocalDate.now());
        try (var files = Files.list(today)) {
            // The profile file is found by the first eight characters of Alice's offline UUID at
            // the start of its name.
            JsonObject profile = JsonParser.parseString(Files.readString(files.filter(f -> f.getFileName().toString()
                    .startsWith(Proc.uuid("Alice").toString().substring(0, 8))).findFirst().orElseThrow())).getAsJsonObject();
            assertTrue(profile.get("end").getAsString().compareTo(profile.get("start").getAsString()) >= 0);
            JsonObject windows = profile.getAsJsonObject("windows");
            assertTrue(windows.getAsJsonArray("short").size() >= 2);
            // Each entry of the minute window is an array; the first one must hold exactly 28
            // values.
            assertEquals(28, windows.getAsJsonArray("minute").get(0).getAsJsonArray().size());
            assertTrue(windows.has("long"));
        }
    }

    private static double risk(String line) {
        Matcher matcher = ALICE.matcher(line);
        // The failing line is the assertion message, showing what the action bar printed.
        assertTrue(matcher.find(), line);
        return Double.parseDouble(matcher.group(1));
    }
}
