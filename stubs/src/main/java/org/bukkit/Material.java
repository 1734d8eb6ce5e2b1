package org.bukkit;

/** Stand-in for the Paper server's API: the item types the plug-in uses. */
public enum Material {
    RED_WOOL
}
