package org.bukkit.entity;

/** Stand-in for the Paper server's API: whoever can click in a screen. */
public interface HumanEntity {
}
