/*
 * Every configured number of minutes, reminds each online player who is not yet bound about the
 * web site and the bind command, in that player's language. start schedules broadcast as a
 * repeating main-thread task. Each run sends every unbound player two lines: a clickable site
 * link, and a bind hint whose command is put into the chat box when clicked.
 */
package top.evmera.gatemc;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

final class AnnouncementService {
    private static final String BIND_COMMAND = "/webbind";

    private final GateMCPlugin plugin;
    private final GateConfig config;

    AnnouncementService(GateMCPlugin plugin, GateConfig config) {
        this.plugin = plugin;
        this.config = config;
    }

    void start() {
        if (!config.announcementEnabled()) {
            return;
        }
        // Minutes become ticks at 20 per second, with the value raised to at least 1. For example,
        // 5 minutes gives 5*60*20 = 6000 ticks, and 0 or a negative value gives 1200. The first
        // broadcast waits one full period.
        long period = Math.max(1, config.announcementMinutes()) * 60L * 20L;
        Bukkit.getScheduler().runTaskTimer(plugin, this::broadcast, period, period);
    }

    private void broadcast() {
        // The URL is built once per broadcast and shared by every recipient. Bound players are
        // skipped in the loop, so a broadcast may send nothing.
        String url = config.url("/server_site.php");
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (plugin.isBound(player.getUniqueId())) {
                continue;
            }
            String language = Lang.code(player);
            Component chat = Component.text("[GateMC] ", NamedTextColor.GOLD)
                    .append(Component.text(Lang.text(language, "announcement_chat"), NamedTextColor.YELLOW))
                    .append(Component.text(url, NamedTextColor.AQUA)
                            .clickEvent(ClickEvent.openUrl(url)));
            Component bind = Component.text(Lang.text(language, "announcement_bind"), NamedTextColor.GRAY)
                    .append(Component.text(BIND_COMMAND, NamedTextColor.GREEN)
                            .clickEvent(ClickEvent.suggestCommand(BIND_COMMAND)))
                    .append(Component.text(Lang.text(language, "announcement_click"), NamedTextColor.DARK_GRAY));
            player.sendMessage(chat);
            player.sendMessage(bind);
        }
    }
}
