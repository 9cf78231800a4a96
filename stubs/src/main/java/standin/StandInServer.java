package standin;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import me.angeschossen.lands.api.LandsIntegration;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/** Stand-in for the game server itself: loads the plugin jar and acts on typed lines. */
public class StandInServer {

    private static final String USAGE = """
            Lines: <command> [args]
              player <name> at <world> <x> <y> <z> | op | perm <permission> | cmd <command> [args] | tab <command> [args]
              player <name> place <material> <x> <y> <z> | break <x> <y> <z>
              explode entity|block <world> <x> <y> <z> [<x> <y> <z>...]
              load|unload <world> <chunkX> <chunkZ>
              claim <land> <world> <chunkX> <chunkZ>
              tick <n>
              stop""";

    private final File dir;
    private final List<World> worlds = List.of(new World("world"), new World("world_nether"));
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, Player> players = new HashMap<>();
    private JavaPlugin plugin;

    public StandInServer(File dir) {
        this.dir = dir;
        Bukkit.setServer(this);
    }

    public List<World> getWorlds() {
        return worlds;
    }

    /**
     * An unknown world name throws here, whereas Bukkit's getWorld returns null.
     */
    public World getWorld(String name) {
        return worlds.stream().filter(w -> w.getName().equals(name)).findFirst().orElseThrow();
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public void load(URL jar) throws Exception {
        ClassLoader loader = new URLClassLoader(new URL[] {jar}, getClass().getClassLoader());
        Map<String, Object> description = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
        Map<String, PluginCommand> commands = new HashMap<>();
        ((Map<?, ?>) description.get("commands")).keySet().forEach(c -> commands.put((String) c, new PluginCommand()));
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
        plugin.init(this, new File(dir, "plugins/" + description.get("name")), commands);
        plugin.onEnable();
    }

    public void stop() {
        plugin.onDisable();
        scheduler.shutdown();
    }

    public void read(String line) throws Exception {
        String[] words = line.split(" ");
        switch (words[0]) {
            case "player" -> {
                Player player = players.computeIfAbsent(words[1], n -> new Player(n, new Location(worlds.get(0), 0, 64, 0)));
                switch (words[2]) {
                    case "at" -> player.teleport(new Location(getWorld(words[3]), num(words[4]), num(words[5]), num(words[6])));
                    case "op" -> player.setOp(true);
                    case "perm" -> player.addPermission(words[3]);
                    case "cmd", "tab" -> command(player, words[2].equals("tab"), line.split(" ", 4)[3]);
                    case "place" -> {
                        Block block = block(player.getWorld(), words, 4);
                        block.setType(Material.valueOf(words[3].toUpperCase()));
                        // The block is set before the event, and a cancel turns it to air, whereas
                        // a real server puts back whatever was there before.
                        if (pluginManager.callEvent(new BlockPlaceEvent(block, player)).isCancelled()) {
                            block.setType(Material.AIR);
                            System.out.println("cancelled");
                        }
                    }
                    case "break" -> {
                        Block block = block(player.getWorld(), words, 3);
                        remove(new BlockBreakEvent(block), List.of(block));
                    }
                    default -> throw new IllegalArgumentException(words[2]);
                }
            }
            case "explode" -> {
                List<Block> blocks = new ArrayList<>();
                for (int i = 3; i + 2 < words.length; i += 3) {
                    blocks.add(block(getWorld(words[2]), words, i));
                }
                remove(words[1].equals("block") ? new BlockExplodeEvent(blocks) : new EntityExplodeEvent(blocks), blocks);
            }
            case "load" -> getWorld(words[1]).getChunkAt(num(words[2]), num(words[3]));
            case "unload" -> getWorld(words[1]).unloadChunk(num(words[2]), num(words[3]));
            case "claim" -> LandsIntegration.claim(words[1], getWorld(words[2]), num(words[3]), num(words[4]));
            case "tick" -> scheduler.advance(num(words[1]));
            default -> command(new CommandSender("CONSOLE", true), false, line);
        }
    }

    private void command(CommandSender sender, boolean tab, String text) {
        String[] args = text.split(" ", -1);
        PluginCommand command = plugin.getCommand(args[0]);
        String[] tail = Arrays.copyOfRange(args, 1, args.length);
        if (command == null) {
            throw new IllegalArgumentException(args[0]);
        } else if (tab) {
            sender.sendMessage("Tab: " + command.tabComplete(sender, args[0], tail));
        } else {
            command.execute(sender, args[0], tail);
        }
    }

    private void remove(Event event, List<Block> blocks) {
        if (pluginManager.callEvent(event).isCancelled()) {
            System.out.println("cancelled");
        } else {
            blocks.forEach(block -> block.setType(Material.AIR));
        }
    }

    private static Block block(World world, String[] words, int at) {
        return world.getBlockAt(num(words[at]), num(words[at + 1]), num(words[at + 2]));
    }

    private static int num(String text) {
        return Integer.parseInt(text);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %5$s%n");
        StandInServer server = new StandInServer(new File("."));
        server.load(new File(args[0]).toURI().toURL());
        Scanner in = new Scanner(System.in);
        for (String line; in.hasNextLine() && !(line = in.nextLine()).equals("stop"); ) {
            try {
                server.read(line);
            } catch (RuntimeException e) {
                System.out.println("Cannot read \"" + line + "\": " + e + "\n" + USAGE);
            }
        }
        server.stop();
    }
}
