/*
 * Keeps a per-world, per-chunk hopper count so that counts for unloaded chunks stay available, and
 * stores it in a YAML file. Counts change through set, add or recount, which scans a loaded
 * chunk's tile entities, and any change to a stored value marks the cache dirty. snapshot turns
 * the maps into "x,z,count" strings and clears the flag, while write saves such a snapshot, so
 * callers take the snapshot first and may write on another thread. load reads the same format back
 * and skips malformed entries.
 */
package de.seltevex.landhopperlimit;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class ChunkCache {

    /**
     * Outer map is keyed by world UUID, inner map by the packed chunk key; only positive counts
     * are stored, so a missing entry means zero.
     */
    private final Map<UUID, Map<Long, Integer>> counts = new ConcurrentHashMap<>();
    private final File file;
    private final Logger logger;
    /**
     * Set by set when a value really changes, cleared by snapshot, read through isDirty.
     */
    private volatile boolean dirty;

    public ChunkCache(File file, Logger logger) {
        this.file = file;
        this.logger = logger;
    }

    static long key(int chunkX, int chunkZ) {
        // Packs X into the high 32 bits and Z into the low 32; masking Z stops its sign extension
        // from overwriting X, e.g. (1, -1) gives 0x00000001FFFFFFFF, and snapshot unpacks it with
        // >> 32 and an int cast.
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }

    public int get(UUID world, int chunkX, int chunkZ) {
        Map<Long, Integer> map = counts.get(world);
        if (map == null) {
            return 0;
        }
        return map.getOrDefault(key(chunkX, chunkZ), 0);
    }

    public void set(UUID world, int chunkX, int chunkZ, int amount) {
        Map<Long, Integer> map = counts.computeIfAbsent(world, w -> new ConcurrentHashMap<>());
        long k = key(chunkX, chunkZ);
        // A count of zero or less removes the entry instead of storing it; old holds the previous
        // value or null.
        Integer old = amount <= 0 ? map.remove(k) : map.put(k, amount);
        // Dirty only on a real change: old 3 and amount 3 leaves it, as does no entry and amount
        // 0.
        if (old == null ? amount > 0 : old != amount) {
            dirty = true;
        }
    }

    /**
     * Clamps at zero, so a count of 0 with delta -1 becomes 0, which removes the entry.
     */
    public void add(UUID world, int chunkX, int chunkZ, int delta) {
        set(world, chunkX, chunkZ, Math.max(0, get(world, chunkX, chunkZ) + delta));
    }

    /** Zählt die Trichter in einem Chunk; der Block exclude wird nicht mitgezählt. */
    public static int countHoppers(Chunk chunk, Block exclude) {
        int n = 0;
        for (BlockState state : chunk.getTileEntities(false)) {
            // The excluded block is matched by coordinates only, which the caller uses to leave
            // out a hopper that is being placed.
            if (state.getType() == Material.HOPPER
                    && (exclude == null
                        || state.getX() != exclude.getX()
                        || state.getY() != exclude.getY()
                        || state.getZ() != exclude.getZ())) {
                n++;
            }
        }
        return n;
    }

    /**
     * Replaces the stored count with a fresh scan and returns the same number.
     */
    public int recount(Chunk chunk, Block exclude) {
        int n = countHoppers(chunk, exclude);
        set(chunk.getWorld().getUID(), chunk.getX(), chunk.getZ(), n);
        return n;
    }

    /**
     * Merges into the existing maps without clearing them first; a missing file or missing
     * "worlds" section leaves the cache unchanged.
     */
    public void load() {
        if (!file.exists()) {
            return;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection worlds = yaml.getConfigurationSection("worlds");
        if (worlds == null) {
            return;
        }
        for (String worldId : worlds.getKeys(false)) {
            UUID uuid;
            try {
                uuid = UUID.fromString(worldId);
            } catch (IllegalArgumentException e) {
                // World keys that are not UUIDs are skipped.
                continue;
            }
            Map<Long, Integer> map = counts.computeIfAbsent(uuid, w -> new ConcurrentHashMap<>());
            for (String entry : worlds.getStringList(worldId)) {
                String[] p = entry.split(",");
                // Each entry must be exactly "chunkX,chunkZ,count"; entries with non-positive or
                // unparsable numbers are dropped.
                if (p.length != 3) {
                    continue;
                }
                try {
                    int amount = Integer.parseInt(p[2].trim());
                    if (amount > 0) {
                        map.put(key(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim())), amount);
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        }
    }

    /** Kopiert den Cache in die Dateiform und setzt dirty zurück. */
    public Map<UUID, List<String>> snapshot() {
        Map<UUID, List<String>> snap = new HashMap<>();
        counts.forEach((world, map) -> {
            List<String> list = new ArrayList<>(map.size());
            // Reverses key(): the high half gives chunkX, the low half chunkZ.
            map.forEach((k, v) -> list.add((int) (k >> 32) + "," + (int) k.longValue() + "," + v));
            snap.put(world, list);
        });
        dirty = false;
        return snap;
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * Synchronized so that a background save and the shutdown save never write the file at the
     * same time; failures are only logged.
     */
    public synchronized void write(Map<UUID, List<String>> snap) {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.options().setHeader(List.of(
                "Automatisch erstellt - nicht von Hand bearbeiten.",
                "Format: chunkX,chunkZ,anzahlTrichter"));
        snap.forEach((world, list) -> yaml.set("worlds." + world, list));
        try {
            // Creates the data folder if it does not exist yet.
            file.getParentFile().mkdirs();
            yaml.save(file);
        } catch (IOException e) {
            logger.warning("Konnte " + file.getName() + " nicht speichern: " + e.getMessage());
        }
    }
}
