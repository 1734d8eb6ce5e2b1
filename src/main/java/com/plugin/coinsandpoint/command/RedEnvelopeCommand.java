/*
 * Handles the red-envelope command for players. "open <id>" looks up a live envelope and shows its
 * GUI, while two or three arguments starting with an amount create one. Creation checks the amount
 * and share count against config and checks the sender's cooldown. It then resolves an optional
 * online target, takes coins through EcoData, registers the envelope with RedEnvelopeManager and
 * broadcasts a clickable chat message whose click runs the open subcommand. Tab completion
 * suggests online player names only for the third argument.
 */
package com.plugin.coinsandpoint.command;

import com.plugin.coinsandpoint.config.ConfigManager;
import com.plugin.coinsandpoint.economy.EcoData;
import com.plugin.coinsandpoint.economy.EcoManager;
import com.plugin.coinsandpoint.red.RedEnvelope;
import com.plugin.coinsandpoint.red.RedEnvelopeGui;
import com.plugin.coinsandpoint.red.RedEnvelopeManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** 红包管理命令入口。 */
public final class RedEnvelopeCommand implements CommandExecutor, TabCompleter {
    private final RedEnvelopeManager manager;

    /** 保存红包管理器。 */
    public RedEnvelopeCommand(RedEnvelopeManager manager) {
        this.manager = manager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Non-player senders get no reply; returning true keeps Bukkit from printing its usage
        // text.
        if (!(sender instanceof Player player)) {
            return true;
        }
        // "open" is checked before the numeric path, so "open <id>" (two arguments) is never
        // parsed as an amount and a count.
        if (args.length >= 1 && args[0].equalsIgnoreCase("open")) {
            if (args.length != 2) {
                player.sendMessage(ConfigManager.getMsg("red-envelope-invalid"));
                return true;
            }
            open(player, args[1]);
            return true;
        }
        if (args.length == 2 || args.length == 3) {
            create(player, args);
            return true;
        }
        player.sendMessage(ConfigManager.getMsg("red-envelope-usage"));
        return true;
    }

    /**
     * args[0] is the total coin amount, args[1] the share count and the optional args[2] an exact
     * online player name.
     */
    private void create(Player player, String[] args) {
        long amount;
        int count;
        try {
            amount = Long.parseLong(args[0]);
            count = Integer.parseInt(args[1]);
        } catch (NumberFormatException ignored) {
            player.sendMessage(ConfigManager.getMsg("number-error"));
            return;
        }
        // The amount must be at least the count, so 5 coins over 6 shares is rejected. An envelope
        // for a named target must have exactly one share.
        if (amount <= 0 || count <= 0
                || count > ConfigManager.getRedEnvelopeMaxCount()
                || amount < count
                || args.length == 3 && count != 1) {
            player.sendMessage(ConfigManager.getMsg("red-envelope-invalid"));
            return;
        }
        long remainingCooldownMillis = manager.getCooldownRemaining(player.getUniqueId());
        if (remainingCooldownMillis > 0L) {
            // Rounds the remaining milliseconds up to whole minutes, so 1 ms shows 1 and 61,000 ms
            // shows 2.
            long minutes = (remainingCooldownMillis + 59_999L) / 60_000L;
            player.sendMessage(ConfigManager.getMsg("red-envelope-cooldown")
                    .replace("%minutes%", String.valueOf(minutes)));
            return;
        }
        Set<UUID> targets = new HashSet<>();
        if (args.length == 3) {
            Player target = Bukkit.getPlayerExact(args[2]);
            if (target == null) {
                player.sendMessage(ConfigManager.getMsg("target-offline"));
                return;
            }
            if (target.getUniqueId().equals(player.getUniqueId())) {
                player.sendMessage(ConfigManager.getMsg("red-envelope-target-self"));
                return;
            }
            targets.add(target.getUniqueId());
        }
        // Coins are taken before the envelope is created. If takeCoins returns false because the
        // balance is short, no envelope is created and nothing is broadcast.
        EcoData data = EcoManager.getInstance().getPlayerData(player);
        if (!data.takeCoins(amount, args.length == 3
                ? "发放指定玩家红包给 " + args[2]
                : "发放拼手气红包（" + count + " 份）")) {
            player.sendMessage(ConfigManager.getMsg("pay-not-enough"));
            return;
        }
        RedEnvelope envelope = manager.create(player.getUniqueId(), player.getName(), amount, count, targets);
        player.sendMessage(ConfigManager.getMsg("red-envelope-created")
                .replace("%amount%", String.valueOf(amount))
                .replace("%count%", String.valueOf(count)));
        broadcast(envelope);
    }

    private void open(Player player, String idText) {
        try {
            // UUID.fromString throws IllegalArgumentException for malformed text, and the catch
            // below turns that into the invalid message.
            RedEnvelope envelope = manager.get(UUID.fromString(idText));
            if (envelope == null) {
                player.sendMessage(ConfigManager.getMsg("red-envelope-expired"));
                return;
            }
            RedEnvelopeGui.open(player, envelope);
        } catch (IllegalArgumentException ignored) {
            player.sendMessage(ConfigManager.getMsg("red-envelope-invalid"));
        }
    }

    private void broadcast(RedEnvelope envelope) {
        String key = envelope.isTargeted() ? "red-envelope-target-broadcast" : "red-envelope-broadcast";
        // getMsg already returns § color codes, so the legacy-section deserializer is used. The
        // click runs "/redenvelope open <id>", which comes back into open() above.
        Component message = LegacyComponentSerializer.legacySection().deserialize(
                ConfigManager.getMsg(key)
                        .replace("%player%", envelope.getSenderName())
                        .replace("%amount%", String.valueOf(envelope.getTotalAmount()))
                        .replace("%count%", String.valueOf(envelope.getRemainingCount())))
                        .clickEvent(ClickEvent.runCommand("/redenvelope open " + envelope.getId()))
                        .hoverEvent(HoverEvent.showText(LegacyComponentSerializer.legacySection()
                                .deserialize(ConfigManager.getMsg("red-envelope-click"))));
        for (Player online : Bukkit.getOnlinePlayers()) {
            online.sendMessage(message);
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Keeps names that start with the typed third argument, ignoring case, so "st" matches
        // "Steve", then sorts them case-insensitively.
        if (args.length == 3) {
            return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(name -> name.regionMatches(true, 0, args[2], 0, args[2].length()))
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .toList();
        }
        return List.of();
    }
}
