package org.bukkit.event.world;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.event.Event;

/** Stand-in for the game server's ChunkEvent. */
public class ChunkEvent extends Event {

    private final Chunk chunk;

    /**
     * Unlike Bukkit's abstract ChunkEvent, this stub can be constructed directly.
     */
    public ChunkEvent(Chunk chunk) {
        this.chunk = chunk;
    }

    public Chunk getChunk() {
        return chunk;
    }

    public World getWorld() {
        return chunk.getWorld();
    }
}
