package org.bukkit.event.world;

import org.bukkit.Chunk;

/** Stand-in for the game server's ChunkLoadEvent. */
public class ChunkLoadEvent extends ChunkEvent {

    public ChunkLoadEvent(Chunk chunk) {
        super(chunk);
    }
}
