/*
 * Stand-in for a connected player of the Paper server, not a real client: what it receives is printed with
 * its name, and the console moves it.
 */
package stub.paper;

import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.entity.Player;

final class StubPlayer implements Player {
    private final PaperServer server;
    private final UUID id;
    private final String name;
    private final boolean op;
    private final Locale locale;
    Location location = new Location(0, 64, 0, 0);
    boolean sprinting;
    boolean sneaking;
    volatile boolean online = true;

    StubPlayer(PaperServer server, UUID id, String name, boolean op, Locale locale) {
        this.server = server;
        this.id = id;
        this.name = name;
        this.op = op;
        this.locale = locale;
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return id; }
    @Override public Locale locale() { return locale; }
    @Override public boolean isOp() { return op; }
    @Override public boolean isOnline() { return online; }
    @Override public boolean isSprinting() { return sprinting; }
    @Override public boolean isSneaking() { return sneaking; }
    @Override public boolean hasPermission(String permission) { return server.permitted(permission, op); }
    @Override public void sendMessage(String message) { server.print(name + " <- " + message, false); }
    @Override public void sendMessage(Component message) { sendMessage(PaperServer.plain(message)); }
    /**
     * Unlike Paper, which shows an action bar above the hotbar, this stub sends the text as an
     * ordinary message prefixed with "[action bar]".
     */
    @Override public void sendActionBar(Component message) { sendMessage("[action bar] " + PaperServer.plain(message)); }
    @Override public void kick(Component message) { server.kick(this, PaperServer.plain(message)); }
}
