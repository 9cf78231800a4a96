package org.bukkit.block;

import org.bukkit.Material;

/** Stand-in for the game server's BlockState. */
public record BlockState(Material getType, int getX, int getY, int getZ) {
}
