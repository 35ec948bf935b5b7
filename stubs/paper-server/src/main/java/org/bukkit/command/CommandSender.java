// Stand-in for Paper's org.bukkit.command.CommandSender; Paper makes every sender an adventure Audience.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    String getName();
    boolean isOp();
    boolean hasPermission(String permission);
    void sendMessage(String message);
}
