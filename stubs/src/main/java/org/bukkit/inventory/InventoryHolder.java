package org.bukkit.inventory;

/** Stand-in for the Paper server's API: the owner of a screen. */
public interface InventoryHolder {
    Inventory getInventory();
}
