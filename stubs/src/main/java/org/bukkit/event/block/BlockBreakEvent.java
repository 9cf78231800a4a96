package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

/** Stand-in for the game server's BlockBreakEvent. */
public class BlockBreakEvent extends Event {

    private final Block block;

    /**
     * Unlike Bukkit's, this stub carries no player and cannot be cancelled.
     */
    public BlockBreakEvent(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }
}
