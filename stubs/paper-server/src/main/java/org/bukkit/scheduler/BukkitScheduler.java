// Stand-in for Paper's org.bukkit.scheduler.BukkitScheduler: delays and periods are in ticks (20 a second).
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    void runTask(Plugin plugin, Runnable task);
    void runTaskAsynchronously(Plugin plugin, Runnable task);
    void runTaskLater(Plugin plugin, Runnable task, long delay);
    void runTaskTimer(Plugin plugin, Runnable task, long delay, long period);
    void runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period);
    void cancelTasks(Plugin plugin);
}
