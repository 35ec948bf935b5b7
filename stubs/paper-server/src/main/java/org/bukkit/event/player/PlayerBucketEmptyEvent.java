// Stand-in for Paper's org.bukkit.event.player.PlayerBucketEmptyEvent.
package org.bukkit.event.player;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Not cancellable, unlike Bukkit's.
 */
public class PlayerBucketEmptyEvent extends PlayerEvent {
    private final Material bucket;

    public PlayerBucketEmptyEvent(Player player, Material bucket) {
        super(player);
        this.bucket = bucket;
    }

    public Material getBucket() { return bucket; }
}
