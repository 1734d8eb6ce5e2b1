/*
 * Lets a player send coins or points to another online player, less a transfer tax. Currency
 * parses and limits the amount and computes the tax from the configured rate. The receiver's
 * headroom is checked before the sender is charged the full amount and the receiver credited the
 * rest. Both players then get a summary with their new balance.
 */
package com.plugin.coinsandpoint.command;

import com.plugin.coinsandpoint.config.ConfigManager;
import com.plugin.coinsandpoint.economy.EcoData;
import com.plugin.coinsandpoint.economy.EcoManager;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.util.StringUtil;

public final class PayCommand implements CommandExecutor, TabCompleter {

    private static final List<String> CURRENCIES = List.of("coins", "point");

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Non-players and any argument count other than three (currency, player, amount) end
        // without a reply, as do an unknown currency and paying oneself.
        if (!(sender instanceof Player player) || args.length != 3) {
            return true;
        }
        Currency currency = Currency.fromArgument(args[0]);
        if (currency == null) {
            return true;
        }
        Player target = player.getServer().getPlayerExact(args[1]);
        if (target == null) {
            player.sendMessage(ConfigManager.getMsg("target-offline"));
            return true;
        }
        // Compared by UUID; paying oneself is ignored with no message.
        if (target.getUniqueId().equals(player.getUniqueId())) {
            return true;
        }

        long amount;
        try {
            amount = currency.parseAmount(args[2]);
        } catch (NumberFormatException exception) {
            player.sendMessage(ConfigManager.getMsg("number-error"));
            return true;
        }

        // 付款方支付完整金额，手续费从中扣除，收款方收到扣税后的金额。
        EcoManager economy = EcoManager.getInstance();
        EcoData senderData = economy.getPlayerData(player);
        EcoData targetData = economy.getPlayerData(target);
        // Example: paying 1000 coins at a rate of 5 gives tax 50 and received 950; at a rate of
        // 100, received is 0 and the whole amount goes to tax.
        long tax = currency.calculateTax(amount);
        long received = amount - tax;
        // Checked before taking from the sender, so a receiver who cannot hold the money leaves
        // the sender's balance untouched.
        if (received > 0 && !currency.canAdd(targetData, received)) {
            player.sendMessage(ConfigManager.getMsg("number-error"));
            return true;
        }
        // A false result means the sender cannot cover the full amount, tax included; the receiver
        // has not been credited at that point.
        if (!currency.take(senderData, amount, "Pay 转账给 " + target.getName() + "（税收 " + tax + "）")) {
            player.sendMessage(ConfigManager.getMsg("pay-not-enough"));
            return true;
        }
        // Skipped when the tax takes the whole amount, since Currency.add rejects a zero amount.
        if (received > 0) {
            currency.add(targetData, received, "收到 " + player.getName() + " 的 Pay 转账（税收 " + tax + "）");
        }

        // Balances are read after both updates, so each message shows the figure after the
        // transfer.
        player.sendMessage(formatRecord("pay-sender-record", currency, target.getName(), amount, tax, received,
                currency.balance(senderData)));
        target.sendMessage(formatRecord("pay-target-record", currency, player.getName(), amount, tax, received,
                currency.balance(targetData)));
        return true;
    }

    private String formatRecord(String messageKey, Currency currency, String playerName, long amount,
                                long tax, long received, long balance) {
        return ConfigManager.getMsg(messageKey)
                .replace("%player%", playerName)
                .replace("%currency%", currency.displayName())
                .replace("%amount%", String.valueOf(amount))
                .replace("%tax%", String.valueOf(tax))
                .replace("%received%", String.valueOf(received))
                .replace("%balance%", String.valueOf(balance));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1) {
            return StringUtil.copyPartialMatches(args[0], CURRENCIES, new ArrayList<>());
        }
        if (args.length == 2 && Currency.fromArgument(args[0]) != null) {
            List<String> players = new ArrayList<>();
            for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
                // The sender is left out of the name suggestions; for a console sender the
                // comparison is against null, so every online player is listed.
                if (!onlinePlayer.getUniqueId().equals(sender instanceof Player player ? player.getUniqueId() : null)) {
                    players.add(onlinePlayer.getName());
                }
            }
            return StringUtil.copyPartialMatches(args[1], players, new ArrayList<>());
        }
        return List.of();
    }
}
