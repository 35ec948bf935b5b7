// Stand-in for Paper's org.bukkit.Bukkit: the static members GateMC calls, handed on to the running server.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }
    /**
     * Bukkit refuses to replace a server once one is set, but this stub overwrites it on every
     * call.
     */
    public static void setServer(Server value) { server = value; }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static double[] getTPS() { return server.getTPS(); }
    public static double getAverageTickTime() { return server.getAverageTickTime(); }
    public static BanList getBanList(BanList.Type type) { return server.getBanList(type); }
    public static PlayerProfile createPlayerProfile(UUID id, String name) { return server.createPlayerProfile(id, name); }
    public static File getWorldContainer() { return server.getWorldContainer(); }
    public static boolean dispatchCommand(CommandSender sender, String line) { return server.dispatchCommand(sender, line); }
    public static CommandSender getConsoleSender() { return server.getConsoleSender(); }
}
