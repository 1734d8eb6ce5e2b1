package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Stand-in for the Paper server's API: an online player with an offline-mode UUID. What the player
 * receives is shown on the console as "[NAME] text", colour codes removed.
 */
public class Player implements HumanEntity, CommandSender {
    private final Server server;
    private final String name;
    private final UUID uuid;
    private Inventory openInventory;

    public Player(Server server, String name) {
        this.server = server;
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public Server getServer() {
        return server;
    }

    /** An op has every permission, other players none. */
    @Override
    public boolean hasPermission(String permission) {
        // The permission name is ignored; in Paper a non-op still has permissions whose default is
        // true.
        return server.isOp(name);
    }

    public void sendMessage(String message) {
        server.print("[" + name + "] " + message.replaceAll("§.", ""));
    }

    /** Shows the plain text, then each click command as "<click: /command>". */
    public void sendMessage(Component message) {
        StringBuilder text = new StringBuilder(plain(message));
        appendClicks(message, text);
        sendMessage(text.toString());
    }

    public void openInventory(Inventory inventory) {
        openInventory = inventory;
        sendMessage("screen: " + plain(inventory.getTitle()));
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null) {
                Component itemName = item.getItemMeta().displayName();
                sendMessage("slot " + slot + ": " + (itemName == null ? item.getType().name() : plain(itemName)));
            }
        }
    }

    public void closeInventory() {
        openInventory = null;
    }

    /** The screen this player has open, or null. */
    public Inventory getOpenInventory() {
        // Paper returns a view that is never null instead.
        return openInventory;
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    private static void appendClicks(Component component, StringBuilder text) {
        ClickEvent click = component.clickEvent();
        if (click != null && click.action() == ClickEvent.Action.RUN_COMMAND) {
            text.append(" <click: ").append(click.value()).append('>');
        }
        component.children().forEach(child -> appendClicks(child, text));
    }
}
