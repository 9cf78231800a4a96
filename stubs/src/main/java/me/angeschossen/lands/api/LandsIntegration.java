package me.angeschossen.lands.api;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import me.angeschossen.lands.api.land.ChunkCoordinate;
import me.angeschossen.lands.api.land.Land;

import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in for the Lands plug-in's API. */
public class LandsIntegration {

    private static final Map<String, Land> LANDS = new LinkedHashMap<>();

    public static LandsIntegration of(JavaPlugin plugin) {
        return new LandsIntegration();
    }

    public static void claim(String land, World world, int chunkX, int chunkZ) {
        LANDS.computeIfAbsent(land, name -> new Land(name, new HashMap<>())).chunks()
                .computeIfAbsent(world, w -> new LinkedHashSet<>()).add(new ChunkCoordinate(chunkX, chunkZ));
    }

    public Collection<Land> getLands() {
        return LANDS.values();
    }

    public Land getLandByChunk(World world, int chunkX, int chunkZ) {
        return LANDS.values().stream().filter(land -> land.chunks().getOrDefault(world, Set.of())
                .contains(new ChunkCoordinate(chunkX, chunkZ))).findFirst().orElse(null);
    }
}
