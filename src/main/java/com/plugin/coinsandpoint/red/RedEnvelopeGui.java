/*
 * Builds a 27-slot chest screen for one envelope with a single named red wool button and makes
 * itself the screen's holder, which is how RedEnvelopeListener tells this screen apart and learns
 * which envelope it shows. Only the envelope's id is kept, so a click hands that id to the manager
 * and nothing here changes when the envelope does.
 */
package com.plugin.coinsandpoint.red;

import com.plugin.coinsandpoint.config.ConfigManager;

import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** 单个红包的箱子界面；中间的按钮由 RedEnvelopeListener 处理。 */
public final class RedEnvelopeGui implements InventoryHolder {
    /**
     * Package-private so the listener can compare raw slots with it; 13 is the middle slot of
     * three rows of nine.
     */
    static final int BUTTON_SLOT = 13;
    private static final int SIZE = 27;

    private final UUID envelopeId;
    private final Inventory inventory;

    private RedEnvelopeGui(RedEnvelope envelope) {
        this.envelopeId = envelope.getId();
        this.inventory = Bukkit.createInventory(this, SIZE, Component.text(envelope.getSenderName() + " 的红包"));
        ItemStack button = new ItemStack(Material.RED_WOOL);
        ItemMeta meta = button.getItemMeta();
        // legacySection turns the section-sign colour codes of the configured text into
        // formatting.
        meta.displayName(LegacyComponentSerializer.legacySection()
                .deserialize(ConfigManager.getMsg("red-envelope-button")));
        button.setItemMeta(meta);
        inventory.setItem(BUTTON_SLOT, button);
    }

    /** 为玩家打开红包界面。 */
    public static void open(Player player, RedEnvelope envelope) {
        player.openInventory(new RedEnvelopeGui(envelope).getInventory());
    }

    public UUID getEnvelopeId() {
        return envelopeId;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
