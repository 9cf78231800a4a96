package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.block.BlockState;

/** Stand-in for the game server's Chunk. */
public record Chunk(World getWorld, int getX, int getZ) {

    /**
     * useSnapshot is ignored; only hoppers and chests are returned.
     */
    public List<BlockState> getTileEntities(boolean useSnapshot) {
        List<BlockState> states = new ArrayList<>();
        getWorld.blocks.forEach((p, type) -> {
            if ((type == Material.HOPPER || type == Material.CHEST) && p.get(0) >> 4 == getX && p.get(2) >> 4 == getZ) {
                states.add(new BlockState(type, p.get(0), p.get(1), p.get(2)));
            }
        });
        return states;
    }
}
