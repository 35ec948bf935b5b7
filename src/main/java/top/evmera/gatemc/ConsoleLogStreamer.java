/*
 * Tails the server's console log and hands new lines to a sender in packets of up to 100. position
 * is the byte offset already read. At -1 (after construction or reset), or when the file has
 * shrunk below it, a snapshot is taken from the last 128 KiB and trimmed to the last initialLines
 * lines. Each poll reads at most 512 KiB, skipping older bytes.
 */
package top.evmera.gatemc;

import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

final class ConsoleLogStreamer {
    private static final long INITIAL_BYTES = 128L * 1024L;
    private static final long MAX_READ_BYTES = 512L * 1024L;
    private final Path serverLog;
    private final int initialLines;
    private long position = -1L;

    ConsoleLogStreamer(GateMCPlugin plugin, String configuredFile, int initialLines) {
        Path root = plugin.getServer().getWorldContainer().toPath().toAbsolutePath().normalize();
        Path candidate = root.resolve(configuredFile).normalize();
        // The configured path is resolved under the world container. A path that leads outside it,
        // such as "../x.log", falls back to server.log.
        this.serverLog = candidate.startsWith(root) ? candidate : root.resolve("server.log");
        // Clamped to 20..500; for example, 1000 becomes 500 and 5 becomes 20.
        this.initialLines = Math.max(20, Math.min(500, initialLines));
    }

    synchronized void reset() {
        position = -1L;
    }

    synchronized void poll(Consumer<JsonObject> sender) {
        if (!Files.isRegularFile(serverLog)) {
            return;
        }
        try (RandomAccessFile file = new RandomAccessFile(serverLog.toFile(), "r")) {
            long length = file.length();
            // A position beyond the length means the file was truncated or replaced, so a new
            // snapshot is taken.
            boolean snapshot = position < 0 || position > length;
            // 跳到文件中间时，第一行可能不完整
            boolean skipPartial = snapshot;
            if (snapshot) {
                position = Math.max(0L, length - INITIAL_BYTES);
            }
            // For example, if 2 MiB of new bytes are waiting, only the last 512 KiB are read,
            // starting mid-file.
            if (length - position > MAX_READ_BYTES) {
                position = length - MAX_READ_BYTES;
                skipPartial = true;
            }
            file.seek(position);
            if (skipPartial && position > 0L) {
                file.readLine();
            }
            List<String> lines = new ArrayList<>();
            String encoded;
            long lineStart = file.getFilePointer();
            while ((encoded = file.readLine()) != null) {
                // A last line with no line end is still being written: it is read whole next time.
                if (file.getFilePointer() - lineStart == encoded.length()) {
                    file.seek(lineStart);
                    break;
                }
                lineStart = file.getFilePointer();
                // RandomAccessFile#readLine 按 ISO-8859-1 读取；这里还原原始字节并按 UTF-8 解码。
                String decoded = new String(encoded.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                // Lines longer than 8000 chars are cut to their first 8000.
                if (decoded.length() > 8000) {
                    decoded = decoded.substring(0, 8000);
                }
                lines.add(decoded);
            }
            // This is left at the start of any unfinished line, so the next poll resumes there.
            position = file.getFilePointer();
            if (snapshot && lines.size() > initialLines) {
                lines = new ArrayList<>(lines.subList(lines.size() - initialLines, lines.size()));
            }
            for (int offset = 0; offset < lines.size(); offset += 100) {
                JsonObject packet = new JsonObject();
                packet.addProperty("type", "REMOTE_LOG_BATCH");
                // Only the first packet of a snapshot is flagged. For example, 250 lines give
                // packets of 100, 100 and 50, and only the first is marked.
                packet.addProperty("snapshot", snapshot && offset == 0);
                JsonArray array = new JsonArray();
                lines.subList(offset, Math.min(lines.size(), offset + 100)).forEach(array::add);
                packet.add("lines", array);
                sender.accept(packet);
            }
        } catch (Exception ignored) {
            // IO 错误时忽略，下一轮再读。
        }
    }
}
