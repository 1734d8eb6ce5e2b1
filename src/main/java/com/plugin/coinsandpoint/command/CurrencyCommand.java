/*
 * Handles the per-currency player command. With no arguments it shows the caller's own balance.
 * With add or take, a target name and an amount, it lets admins change an online player's balance
 * after a two-step confirmation: the first valid call stores a pending key in ConfirmCache and
 * sends a hint, and an identical second call applies the change through Currency. One instance is
 * bound per currency.
 */
package com.plugin.coinsandpoint.command;

import com.plugin.coinsandpoint.config.ConfigManager;
import com.plugin.coinsandpoint.economy.EcoData;
import com.plugin.coinsandpoint.economy.EcoManager;
import com.plugin.coinsandpoint.util.ConfirmCache;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.util.StringUtil;

public final class CurrencyCommand implements CommandExecutor, TabCompleter {

    private static final String ADMIN_PERMISSION = "coinsandpoint.admin";
    private static final List<String> OPERATIONS = List.of("add", "take");

    private final Currency currency;

    public CurrencyCommand(Currency currency) {
        this.currency = currency;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and other non-player senders get no reply.
        if (!(sender instanceof Player operator)) {
            return true;
        }
        EcoManager economy = EcoManager.getInstance();

        // Viewing one's own balance needs no permission; every other form requires the admin node.
        if (args.length == 0) {
            EcoData data = economy.getPlayerData(operator);
            operator.sendMessage(ConfigManager.getMsg(currency.selfMessage())
                    .replace(currency.placeholder(), String.valueOf(currency.balance(data))));
            return true;
        }
        if (!operator.hasPermission(ADMIN_PERMISSION)) {
            operator.sendMessage(ConfigManager.getMsg("no-perm"));
            return true;
        }
        // A wrong argument count or an unknown operation ends silently, without a usage message.
        if (args.length != 3 || !isOperation(args[0])) {
            return true;
        }

        // Exact name lookup, so only an online player whose full name matches can be targeted, on
        // both the first and the confirming call.
        Player target = operator.getServer().getPlayerExact(args[1]);
        if (target == null) {
            operator.sendMessage(ConfigManager.getMsg("target-offline"));
            return true;
        }

        long amount;
        try {
            amount = currency.parseAmount(args[2]);
        } catch (NumberFormatException exception) {
            operator.sendMessage(ConfigManager.getMsg("number-error"));
            return true;
        }

        // The confirmation key is the currency and the exact joined arguments, so the second call
        // must repeat them identically; any difference stores a new pending action instead of
        // running the old one.
        String confirmation = currency + " " + String.join(" ", args);
        // Because the currency prints as its constant name and the arguments keep their typed
        // case, "/coins add Steve 100" gives the key "COINS add Steve 100", and retyping it as
        // "ADD" starts a new confirmation.
        if (!ConfirmCache.matchAndClear(operator, confirmation)) {
            ConfirmCache.put(operator, confirmation);
            // Any operation other than add is take here, since isOperation has already limited it
            // to those two.
            String messageKey = args[0].equalsIgnoreCase("add") ? "op-add-hint" : "op-take-hint";
            operator.sendMessage(ConfigManager.getMsg(messageKey)
                    .replace("%player%", target.getName())
                    .replace("%num%", String.valueOf(amount)));
            return true;
        }

        EcoData data = economy.getPlayerData(target);
        // A false result covers both an add that would pass the currency limit and a take the
        // balance cannot cover, and both report the negative-forbid message.
        boolean success = apply(args[0], data, amount, operator.getName());
        operator.sendMessage(ConfigManager.getMsg(success ? "op-confirm-success" : "negative-forbid"));
        return true;
    }

    private boolean apply(String operation, EcoData data, long amount, String operatorName) {
        if (operation.equalsIgnoreCase("add")) {
            return currency.add(data, amount, "管理员 " + operatorName + " 增加" + currency.displayName());
        }
        return currency.take(data, amount, "管理员 " + operatorName + " 扣除" + currency.displayName());
    }

    private boolean isOperation(String input) {
        return input.equalsIgnoreCase("add") || input.equalsIgnoreCase("take");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Senders without the admin node get no suggestions, so the admin operations are not
        // offered to them.
        if (!sender.hasPermission(ADMIN_PERMISSION)) {
            return List.of();
        }
        if (args.length == 1) {
            return StringUtil.copyPartialMatches(args[0], OPERATIONS, new ArrayList<>());
        }
        if (args.length == 2 && isOperation(args[0])) {
            List<String> players = new ArrayList<>();
            for (Player player : Bukkit.getOnlinePlayers()) {
                players.add(player.getName());
            }
            return StringUtil.copyPartialMatches(args[1], players, new ArrayList<>());
        }
        return List.of();
    }
}
