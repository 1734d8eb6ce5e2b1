package com.plugin.coinsandpoint.command;

import com.plugin.coinsandpoint.config.ConfigManager;
import com.plugin.coinsandpoint.economy.EcoManager;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Handles /money: shows the caller's coins and points in one message. */
public final class MoneyCommand implements CommandExecutor {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console senders are ignored, like the other balance commands.
        if (!(sender instanceof Player player)) {
            return true;
        }
        // replacePlaceholder fills the caller's balances into the money-self text, which uses
        // %PlayerCoins% and %PlayerPoint%.
        player.sendMessage(EcoManager.getInstance().replacePlaceholder(player, ConfigManager.getMsg("money-self")));
        return true;
    }
}
