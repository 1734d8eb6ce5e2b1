/*
 * Shows a player's own transaction history, ten records per page. With no arguments it shows page
 * 1 under the recent title. With all and an optional page number it shows that page under the all
 * title, and when there is more than one page it adds a clickable navigation bar whose buttons
 * rerun the command for the adjacent page. Paging and totals come from FinanceManager.getPage, and
 * each record is rendered through a configurable message template.
 */
package com.plugin.coinsandpoint.command;

import com.plugin.coinsandpoint.config.ConfigManager;
import com.plugin.coinsandpoint.finance.FinanceManager;
import com.plugin.coinsandpoint.finance.FinanceRecord;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.util.StringUtil;

public final class FinanceListCommand implements CommandExecutor, TabCompleter {

    private static final int PAGE_SIZE = 10;
    /**
     * Timestamps are shown in the server's default time zone.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());
    /**
     * Turns the section-sign colour codes in the configured messages into Adventure components for
     * the clickable navigation bar.
     */
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    private final FinanceManager finance;

    public FinanceListCommand(FinanceManager finance) {
        this.finance = finance;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            return true;
        }
        if (args.length == 0) {
            show(player, 1, false);
            return true;
        }
        // Anything other than all, or more than two arguments, prints the usage text; all without
        // a number means page 1.
        if (!args[0].equalsIgnoreCase("all") || args.length > 2) {
            player.sendMessage(ConfigManager.getMsg("finance-usage"));
            return true;
        }
        int page = 1;
        if (args.length == 2) {
            try {
                page = Integer.parseInt(args[1]);
            } catch (NumberFormatException exception) {
                player.sendMessage(ConfigManager.getMsg("finance-page-invalid"));
                return true;
            }
            // Zero and negative pages are rejected here; a page number larger than the page count
            // is passed to getPage unchanged.
            if (page <= 0) {
                player.sendMessage(ConfigManager.getMsg("finance-page-invalid"));
                return true;
            }
        }
        show(player, page, true);
        return true;
    }

    private void show(Player player, int requestedPage, boolean allMode) {
        FinanceManager.FinancePage page = finance.getPage(player.getUniqueId(), requestedPage, PAGE_SIZE);
        // Checked before the title, so an empty history shows only the empty message.
        if (page.totalRecords() == 0) {
            player.sendMessage(ConfigManager.getMsg("finance-empty"));
            return;
        }

        String titleKey = allMode ? "finance-title-all" : "finance-title-recent";
        // The page and page count printed come from the returned FinancePage, not from the
        // requested number.
        player.sendMessage(ConfigManager.getMsg(titleKey)
                .replace("%page%", String.valueOf(page.page()))
                .replace("%pages%", String.valueOf(page.totalPages()))
                .replace("%total%", String.valueOf(page.totalRecords())));

        for (FinanceRecord record : page.records()) {
            player.sendMessage(formatRecord(record));
        }
        // Recent mode never shows navigation, even when more records exist.
        if (allMode && page.totalPages() > 1) {
            player.sendMessage(createNavigation(page));
        }
    }

    private String formatRecord(FinanceRecord record) {
        // Positive amounts get a plus sign and green; zero and negatives get no plus and red, so
        // 50 becomes "+50" in §a, -20 stays "-20" in §c, and 0 shows "0" in §c.
        String change = record.amount() > 0 ? "+" + record.amount() : String.valueOf(record.amount());
        String color = record.amount() > 0 ? "§a" : "§c";
        return ConfigManager.getMsg("finance-record")
                .replace("%time%", TIME_FORMAT.format(Instant.ofEpochMilli(record.timestamp())))
                .replace("%color%", color)
                .replace("%change%", change)
                .replace("%reason%", record.reason())
                .replace("%balance%", String.valueOf(record.balance()));
    }

    private Component createNavigation(FinanceManager.FinancePage page) {
        Component navigation = Component.empty();
        // On the first page the previous slot is a plain disabled label, and the next slot is
        // handled the same way on the last page, so the bar always has three parts.
        if (page.page() > 1) {
            navigation = navigation.append(button(ConfigManager.getMsg("finance-previous"), page.page() - 1));
        } else {
            navigation = navigation.append(LEGACY.deserialize(ConfigManager.getMsg("finance-previous-disabled")));
        }
        navigation = navigation.append(LEGACY.deserialize(ConfigManager.getMsg("finance-page-indicator")
                .replace("%page%", String.valueOf(page.page()))
                .replace("%pages%", String.valueOf(page.totalPages()))));
        if (page.page() < page.totalPages()) {
            navigation = navigation.append(button(ConfigManager.getMsg("finance-next"), page.page() + 1));
        } else {
            navigation = navigation.append(LEGACY.deserialize(ConfigManager.getMsg("finance-next-disabled")));
        }
        return navigation;
    }

    private Component button(String text, int page) {
        // A click runs /financelist all N as the player, so the target page goes through the same
        // parsing and checks as a typed command; hovering shows the configured page text.
        return LEGACY.deserialize(text)
                .clickEvent(ClickEvent.runCommand("/financelist all " + page))
                .hoverEvent(HoverEvent.showText(LEGACY.deserialize(ConfigManager.getMsg("finance-page-hover")
                        .replace("%page%", String.valueOf(page)))));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument is completed, and its only suggestion is all.
        if (args.length == 1) {
            return StringUtil.copyPartialMatches(args[0], List.of("all"), new ArrayList<>());
        }
        return List.of();
    }
}
