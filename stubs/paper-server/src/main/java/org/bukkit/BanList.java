// Stand-in for Paper's org.bukkit.BanList: only the profile list is served.
package org.bukkit;

public interface BanList {
    enum Type { PROFILE }
}
