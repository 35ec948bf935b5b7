// Stand-in for Paper's org.bukkit.plugin.PluginDescriptionFile: what the host read from plugin.yml.
package org.bukkit.plugin;

public record PluginDescriptionFile(String getName, String getVersion) {
}
