package org.bukkit.event;

/** Stand-in for the game server's EventPriority. */
public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
