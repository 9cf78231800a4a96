package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;

/** Stand-in for the game server's Block. */
public record Block(World getWorld, int getX, int getY, int getZ) {

    public Material getType() {
        return getWorld.getType(getX, getY, getZ);
    }

    /**
     * Unlike Bukkit's setType, this stub runs no physics update.
     */
    public void setType(Material type) {
        getWorld.setType(getX, getY, getZ, type);
    }
}
