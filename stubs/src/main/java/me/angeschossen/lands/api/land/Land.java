package me.angeschossen.lands.api.land;

import java.util.Collection;
import java.util.Map;

import org.bukkit.World;

/** Stand-in for the Lands plug-in's Land. */
public record Land(String getName, Map<World, Collection<ChunkCoordinate>> chunks) {

    public Collection<ChunkCoordinate> getChunks(World world) {
        return chunks.get(world);
    }
}
