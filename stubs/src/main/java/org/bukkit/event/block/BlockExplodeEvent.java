package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

/** Stand-in for the game server's BlockExplodeEvent. */
public class BlockExplodeEvent extends Event {

    private final List<Block> blocks;

    /**
     * Unlike Bukkit's, this stub has no exploding block, yield or cancel flag.
     */
    public BlockExplodeEvent(List<Block> blocks) {
        this.blocks = blocks;
    }

    public List<Block> blockList() {
        return blocks;
    }
}
