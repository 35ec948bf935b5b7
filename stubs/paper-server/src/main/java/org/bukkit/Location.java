// Stand-in for Paper's org.bukkit.Location: a position and the facing yaw, without a world.
package org.bukkit;

public record Location(double getX, double getY, double getZ, float getYaw) {
}
