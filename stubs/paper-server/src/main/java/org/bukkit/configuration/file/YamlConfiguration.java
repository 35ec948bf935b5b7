// Stand-in for Paper's org.bukkit.configuration.file.YamlConfiguration, read with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class YamlConfiguration extends FileConfiguration {
    private YamlConfiguration(Map<?, ?> root) { super(root); }

    /** A missing or unreadable file gives an empty configuration, so every read takes its default. */
    public static YamlConfiguration loadConfiguration(File file) {
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            return new YamlConfiguration(new Yaml().load(reader) instanceof Map<?, ?> map ? map : Map.of());
        } catch (IOException | RuntimeException e) {
            return new YamlConfiguration(Map.of());
        }
    }
}
