// Stand-in for Paper's org.bukkit.event.inventory.InventoryClickEvent.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;

/**
 * Not cancellable, unlike Bukkit's.
 */
public class InventoryClickEvent extends Event {
    private final HumanEntity whoClicked;

    public InventoryClickEvent(HumanEntity whoClicked) { this.whoClicked = whoClicked; }

    public HumanEntity getWhoClicked() { return whoClicked; }
}
