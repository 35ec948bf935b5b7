// Stand-in for Paper's org.bukkit.profile.PlayerProfile.
package org.bukkit.profile;

import java.util.UUID;

public interface PlayerProfile {
    UUID getUniqueId();
    String getName();
}
