/*
 * Limits the number of hoppers per Lands land. A hopper placement is checked at lowest priority by
 * summing the land's chunk counts, rescanning loaded chunks and taking cached numbers for unloaded
 * ones, and is cancelled once the total reaches the limit. Monitor-priority listeners then keep
 * the cache in step with placed, broken and exploded hoppers and with chunk loads and unloads. A
 * timer saves the cache when dirty, shutdown writes it synchronously, and the scan command
 * refreshes every claimed chunk a few per tick.
 */
package de.seltevex.landhopperlimit;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import me.angeschossen.lands.api.LandsIntegration;
import me.angeschossen.lands.api.land.ChunkCoordinate;
import me.angeschossen.lands.api.land.Land;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

public final class LandHopperLimit extends JavaPlugin implements Listener, TabCompleter {

    private static final LegacyComponentSerializer LEGACY =
            LegacyComponentSerializer.legacyAmpersand();

    private LandsIntegration lands;
    private ChunkCache cache;
    private int limit;
    private Set<String> worlds;
    /**
     * Allows only one scan at a time; set in startScan and cleared in progress when the last chunk
     * is done.
     */
    private boolean scanning;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        loadSettings();
        lands = LandsIntegration.of(this);

        cache = new ChunkCache(new File(getDataFolder(), "hopper-counts.yml"), getLogger());
        cache.load();
        // Chunks already loaded before the listener is registered get no load event, so they are
        // counted here.
        for (World world : Bukkit.getWorlds()) {
            if (!worldEnabled(world)) {
                continue;
            }
            for (Chunk chunk : world.getLoadedChunks()) {
                cache.recount(chunk, null);
            }
        }

        getServer().getPluginManager().registerEvents(this, this);
        PluginCommand cmd = getCommand("landhopperlimit");
        if (cmd != null) {
            cmd.setExecutor(this);
            cmd.setTabCompleter(this);
        }

        // First run and period are both 6000 ticks, five minutes at 20 ticks per second.
        Bukkit.getScheduler().runTaskTimer(this, this::saveAsync, 6000L, 6000L);
        getLogger().info("Limit: " + limit + " Trichter pro Land.");
    }

    @Override
    public void onDisable() {
        if (cache != null) {
            // Written on the calling thread and regardless of the dirty flag, so the last state is
            // on disk when the server stops.
            cache.write(cache.snapshot());
        }
    }

    private void loadSettings() {
        reloadConfig();
        // Falls back to 300 when the config has no limit.
        limit = getConfig().getInt("limit", 300);
        // An empty list enables every world, as worldEnabled shows.
        worlds = new HashSet<>(getConfig().getStringList("worlds"));
    }

    private void saveAsync() {
        if (!cache.isDirty()) {
            return;
        }
        Map<UUID, List<String>> snap = cache.snapshot();
        // Only the write runs off the main thread; it works on the copied lists, not on the live
        // maps.
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> cache.write(snap));
    }

    private boolean worldEnabled(World world) {
        return worlds.isEmpty() || worlds.contains(world.getName());
    }

    /**
     * Goes over every server world; loaded chunks are rescanned, which also refreshes the cache,
     * and unloaded ones use the cached count.
     */
    private int countLand(Land land, Block exclude) {
        int total = 0;
        for (World world : Bukkit.getWorlds()) {
            Collection<ChunkCoordinate> chunks = land.getChunks(world);
            if (chunks == null || chunks.isEmpty()) {
                continue;
            }
            UUID uid = world.getUID();
            for (ChunkCoordinate cc : chunks) {
                int x = cc.getX();
                int z = cc.getZ();
                if (world.isChunkLoaded(x, z)) {
                    // The excluded block is passed only to the chunk that holds it; >> 4 turns
                    // block into chunk coordinates, e.g. block x 17 gives chunk 1 and x -1 gives
                    // chunk -1.
                    Block ex = exclude != null
                            && exclude.getWorld().equals(world)
                            && (exclude.getX() >> 4) == x
                            && (exclude.getZ() >> 4) == z ? exclude : null;
                    total += cache.recount(world.getChunkAt(x, z), ex);
                } else {
                    total += cache.get(uid, x, z);
                }
            }
        }
        return total;
    }
    
    // Abfrage ob Anzahl Trichter im Land überschritten ist
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onPlaceCheck(BlockPlaceEvent event) {
        Block block = event.getBlockPlaced();
        if (block.getType() != Material.HOPPER) {
            return;
        }
        if (!worldEnabled(block.getWorld())) {
            return;
        }
        
        Player player = event.getPlayer();
        // Players with bypass skip the check, but onPlaced still counts their hopper.
        if (player.hasPermission("landhopperlimit.bypass")) {
            return;
        }

        Land land = lands.getLandByChunk(block.getWorld(), block.getX() >> 4, block.getZ() >> 4);
        if (land == null) {
            return;
        }

        // The new hopper already stands in the world, so it is excluded and count is the hoppers
        // already there; with limit 300, 300 existing hoppers block the next one.
        int count = countLand(land, block);
        if (count >= limit) {
            event.setCancelled(true);
            send(player, "messages.limit-reached",land.getName(), count);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlaced(BlockPlaceEvent event) {
        // Monitor priority with ignoreCancelled means only placements that survived the check are
        // added.
        Block b = event.getBlockPlaced();
        if (b.getType() == Material.HOPPER) {
            cache.add(b.getWorld().getUID(), b.getX() >> 4, b.getZ() >> 4, 1);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        removed(event.getBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        // Each hopper in the explosion's block list lowers its chunk's count by one.
        event.blockList().forEach(this::removed);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        event.blockList().forEach(this::removed);
    }

    private void removed(Block b) {
        if (b.getType() == Material.HOPPER) {
            cache.add(b.getWorld().getUID(), b.getX() >> 4, b.getZ() >> 4, -1);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkLoad(ChunkLoadEvent event) {
        if (!worldEnabled(event.getWorld())) {
            return;
        }
        // A fresh count on load replaces any stale cached value.
        cache.recount(event.getChunk(), null);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkUnload(ChunkUnloadEvent event) {
        if (!worldEnabled(event.getWorld())) {
            return;
        }
        // Recounting on unload keeps the final number available while the chunk is unloaded.
        cache.recount(event.getChunk(), null);
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command,
            @NotNull String label, String[] args) {

        // No argument means info; an unknown subcommand prints the usage line.
        String sub = args.length > 0 ? args[0].toLowerCase() : "info";
        switch (sub) {
            case "info" -> {
                if (!(sender instanceof Player p)) {
                    sender.sendMessage("Nur ingame nutzbar.");
                    return true;
                }
                if (!p.hasPermission("landhopperlimit.info")) {
                    send(p, "messages.no-permission",null, 0);
                    return true;
                }
                Land land = lands.getLandByChunk(
                        p.getWorld(), p.getLocation().getBlockX() >> 4, p.getLocation().getBlockZ() >> 4);
                if (land == null) {
                    send(p, "messages.no-land",null, 0);
                    return true;
                }
                // No block is excluded here, so the number shown is every hopper in the land.
                send(p, "messages.info", land.getName(), countLand(land, null));
            }
            case "scan" -> {
                if (!sender.hasPermission("landhopperlimit.admin")) {
                    send(sender, "messages.no-permission",null, 0);
                    return true;
                }
                startScan(sender);
            }
            case "reload" -> {
                if (!sender.hasPermission("landhopperlimit.admin")) {
                    send(sender, "messages.no-permission",null, 0);
                    return true;
                }
                loadSettings();
                send(sender, "messages.reloaded",null, 0);
            }
            default ->
                sender.sendMessage(LEGACY.deserialize("&7/" + label + " info &8| &7scan &8| &7reload"));
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command,
            @NotNull String alias, String[] args) {
        if (args.length != 1) {
            return List.of();
        }
        // Admins are offered all three subcommands, others only info; the typed prefix is matched
        // case-insensitively.
        List<String> options = sender.hasPermission("landhopperlimit.admin")
                ? List.of("info", "scan", "reload") : List.of("info");
        return options.stream().filter(s -> s.startsWith(args[0].toLowerCase())).toList();
    }

    private void startScan(CommandSender sender) {
        if (scanning) {
            send(sender, "messages.scan-running",null, 0);
            return;
        }
        // Each entry is {world index, chunkX, chunkZ}; the index points into worldList, which the
        // timer keeps, so it resolves to the same world later.
        Deque<long[]> queue = new ArrayDeque<>();
        List<World> worldList = Bukkit.getWorlds();
        for (Land land : lands.getLands()) {
            for (int i = 0; i < worldList.size(); i++) {
                Collection<ChunkCoordinate> chunks = land.getChunks(worldList.get(i));
                if (chunks == null) {
                    continue;
                }
                for (ChunkCoordinate cc : chunks) {
                    queue.add(new long[]{i, cc.getX(), cc.getZ()});
                }
            }
        }

        int total = queue.size();
        if (total == 0) {
            // With nothing to scan, the done message is sent at once and scanning is never set.
            sender.sendMessage(LEGACY.deserialize(msg("messages.scan-done").replace("{chunks}", "0")));
            return;
        }
        scanning = true;
        sender.sendMessage(LEGACY.deserialize(msg("messages.scan-start").replace("{chunks}", String.valueOf(total))));

        AtomicInteger done = new AtomicInteger();
        Bukkit.getScheduler().runTaskTimer(this, task -> {
            // Handles at most four chunks per tick; unloaded chunks are loaded asynchronously
            // without generating new terrain.
            for (int n = 0; n < 4 && !queue.isEmpty(); n++) {
                long[] e = queue.poll();
                World world = worldList.get((int) e[0]);
                int x = (int) e[1];
                int z = (int) e[2];
                if (world.isChunkLoaded(x, z)) {
                    cache.recount(world.getChunkAt(x, z), null);
                    progress(sender, done.incrementAndGet(), total);
                } else {
                    world.getChunkAtAsync(x, z, false).handle((chunk, error) -> {
                        if (chunk != null && error == null) {
                            cache.recount(chunk, null);
                        }
                        // Counted as done even if loading failed, so done still reaches total and
                        // the scan can finish.
                        progress(sender, done.incrementAndGet(), total);
                        return null;
                    });
                }
            }
            // The timer stops once the queue is empty, though async loads may still be pending;
            // completion is detected in progress.
            if (queue.isEmpty()) {
                task.cancel();
            }
        }, 1L, 1L);
    }

    private void progress(CommandSender sender, int done, int total) {
        // Reports every 500 chunks before the end, e.g. total 1200 gives messages at 500 and 1000,
        // then the done message at 1200.
        if (done % 500 == 0 && done < total) {
            sender.sendMessage(LEGACY.deserialize(msg("messages.scan-progress")
                    .replace("{done}", String.valueOf(done))
                    .replace("{chunks}", String.valueOf(total))));
        }
        if (done == total) {
            // Clearing the flag and saving happen only once, when the last chunk is counted.
            scanning = false;
            saveAsync();
            sender.sendMessage(LEGACY.deserialize(msg("messages.scan-done")
                    .replace("{chunks}", String.valueOf(total))));
        }
    }

    private String msg(String path) {
        // The prefix is put in front of every message; a missing key falls back to the key path
        // itself.
        return getConfig().getString("messages.prefix", "") + getConfig().getString(path, path);
    }

    private void send(CommandSender to, String path, String land, int count) {
        // Fills the placeholders; a null land name is shown as "-".
        String text = msg(path)
        		.replace("{limit}", String.valueOf(limit))
                .replace("{count}", String.valueOf(count))
                .replace("{land}", land == null ? "-" : land);
        to.sendMessage(LEGACY.deserialize(text));
    }

}
