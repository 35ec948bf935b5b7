/*
 * Stand-in for the Paper server (the host program), not the real one. It loads plugins/*.jar by their
 * plugin.yml, runs a 20-tick scheduler, dispatches events and commands, and reads standard input as the
 * console and as the players' actions:
 *   COMMAND ARGS             a console command          tick N                run the next N ticks at once
 *   join NAME [op] [LOCALE]  pre-login, then join       quit NAME             the player leaves
 *     (a player in banned-players.json is refused after the pre-login, as on Paper)
 *   NAME: text | NAME: /cmd  chat, or a player command  tab SENDER cmd args   print the completions
 *   move NAME DX DY DZ [DYAW], sprint|sneak NAME on|off, break|place NAME MATERIAL, bucket NAME MATERIAL,
 *   interact NAME, click NAME (inventory), hit ATTACKER VICTIM (a name that is not online is a mob), stop
 * What a player or the console receives is printed with the receiver's name (colour codes dropped, click
 * targets in <>); the console and the log also go to server.log in the working folder, the world container.
 */
package stub.paper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.ban.ProfileBanList;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class PaperServer implements Server {
    private static final Logger LOGGER = Logger.getLogger("Server");
    private static final Pattern CHAT = Pattern.compile("(\\w+): (.*)");
    private static final DateTimeFormatter BAN_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss Z").withZone(ZoneId.systemDefault());

    private record Profile(UUID getUniqueId, String getName) implements PlayerProfile {}

    private final File world;
    private final Scheduler scheduler = new Scheduler();
    private final Map<String, JavaPlugin> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, StubPlayer> players = new ConcurrentHashMap<>();
    private final CommandSender console = new CommandSender() {
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean isOp() { return true; }
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public void sendMessage(String message) { print("CONSOLE <- " + message, true); }
        @Override public void sendMessage(Component message) { sendMessage(plain(message)); }
    };
    private PrintStream log;

    public PaperServer(File world) {
        this.world = world;
    }

    public static void main(String[] args) throws IOException {
        PaperServer server = new PaperServer(new File("").getAbsoluteFile());
        Bukkit.setServer(server);
        server.start();
    }

    private void start() throws IOException {
        log = new PrintStream(new FileOutputStream(new File(world, "server.log")), true, StandardCharsets.UTF_8);
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) root.removeHandler(handler);
        root.addHandler(new Handler() {
            @Override public void publish(LogRecord record) {
                print("[" + record.getLevel() + "] [" + record.getLoggerName() + "] " + record.getMessage()
                        + (record.getThrown() == null ? "" : ": " + record.getThrown()), true);
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        loadPlugins();
        scheduler.runTask(null, () -> {
            for (JavaPlugin plugin : plugins) {
                LOGGER.info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
                try {
                    plugin.onEnable();
                } catch (Throwable e) {
                    LOGGER.log(Level.SEVERE, "Error enabling " + plugin.getName(), e);
                }
            }
            LOGGER.info("Done! Type a command, join NAME [op] [LOCALE], NAME: text, or stop.");
        });
        Thread input = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    String typed = line;
                    scheduler.runTask(null, () -> handle(typed));
                }
            } catch (IOException e) {
                LOGGER.warning("Console input closed: " + e.getMessage());
            }
        }, "Console");
        input.setDaemon(true);
        input.start();
        scheduler.loop();
    }

    @SuppressWarnings("unchecked")
    private void loadPlugins() {
        // Plugins load and enable in whatever order File.listFiles returns, which Java leaves
        // unspecified. Unlike Paper, depend and softdepend in plugin.yml are not honoured, and
        // each jar's loader sees no other plugin's classes.
        File[] jars = new File(world, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            try {
                URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
                Map<String, Object> yml;
                try (InputStream in = loader.findResource("plugin.yml").openStream()) {
                    yml = new Yaml().load(in);
                }
                String name = (String) yml.get("name");
                JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getDeclaredConstructor().newInstance();
                plugin.init(new PluginDescriptionFile(name, String.valueOf(yml.get("version"))), new File(world, "plugins/" + name));
                ((Map<String, ?>) yml.getOrDefault("commands", Map.of())).keySet()
                        .forEach(command -> commands.put(command.toLowerCase(Locale.ROOT), plugin));
                ((Map<String, Map<String, ?>>) yml.getOrDefault("permissions", Map.of()))
                        .forEach((permission, spec) -> permissionDefaults.put(permission, String.valueOf(spec.get("default"))));
                plugins.add(plugin);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Could not load " + jar.getName(), e);
            }
        }
    }

    /** One typed line, run on the main thread. */
    private void handle(String line) {
        String[] words = line.trim().split("\\s+");
        Matcher chat = CHAT.matcher(line.trim());
        switch (words[0]) {
            case "" -> { }
            case "stop" -> stop();
            case "tick" -> scheduler.skip(Long.parseLong(words[1]));
            case "join" -> join(words[1], Arrays.asList(words).contains("op"),
                    Locale.forLanguageTag(words.length > 2 && !words[words.length - 1].equals("op") ? words[words.length - 1].replace('_', '-') : "en-US"));
            case "tab" -> tab(line.split(" ", 4));
            case "hit" -> HandlerList.call(new EntityDamageByEntityEvent(entity(words[1]), entity(words[2])));
            case "quit", "move", "sprint", "sneak", "break", "place", "bucket", "interact", "click" -> act(words);
            default -> {
                if (!chat.matches() || !players.containsKey(chat.group(1))) dispatchCommand(console, line);
                else if (chat.group(2).startsWith("/")) {
                    StubPlayer player = players.get(chat.group(1));
                    // The command runs whatever handlers do with this event, because here the
                    // event can be neither cancelled nor rewritten as on Paper.
                    HandlerList.call(new PlayerCommandPreprocessEvent(player, chat.group(2)));
                    dispatchCommand(player, chat.group(2).substring(1));
                } else chat(players.get(chat.group(1)), chat.group(2));
            }
        }
    }

    private void act(String[] words) {
        StubPlayer player = players.get(words[1]);
        if (player == null) {
            LOGGER.warning(words[1] + " is not online");
            return;
        }
        switch (words[0]) {
            case "quit" -> quit(player, "left the game");
            case "move" -> {
                Location from = player.location;
                Location to = new Location(from.getX() + number(words, 2), from.getY() + number(words, 3),
                        from.getZ() + number(words, 4), (float) (from.getYaw() + number(words, 5)));
                HandlerList.call(new PlayerMoveEvent(player, from, to));
                player.location = to;
            }
            case "sprint" -> player.sprinting = HandlerList.call(new PlayerToggleSprintEvent(player, words[2].equals("on"))).isSprinting();
            case "sneak" -> player.sneaking = HandlerList.call(new PlayerToggleSneakEvent(player, words[2].equals("on"))).isSneaking();
            case "break" -> HandlerList.call(new BlockBreakEvent(() -> material(words[2]), player));
            case "place" -> HandlerList.call(new BlockPlaceEvent(() -> material(words[2]), player));
            case "bucket" -> HandlerList.call(new PlayerBucketEmptyEvent(player, material(words[2])));
            case "interact" -> HandlerList.call(new PlayerInteractEvent(player));
            default -> HandlerList.call(new InventoryClickEvent(player));
        }
    }

    private static double number(String[] words, int index) {
        return index < words.length ? Double.parseDouble(words[index]) : 0;
    }

    private static Material material(String name) {
        return Material.valueOf(name.toUpperCase(Locale.ROOT));
    }

    private Entity entity(String name) {
        Player player = players.get(name);
        return player != null ? player : new Entity() {};
    }

    /** The pre-login runs off the main thread, as on Paper; the ban check and join follow on the main thread. */
    private void join(String name, boolean op, Locale locale) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        scheduler.runTaskAsynchronously(null, () -> {
            AsyncPlayerPreLoginEvent login = HandlerList.call(new AsyncPlayerPreLoginEvent(name, InetAddress.getLoopbackAddress(), id));
            scheduler.runTask(null, () -> {
                String refused = login.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED ? login.getKickMessage()
                        : banned(id) ? "You are banned from this server." : null;
                if (refused != null) {
                    LOGGER.info(name + " was kicked: " + refused);
                    return;
                }
                StubPlayer player = new StubPlayer(this, id, name, op, locale);
                players.put(name, player);
                HandlerList.call(new PlayerJoinEvent(player));
                LOGGER.info(name + " joined the game");
            });
        });
    }

    private void chat(StubPlayer player, String text) {
        scheduler.runTaskAsynchronously(null, () -> {
            HandlerList.call(new AsyncChatEvent(player, Component.text(text)));
            // Every player gets the typed text, because Paper's chat event can be cancelled or
            // given a new message or renderer and this stub's cannot.
            scheduler.runTask(null, () -> {
                LOGGER.info("<" + player.getName() + "> " + text);
                players.values().forEach(receiver -> receiver.sendMessage("<" + player.getName() + "> " + text));
            });
        });
    }

    private void quit(StubPlayer player, String how) {
        // Unlike Paper, where the leaving player is still online and counted among the online
        // players while PlayerQuitEvent runs, here the player is marked offline and removed first.
        player.online = false;
        players.remove(player.getName());
        HandlerList.call(new PlayerQuitEvent(player));
        LOGGER.info(player.getName() + " " + how);
    }

    /**
     * Paper fires PlayerKickEvent before a kick, and handlers may cancel it; here only the quit
     * event runs.
     */
    void kick(StubPlayer player, String message) {
        quit(player, "was kicked: " + message);
    }

    private void tab(String[] parts) {
        CommandSender sender = parts[1].equals("CONSOLE") ? console : players.get(parts[1]);
        JavaPlugin plugin = commands.get(parts[2].toLowerCase(Locale.ROOT));
        if (sender == null || plugin == null) {
            LOGGER.warning("Cannot complete for " + parts[1] + ": " + parts[2]);
            return;
        }
        String[] args = parts.length > 3 ? parts[3].split(" ", -1) : new String[] {""};
        sender.sendMessage("tab " + plugin.onTabComplete(sender, new Command(parts[2]), parts[2], args));
    }

    private void stop() {
        new ArrayList<>(players.values()).forEach(player -> quit(player, "left the game"));
        for (JavaPlugin plugin : plugins) {
            LOGGER.info("Disabling " + plugin.getName());
            try {
                plugin.onDisable();
            } catch (Throwable e) {
                LOGGER.log(Level.SEVERE, "Error disabling " + plugin.getName(), e);
            }
        }
        LOGGER.info("Server stopped");
        System.exit(0);
    }

    synchronized void print(String line, boolean logged) {
        String text = line.replaceAll("§.", "");
        System.out.println(text);
        if (logged && log != null) log.println(text);
    }

    /** Plain text of a component and its children, each click target shown in <>. */
    static String plain(Component component) {
        StringBuilder out = new StringBuilder(component instanceof TextComponent text ? text.content() : "");
        ClickEvent click = component.clickEvent();
        if (click != null) out.append(" <").append(click.action()).append(' ').append(click.value()).append('>');
        component.children().forEach(child -> out.append(plain(child)));
        return out.toString();
    }

    /** Defaults from the plugins' plugin.yml: true, false, op or not op; an undeclared permission is for ops. */
    boolean permitted(String permission, boolean op) {
        return switch (permissionDefaults.getOrDefault(permission, "op")) {
            case "true" -> true;
            case "op" -> op;
            case "not op" -> !op;
            default -> false;
        };
    }

    private synchronized boolean banned(UUID id) {
        try {
            return bans(world.toPath().resolve("banned-players.json")).asList().stream().anyMatch(entry -> isFor(entry, id));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The entries of a ban file, none if it is missing. */
    private static JsonArray bans(Path file) throws IOException {
        return Files.exists(file) ? JsonParser.parseString(Files.readString(file)).getAsJsonArray() : new JsonArray();
    }

    private static boolean isFor(JsonElement entry, UUID id) {
        return entry.getAsJsonObject().get("uuid").getAsString().equals(id.toString());
    }

    /** Adds or replaces the profile's entry of banned-players.json, in the server's own format. */
    private synchronized void ban(PlayerProfile profile, String reason, Instant expires, String source) {
        Path file = world.toPath().resolve("banned-players.json");
        try {
            JsonArray bans = bans(file);
            bans.asList().removeIf(entry -> isFor(entry, profile.getUniqueId()));
            JsonObject entry = new JsonObject();
            entry.addProperty("uuid", profile.getUniqueId().toString());
            entry.addProperty("name", profile.getName());
            entry.addProperty("created", BAN_TIME.format(Instant.now()));
            entry.addProperty("source", source);
            entry.addProperty("expires", expires == null ? "forever" : BAN_TIME.format(expires));
            entry.addProperty("reason", reason);
            bans.add(entry);
            Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson((JsonElement) bans));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override public PluginManager getPluginManager() { return HandlerList::register; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players.values()); }
    @Override public Player getPlayerExact(String name) { return players.get(name); }
    @Override public double[] getTPS() { return scheduler.tps(); }
    @Override public double getAverageTickTime() { return scheduler.mspt(); }
    @Override public BanList getBanList(BanList.Type type) { return (ProfileBanList) this::ban; }
    @Override public PlayerProfile createPlayerProfile(UUID id, String name) { return new Profile(id, name); }
    @Override public File getWorldContainer() { return world; }
    @Override public CommandSender getConsoleSender() { return console; }

    /**
     * Only commands declared in a plugin's plugin.yml are found, so vanilla ones such as kick, op
     * or ban answer Unknown command. Unlike Paper, no command permission is checked first, and a
     * false result sends no usage message.
     */
    @Override
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        String label = words[0].toLowerCase(Locale.ROOT);
        JavaPlugin plugin = commands.get(label);
        if (plugin == null) {
            sender.sendMessage("Unknown command: " + label);
            return false;
        }
        try {
            return plugin.onCommand(sender, new Command(label), label, Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Error running '" + line + "' in " + plugin.getName(), e);
            return false;
        }
    }
}
