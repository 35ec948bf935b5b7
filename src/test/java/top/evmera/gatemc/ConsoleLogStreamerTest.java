/*
 * Drives ConsoleLogStreamer.poll against a server.log in a temporary world folder and checks each
 * batch it sends. The sequence is a first snapshot, then only the appended line, then no packet
 * while the file is unchanged, then a fresh snapshot once the file shrinks.
 */
package top.evmera.gatemc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import com.google.gson.JsonObject;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.paper.PaperServer;

class ConsoleLogStreamerTest {
    @TempDir
    Path world;

    private final List<JsonObject> sent = new ArrayList<>();

    /**
     * Clears the collected packets first, then requires exactly one packet with the expected
     * snapshot flag.
     */
    private List<String> poll(ConsoleLogStreamer streamer, boolean snapshot) {
        sent.clear();
        streamer.poll(sent::add);
        assertEquals(1, sent.size());
        assertEquals(snapshot, sent.get(0).get("snapshot").getAsBoolean());
        return sent.get(0).getAsJsonArray("lines").asList().stream().map(line -> line.getAsString()).toList();
    }

    @Test
    void sendsASnapshotThenNewLinesAndASnapshotAgainWhenTheFileShrinks() throws IOException {
        Bukkit.setServer(new PaperServer(world.toFile()));
        Path log = world.resolve("server.log");
        Files.writeString(log, IntStream.rangeClosed(1, 30).mapToObj(i -> "line " + i + "\n").collect(Collectors.joining()));
        // A path that leaves the world folder reads server.log; a snapshot holds at least 20 lines.
        ConsoleLogStreamer streamer = new ConsoleLogStreamer(new GateMCPlugin(), "../outside.log", 5);
        List<String> snapshot = poll(streamer, true);
        assertEquals(List.of(20, "line 11", "line 30"), List.of(snapshot.size(), snapshot.get(0), snapshot.get(19)));

        // The appended line holds a non-ASCII character, which must come back whole.
        Files.writeString(log, "line 31 é\n", StandardOpenOption.APPEND);
        assertEquals(List.of("line 31 é"), poll(streamer, false));
        sent.clear();
        streamer.poll(sent::add);
        // An unchanged file sends no packet at all, rather than an empty batch.
        assertEquals(List.of(), sent);

        // Overwriting with one short line makes the file smaller than before.
        Files.writeString(log, "new\n");
        assertEquals(List.of("new"), poll(streamer, true));
    }
}
