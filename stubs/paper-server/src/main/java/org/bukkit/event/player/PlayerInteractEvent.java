// Stand-in for Paper's org.bukkit.event.player.PlayerInteractEvent.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * Not cancellable, unlike Bukkit's.
 */
public class PlayerInteractEvent extends PlayerEvent {
    public PlayerInteractEvent(Player player) { super(player); }
}
