package org.bukkit;

/** Stand-in for the game server's Material. */
public enum Material {
    /**
     * Only four of Bukkit's materials exist here.
     */
    AIR, STONE, CHEST, HOPPER
}
