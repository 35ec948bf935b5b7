// Stand-in for Paper's org.bukkit.event.player.PlayerToggleSprintEvent: fired before the player's state changes.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerToggleSprintEvent extends PlayerEvent {
    private final boolean state;

    public PlayerToggleSprintEvent(Player player, boolean state) {
        super(player);
        this.state = state;
    }

    public boolean isSprinting() { return state; }
}
