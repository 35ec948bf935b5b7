// Stand-in for Paper's org.bukkit.ban.ProfileBanList.
package org.bukkit.ban;

import java.time.Instant;

import org.bukkit.BanList;
import org.bukkit.profile.PlayerProfile;

public interface ProfileBanList extends BanList {
    /** A null expiry bans for ever. */
    void addBan(PlayerProfile profile, String reason, Instant expires, String source);
}
