package org.bukkit.event;

/** Stand-in for the Paper server's API: a holder of event handler methods. */
public interface Listener {
}
