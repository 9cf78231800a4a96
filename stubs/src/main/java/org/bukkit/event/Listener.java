package org.bukkit.event;

/** Stand-in for the game server's Listener. */
public interface Listener {
}
