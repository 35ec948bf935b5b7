/*
 * Turns a command sender or player into one of four language codes and looks up a message template
 * by key in that language, filling in placeholders with String.format when arguments are given.
 * Callers use text with a sender, or with a code that code produced. Each language table is a
 * switch over the same set of keys. Traditional Chinese and Japanese fall back to English for keys
 * they lack. Simplified Chinese and English return the key itself. Templates use the § colour
 * codes of Minecraft chat, such as §c for red.
 */
package top.evmera.gatemc;

import java.util.Locale;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

final class Lang {
  /**
   * Not instantiable; every member is static.
   */
  private Lang() {}

  /**
   * Any sender that is not a Player, such as the server console, has no client locale, so it
   * always gets English.
   */
  static String code(CommandSender sender) {
    return sender instanceof Player player ? code(player) : "en";
  }

  static String code(Player player) {
    // The tag is lowercased with Locale.ROOT so the prefix tests below do not depend on the
    // server's default locale. For example, a client locale of zh_TW gives the tag "zh-TW", which
    // becomes "zh-tw".
    String tag = player.locale().toLanguageTag().toLowerCase(Locale.ROOT);
    // Region and script prefixes both count, so "zh-cn" and "zh-hans-hk" both map to simplified. A
    // bare "zh", with no region or script, matches neither Chinese branch and ends up as English.
    if (tag.startsWith("zh-cn") || tag.startsWith("zh-sg") || tag.startsWith("zh-hans")) return "zh-Hans";
    if (tag.startsWith("zh-tw") || tag.startsWith("zh-hk") || tag.startsWith("zh-mo") || tag.startsWith("zh-hant")) return "zh-Hant";
    // Any tag beginning with "ja", such as "ja-jp", is Japanese; everything unmatched is English.
    if (tag.startsWith("ja")) return "ja";
    return "en";
  }

  /**
   * Resolves the sender's language first, so console output is always English.
   */
  static String text(CommandSender sender, String key, Object... args) {
    return text(code(sender), key, args);
  }

  /**
   * language must be exactly one of the strings that code returns. Any other value, including a
   * differently cased "zh-hans", silently uses the English table.
   */
  static String text(String language, String key, Object... args) {
    String value = switch (language) {
      case "zh-Hans" -> zhHans(key);
      case "zh-Hant" -> zhHant(key);
      case "ja" -> ja(key);
      default -> en(key);
    };
    // Templates are run through String.format only when arguments are passed. With no arguments, a
    // template is returned as stored, even if it contains % sequences. The arguments must match
    // the template's conversions: %d needs an integral value and %.2f a floating-point one.
    return args.length == 0 ? value : String.format(value, args);
  }

  /**
   * Unlike the Traditional Chinese and Japanese tables, an unknown key here returns the key string
   * itself rather than the English text.
   */
  private static String zhHans(String key) {
    return switch (key) {
      case "no_permission" -> "§c没有权限。";
      case "player_only" -> "该命令只能由玩家使用。";
      case "key_missing" -> "§c尚未配置 GateMC 接入密钥。";
      case "bind_start" -> "§7正在申请绑定链接……";
      case "bind_url" -> "GateMC 绑定链接：%s";
      case "bind_code" -> "§e绑定码：§6%s";
      case "bind_expires" -> "§7有效期：%d 秒";
      case "bind_failed" -> "§c申请失败：%s";
      case "reload_ok" -> "§aGateMC 配置已重载。";
      // Takes six string-formatted arguments in order: current version, latest version, then four
      // status values.
      case "status" -> "§6GateMC §f当前版本=§e%s §f官网最新=§e%s §fWebSocket=%s §f黑名单=%s §f风险评分=%s §f自动封禁=%s";
      case "usage" -> "§e/gatemc <reload|status|bind|history>";
      case "announcement_chat" -> "可以在网页聊天室与服务器内玩家交流：";
      case "announcement_bind" -> "绑定游戏账号请使用 ";
      case "announcement_click" -> "（点击自动填入）";
      case "blacklist_public" -> "§6[GateMC] §e%s 命中云端黑名单，请管理员留意。";
      case "blacklist_kick" -> "你的账号命中了 GateMC 云端黑名单。";
      case "blacklist_admin" -> "§c[GateMC] §f玩家 §e%s§f 命中 §c%d§f 条黑名单记录。";
      // Arguments are player name, score and threshold. The two numbers print with two decimals,
      // so a threshold of 0.5 shows as "0.50".
      case "risk_admin" -> "§c[GateMC] §f风险玩家 §e%s§f 当前风险值 §c%.2f§f，已达到阈值 %.2f。";
      case "auto_ban_reason" -> "GateMC：云端黑名单与风险阈值同时命中";
      case "auto_ban_kick" -> "你的账号同时命中云端黑名单和风险阈值，已被自动封禁。";
      case "moderation_blocked" -> "§c消息可能包含恶意内容，已屏蔽。";
      case "history_empty" -> "§7暂无风险玩家历史。";
      // Arguments are page, page count and player total, all integral. For example, (2, 5, 43)
      // gives "第 2/5 页（共 43 人）".
      case "history_title" -> "§6GateMC 风险历史 §f第 %d/%d 页（共 %d 人）";
      // Arguments are name, last-join text, blacklist count (integral) and risk text. A fifth
      // value is appended directly after the risk, with no separator.
      case "history_row" -> "§e%s §7最后进入=%s 黑名单=%d 风险=%s%s";
      case "history_not_found" -> "§7没有找到匹配的风险玩家。";
      default -> key;
    };
  }

  /**
   * Unknown keys fall through to the English table, not to the raw key.
   */
  private static String zhHant(String key) {
    return switch (key) {
      case "no_permission" -> "§c沒有權限。";
      case "player_only" -> "此指令只能由玩家使用。";
      case "key_missing" -> "§c尚未設定 GateMC 接入金鑰。";
      case "bind_start" -> "§7正在申請綁定連結……";
      case "bind_url" -> "GateMC 綁定連結：%s";
      case "bind_code" -> "§e綁定碼：§6%s";
      case "bind_expires" -> "§7有效期：%d 秒";
      case "bind_failed" -> "§c申請失敗：%s";
      case "reload_ok" -> "§aGateMC 設定已重新載入。";
      case "usage" -> "§e/gatemc <reload|status|bind|history>";
      case "status" -> "§6GateMC §f目前版本=§e%s §f官網最新=§e%s §fWebSocket=%s §f黑名單=%s §f風險評分=%s §f自動封禁=%s";
      case "announcement_chat" -> "可在網頁聊天室與伺服器內玩家交流：";
      case "announcement_bind" -> "綁定遊戲帳號請使用 ";
      case "announcement_click" -> "（點擊自動填入）";
      case "blacklist_public" -> "§6[GateMC] §e%s 命中雲端黑名單，請管理員留意。";
      case "blacklist_kick" -> "你的帳號命中了 GateMC 雲端黑名單。";
      case "blacklist_admin" -> "§c[GateMC] §f玩家 §e%s§f 命中 §c%d§f 筆黑名單記錄。";
      case "risk_admin" -> "§c[GateMC] §f風險玩家 §e%s§f 目前風險值 §c%.2f§f，已達門檻 %.2f。";
      case "auto_ban_reason" -> "GateMC：同時命中雲端黑名單與風險門檻";
      case "auto_ban_kick" -> "你的帳號同時命中雲端黑名單與風險門檻，已被自動封禁。";
      case "moderation_blocked" -> "§c訊息可能包含惡意內容，已被封鎖。";
      case "history_empty" -> "§7暫無風險玩家紀錄。";
      case "history_title" -> "§6GateMC 風險歷史 §f第 %d/%d 頁（共 %d 人）";
      case "history_row" -> "§e%s §7最後進入=%s 黑名單=%d 風險=%s%s";
      case "history_not_found" -> "§7找不到符合的風險玩家。";
      default -> en(key);
    };
  }

  /**
   * Same keys and argument order as the other tables; only the labels differ, so one call site
   * serves all four languages.
   */
  private static String ja(String key) {
    return switch (key) {
      case "no_permission" -> "§c権限がありません。";
      case "player_only" -> "このコマンドはプレイヤーのみ使用できます。";
      case "key_missing" -> "§cGateMC 接続キーが設定されていません。";
      case "bind_start" -> "§7連携リンクを取得しています……";
      case "bind_url" -> "GateMC 連携リンク：%s";
      case "bind_code" -> "§e連携コード：§6%s";
      case "bind_expires" -> "§7有効期限：%d 秒";
      case "bind_failed" -> "§c申請に失敗しました：%s";
      case "reload_ok" -> "§aGateMC の設定を再読み込みしました。";
      case "usage" -> "§e/gatemc <reload|status|bind|history>";
      case "status" -> "§6GateMC §f現在=%s §f最新=%s §fWebSocket=%s §fブラックリスト=%s §fリスク評価=%s §f自動BAN=%s";
      case "announcement_chat" -> "Web チャットでサーバー内のプレイヤーと会話できます：";
      case "announcement_bind" -> "アカウント連携：";
      case "announcement_click" -> "（クリックで入力）";
      case "blacklist_public" -> "§6[GateMC] §e%s がクラウドブラックリストに一致しました。管理者は確認してください。";
      case "blacklist_kick" -> "あなたのアカウントは GateMC クラウドブラックリストに登録されています。";
      case "blacklist_admin" -> "§c[GateMC] §fプレイヤー §e%s§f はブラックリスト §c%d§f 件に一致しました。";
      case "risk_admin" -> "§c[GateMC] §fリスクプレイヤー §e%s§f のリスク値は §c%.2f§f（しきい値 %.2f）です。";
      case "auto_ban_reason" -> "GateMC：ブラックリストとリスクしきい値の両方に一致";
      case "auto_ban_kick" -> "ブラックリストとリスクしきい値の両方に一致したため、自動BANされました。";
      case "moderation_blocked" -> "§c不適切な可能性があるため、メッセージをブロックしました。";
      case "history_empty" -> "§7リスク履歴はありません。";
      case "history_title" -> "§6GateMC リスク履歴 §f%d/%d ページ（%d人）";
      case "history_row" -> "§e%s §7最終参加=%s ブラックリスト=%d リスク=%s%s";
      case "history_not_found" -> "§7該当するプレイヤーは見つかりません。";
      default -> en(key);
    };
  }

  /**
   * The final fallback for the other tables. An unknown key, such as a misspelled one, is returned
   * unchanged, so it appears verbatim in chat instead of failing.
   */
  private static String en(String key) {
    return switch (key) {
      case "no_permission" -> "§cYou do not have permission.";
      case "player_only" -> "This command can only be used by a player.";
      case "key_missing" -> "§cThe GateMC access key is not configured.";
      case "bind_start" -> "§7Requesting an account link…";
      case "bind_url" -> "GateMC account link: %s";
      case "bind_code" -> "§eLink code: §6%s";
      case "bind_expires" -> "§7Expires in %d seconds";
      case "bind_failed" -> "§cRequest failed: %s";
      case "reload_ok" -> "§aGateMC configuration reloaded.";
      case "usage" -> "§e/gatemc <reload|status|bind|history>";
      case "status" -> "§6GateMC §fcurrent=%s §flatest=%s §fWebSocket=%s §fblacklist=%s §frisk=%s §fauto-ban=%s";
      case "announcement_chat" -> "Chat with in-game players from the web: ";
      case "announcement_bind" -> "Link your game account with ";
      // Starts with a space so it reads naturally after the preceding text. The CJK variants
      // instead use full-width parentheses with no space.
      case "announcement_click" -> " (click to fill)";
      case "blacklist_public" -> "§6[GateMC] §e%s matched the cloud blacklist. Administrators should review this player.";
      case "blacklist_kick" -> "Your account appears on the GateMC cloud blacklist.";
      case "blacklist_admin" -> "§c[GateMC] §fPlayer §e%s§f matched §c%d§f blacklist records.";
      case "risk_admin" -> "§c[GateMC] §fRisk player §e%s§f has a score of §c%.2f§f (threshold %.2f).";
      case "auto_ban_reason" -> "GateMC: cloud blacklist and risk threshold both matched";
      case "auto_ban_kick" -> "Your account matched both the cloud blacklist and risk threshold and was automatically banned.";
      case "moderation_blocked" -> "§cThe message was blocked because it may contain harmful content.";
      case "history_empty" -> "§7No risk-player history is available.";
      case "history_title" -> "§6GateMC risk history §fpage %d/%d (%d players)";
      case "history_row" -> "§e%s §7last_join=%s blacklist=%d risk=%s%s";
      case "history_not_found" -> "§7No matching risk player was found.";
      default -> key;
    };
  }
}
