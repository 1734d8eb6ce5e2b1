/*
 * Receives every inventory click and returns at once unless the screen's holder is a
 * RedEnvelopeGui. On that screen the click is always cancelled; only a player's click on the
 * button slot goes on to close the screen, ask the manager to claim the envelope by its id and
 * send the configured message matching the result's status.
 */
package com.plugin.coinsandpoint.red;

import com.plugin.coinsandpoint.config.ConfigManager;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;

/** 处理红包界面的点击：禁止取出物品，点击按钮时领取红包。 */
public final class RedEnvelopeListener implements Listener {
    private final RedEnvelopeManager manager;

    public RedEnvelopeListener(RedEnvelopeManager manager) {
        this.manager = manager;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof RedEnvelopeGui gui)) {
            return;
        }
        // Every click in the screen is cancelled, so the button can never be taken out.
        event.setCancelled(true);
        // Raw slots count the top screen first, so 13 here is the button and never a slot of the
        // player's own inventory below it.
        if (event.getRawSlot() != RedEnvelopeGui.BUTTON_SLOT || !(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        // The screen closes before the claim is tried, so it closes whatever the outcome.
        player.closeInventory();
        RedEnvelopeManager.ClaimResult result = manager.claim(gui.getEnvelopeId(), player.getUniqueId());
        // As a switch expression over the status enum it must name every status to compile; on
        // success %amount% is this claim's share and %count% the shares left after it, so the
        // first of three claimers sees 2.
        String message = switch (result.status()) {
            case SUCCESS -> ConfigManager.getMsg("red-envelope-claimed")
                    .replace("%amount%", String.valueOf(result.amount()))
                    .replace("%count%", String.valueOf(result.remainingCount()));
            case ALREADY_CLAIMED -> ConfigManager.getMsg("red-envelope-already-claimed");
            case SENDER -> ConfigManager.getMsg("red-envelope-sender-forbidden");
            case NOT_ALLOWED -> ConfigManager.getMsg("red-envelope-not-allowed");
            case EMPTY -> ConfigManager.getMsg("red-envelope-empty");
            case BALANCE_LIMIT -> ConfigManager.getMsg("red-envelope-balance-limit");
            case EXPIRED -> ConfigManager.getMsg("red-envelope-expired");
        };
        player.sendMessage(message);
    }
}
