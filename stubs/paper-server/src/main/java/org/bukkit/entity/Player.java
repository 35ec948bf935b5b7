// Stand-in for Paper's org.bukkit.entity.Player: the members GateMC calls.
package org.bukkit.entity;

import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, CommandSender {
    UUID getUniqueId();
    Locale locale();
    boolean isOnline();
    boolean isSprinting();
    boolean isSneaking();
    void kick(Component message);
}
