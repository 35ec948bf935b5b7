// Stand-in for Paper's org.bukkit.command.Command: a plugin command as the host hands it to onCommand.
package org.bukkit.command;

public class Command {
    private final String name;

    public Command(String name) { this.name = name; }

    public String getName() { return name; }
}
