package org.bukkit.event.world;

import org.bukkit.Chunk;

/** Stand-in for the game server's ChunkUnloadEvent. */
public class ChunkUnloadEvent extends ChunkEvent {

    public ChunkUnloadEvent(Chunk chunk) {
        super(chunk);
    }
}
