// Stand-in for Paper's org.bukkit.Server: the members GateMC reaches through Bukkit and JavaPlugin.getServer().
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Paper's Server also extends PluginMessageRecipient and adventure's ForwardingAudience, but this
 * one extends nothing.
 */
public interface Server {
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayerExact(String name);
    double[] getTPS();
    double getAverageTickTime();
    BanList getBanList(BanList.Type type);
    PlayerProfile createPlayerProfile(UUID id, String name);
    File getWorldContainer();
    boolean dispatchCommand(CommandSender sender, String line);
    CommandSender getConsoleSender();
}
