package org.bukkit;

/** Stand-in for the game server's Location. */
public record Location(World getWorld, int getBlockX, int getBlockY, int getBlockZ) {
}
