package org.bukkit.command;

/** Stand-in for the Paper server's API: whoever runs a command. */
public interface CommandSender {
    boolean hasPermission(String permission);
}
