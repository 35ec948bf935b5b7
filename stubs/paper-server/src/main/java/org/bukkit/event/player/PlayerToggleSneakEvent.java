// Stand-in for Paper's org.bukkit.event.player.PlayerToggleSneakEvent: fired before the player's state changes.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerToggleSneakEvent extends PlayerEvent {
    private final boolean state;

    public PlayerToggleSneakEvent(Player player, boolean state) {
        super(player);
        this.state = state;
    }

    public boolean isSneaking() { return state; }
}
