package top.evmera.gatemc;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/**
 * Reads and writes the plugin's JSON files and the server's ban files.
 */
final class JsonStore {
    private JsonStore() {}

    /**
     * A missing, unreadable or non-array file gives an empty array, so callers treat it as "nothing
     * stored yet".
     */
    static JsonArray readArray(Path file) {
        try {
            JsonElement value = JsonParser.parseString(Files.readString(file));
            return value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
        } catch (Exception ignored) {
            return new JsonArray();
        }
    }

    /**
     * Creates the parent folders first, so a first write into state/ works.
     */
    static void write(Path file, JsonElement value) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(value));
    }
}
