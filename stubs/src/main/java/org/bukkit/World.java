package org.bukkit;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.block.Block;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;

/** Stand-in for the game server's World. */
public class World {

    private final String name;
    private final Set<Chunk> existing = new HashSet<>();
    private final Set<Chunk> loaded = new HashSet<>();
    final Map<List<Integer>, Material> blocks = new HashMap<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public UUID getUID() {
        return UUID.nameUUIDFromBytes(name.getBytes());
    }

    public boolean isChunkLoaded(int x, int z) {
        return loaded.contains(new Chunk(this, x, z));
    }

    public Chunk getChunkAt(int x, int z) {
        Chunk chunk = new Chunk(this, x, z);
        existing.add(chunk);
        if (loaded.add(chunk)) {
            Bukkit.getPluginManager().callEvent(new ChunkLoadEvent(chunk));
        }
        return chunk;
    }

    /**
     * The future comes back already completed, where a real server may finish the load later.
     */
    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean generate) {
        boolean exists = existing.contains(new Chunk(this, x, z));
        return CompletableFuture.completedFuture(exists || generate ? getChunkAt(x, z) : null);
    }

    public Chunk[] getLoadedChunks() {
        return loaded.toArray(Chunk[]::new);
    }

    /**
     * Returns nothing here, while Bukkit's unloadChunk reports success as a boolean.
     */
    public void unloadChunk(int x, int z) {
        Chunk chunk = new Chunk(this, x, z);
        if (loaded.remove(chunk)) {
            Bukkit.getPluginManager().callEvent(new ChunkUnloadEvent(chunk));
        }
    }

    public Block getBlockAt(int x, int y, int z) {
        getChunkAt(x >> 4, z >> 4);
        return new Block(this, x, y, z);
    }

    public Material getType(int x, int y, int z) {
        return blocks.getOrDefault(List.of(x, y, z), Material.AIR);
    }

    public void setType(int x, int y, int z, Material type) {
        getBlockAt(x, y, z);
        blocks.put(List.of(x, y, z), type);
    }
}
