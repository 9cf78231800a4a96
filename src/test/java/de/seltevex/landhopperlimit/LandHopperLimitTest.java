/*
 * Drives the LandHopperLimit plugin through StandInServer text lines and checks its replies, its
 * log, config reloads and the hopper-counts.yml it writes. Each test builds a server in a fresh
 * temp folder. start then loads the plugin, run captures what the lines print, and config edits
 * config.yml and reloads it through the console command. A block's chunk is its coordinate shifted
 * right by 4, so x 1 to 15 lies in chunk 0 and x 17 in chunk 1. The last two tests use ChunkCache
 * on its own, without a server.
 */
package de.seltevex.landhopperlimit;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import me.angeschossen.lands.api.LandsIntegration;

import org.bukkit.Material;
import org.bukkit.World;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class LandHopperLimitTest {

    /**
     * STEVE and CONSOLE are how prefixed replies start: the sender name that sendMessage prints,
     * then "[Trichter] ". Some replies, such as the usage line, come without the second part.
     */
    static final String STEVE = "[Steve] [Trichter] ";
    static final String CONSOLE = "[CONSOLE] [Trichter] ";
    /**
     * INFO runs the info subcommand as Steve, and it answers with land data only after MAY_INFO
     * has granted the permission.
     */
    static final String INFO = "player Steve cmd landhopperlimit info";
    static final String MAY_INFO = "player Steve perm landhopperlimit.info";

    /**
     * JUnit gives each test a new empty folder, so config.yml and hopper-counts.yml never carry
     * over between tests; the plugin writes under plugins/LandHopperLimit inside it.
     */
    @TempDir
    File dir;
    StandInServer server;
    World world;

    @BeforeEach
    void create() {
        // Constructing StandInServer also installs it in Bukkit, so each test starts on new worlds
        // with no loaded chunks; countsAreSavedWhenChangedAndOnStopAndReadBack calls this again to
        // restart on the same folder.
        server = new StandInServer(dir);
        world = server.getWorld("world");
    }

    void start() throws Exception {
        // Loads the plugin from the classes folder or jar that LandHopperLimit came from and runs
        // onEnable, so blocks and chunks set up before this call are what the plugin finds on
        // start.
        server.load(LandHopperLimit.class.getProtectionDomain().getCodeSource().getLocation());
    }

    String run(String... lines) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // Replies reach System.out through CommandSender.sendMessage, so they are captured by
        // swapping the stream; the finally restores the console even when a line throws.
        System.setOut(new PrintStream(out, true, UTF_8));
        try {
            for (String line : lines) {
                server.read(line);
            }
        } finally {
            System.setOut(console);
        }
        // Component replies are serialized with ampersand colour codes, so each & and the one
        // character after it are removed, e.g. "&7Land" becomes "Land".
        return out.toString(UTF_8).replaceAll("&.", "");
    }

    File file(String name) {
        return new File(dir, "plugins/LandHopperLimit/" + name);
    }

    String counts() throws Exception {
        return Files.readString(file("hopper-counts.yml").toPath());
    }

    String config(String from, String to) throws Exception {
        // Edits config.yml by plain text replacement and returns the reply to the reload command;
        // it needs start to have copied config.yml first, and a from text that is absent leaves
        // the file unchanged without failing.
        Files.writeString(file("config.yml").toPath(), Files.readString(file("config.yml").toPath()).replace(from, to));
        return run("landhopperlimit reload");
    }

    @Test
    void startCopiesConfigCountsLoadedChunksAndLogsTheLimit() throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        StreamHandler handler = new StreamHandler(log, new SimpleFormatter());
        // The plugin's logger takes its data folder's name, LandHopperLimit, so a handler added
        // here before start sees the start-up log.
        Logger logger = Logger.getLogger("LandHopperLimit");
        logger.addHandler(handler);
        // The hopper exists before start and no place event fires for it, so only a start-up count
        // of loaded chunks can record it; x=1 lies in chunk 0,0, saved as "0,0,1".
        world.setType(1, 64, 1, Material.HOPPER);
        start();
        // StreamHandler buffers its output, so it must be flushed before the log is read.
        handler.flush();
        assertTrue(log.toString().contains("Limit: 300 Trichter pro Land."));
        assertTrue(file("config.yml").exists());
        server.stop();
        assertTrue(counts().endsWith(":\n  - 0,0,1\n"));
    }

    @Test
    void placingAtTheLimitIsCancelled() throws Exception {
        start();
        config("limit: 300", "limit: 2");
        // With limit 2 and Burg made of chunks 0,0 and 1,0: the hopper at x=17 counts 1 in chunk
        // 1, x=1 makes 2, and x=2 would make 3, so only it is cancelled. Chunk 1 still counts
        // after it is unloaded.
        assertEquals(STEVE + "Land Burg hat schon 2/2 Trichter.\ncancelled\n", run("claim Burg world 0 0",
                "claim Burg world 1 0", "player Steve place hopper 17 64 1", "unload world 1 0",
                "player Steve place hopper 1 64 1", "player Steve place hopper 2 64 1"));
        // Nothing here is stopped: a chest is not counted, x=40 lies in unclaimed chunk 2,0, and
        // an op, who passes every permission check, is let through.
        assertEquals("", run("player Steve place chest 3 64 1", "player Steve place hopper 40 64 1", "player Admin op",
                "player Admin place hopper 4 64 1"));
        // The empty worlds list applied the limit to world above; naming only world_nether lifts
        // it there, so a third hopper in Burg stays.
        config("worlds: []", "worlds: [world_nether]");
        assertEquals("", run("player Steve place hopper 5 64 1"));
    }

    @Test
    void placingBreakingAndExplosionsChangeTheCount() throws Exception {
        start();
        // Trace: hoppers at 1 and 2 make 2, breaking 1 gives 1, the entity explosion removes 2 and
        // the stone for 0, hoppers at 5 and 6 make 2, and the block explosion at 5 leaves 1.
        run("player Steve place hopper 1 64 1", "player Steve place hopper 2 64 1", "player Steve place stone 4 64 1",
                "player Steve break 1 64 1", "explode entity world 2 64 1 4 64 1", "player Steve place hopper 5 64 1",
                "player Steve place hopper 6 64 1", "explode block world 5 64 1");
        server.stop();
        assertTrue(counts().endsWith("- 0,0,1\n"));
    }

    @Test
    void chunkLoadAndUnloadRecountInEnabledWorlds() throws Exception {
        // The chunk is unloaded before start, so this hopper can be counted only when the chunk
        // loads again.
        world.setType(1, 64, 1, Material.HOPPER);
        world.unloadChunk(0, 0);
        start();
        config("worlds: []", "worlds: [world]");
        server.getWorld("world_nether").setType(1, 64, 1, Material.HOPPER);
        // With worlds: [world], the nether chunk's unload adds nothing, and tick 6000 brings the
        // saved file.
        run("load world 0 0", "unload world_nether 0 0", "tick 6000");
        assertTrue(counts().endsWith("worlds:\n  " + world.getUID() + ":\n  - 0,0,1\n"));
        // setType fires no place event, so the second hopper only shows after unloading chunk 0,0
        // recounts it to 2.
        world.setType(2, 64, 1, Material.HOPPER);
        assertEquals(STEVE + "Land Burg: 2/300 Trichter\n", run("unload world 0 0", "claim Burg world 0 0", MAY_INFO, INFO));
    }

    @Test
    void infoAnswersPlayersInALand() throws Exception {
        start();
        // Trace: the console cannot use info, Steve lacks the permission, then stands outside any
        // land, then gets 1/300 because his position 0,64,0 is in Burg's chunk 0,0 and the chest
        // is not counted.
        assertEquals("[CONSOLE] Nur ingame nutzbar.\n" + STEVE + "Keine Berechtigung.\n" + STEVE
                + "Kein Land hier.\n" + STEVE + "Land Burg: 1/300 Trichter\n", run("landhopperlimit info", INFO,
                MAY_INFO, INFO, "claim Burg world 0 0", "player Steve place hopper 1 64 1", "player Steve place chest 2 64 1", INFO));
    }

    @Test
    void scanRecountsEveryLandChunkFourATick() throws Exception {
        // The hopper at x=17 is in chunk 1,0, unloaded before start; the one at x=1 is set after
        // start without any event, so only a scan can count either.
        world.setType(17, 64, 1, Material.HOPPER);
        world.unloadChunk(1, 0);
        start();
        world.setType(1, 64, 1, Material.HOPPER);
        assertEquals(CONSOLE + "Scan fertig: 0 Chunks\n" + STEVE + "Keine Berechtigung.\n",
                run("landhopperlimit scan", "player Steve cmd landhopperlimit scan"));
        for (int x = 0; x <= 500; x++) {
            // Claims chunks 0 to 500 along z=0, 501 in all, after the scan with no land has
            // reported 0.
            LandsIntegration.claim("Burg", world, x, 0);
        }
        // Four chunks a tick: after 125 ticks 500 of 501 are done, and a second scan is refused
        // while one runs.
        assertEquals(CONSOLE + "Scan: 501 Chunks\n" + CONSOLE + "Scan läuft schon.\n" + CONSOLE
                + "Scan: 500/501\n", run("landhopperlimit scan", "landhopperlimit scan", "tick 125"));
        // The 126th tick handles the last chunk and ends the scan.
        assertEquals(CONSOLE + "Scan fertig: 501 Chunks\n", run("tick 1"));
        assertTrue(counts().endsWith(":\n  - 0,0,1\n  - 1,0,1\n"));
        // Chunk 2,0 never existed, so this checks the scan left it unloaded.
        assertFalse(world.isChunkLoaded(2, 0));
    }

    @Test
    void reloadReadsTheChangedConfig() throws Exception {
        start();
        assertEquals(STEVE + "Keine Berechtigung.\n", run("player Steve cmd landhopperlimit reload"));
        assertEquals(CONSOLE + "Neu geladen.\n", config("limit: 300", "limit: 5"));
        assertEquals(STEVE + "Land Burg: 0/5 Trichter\n", run("claim Burg world 0 0", MAY_INFO, INFO));
    }

    @Test
    void anyOtherArgumentGetsTheUsage() throws Exception {
        start();
        assertEquals("[CONSOLE] /landhopperlimit info | scan | reload\n", run("landhopperlimit x"));
    }

    @Test
    void tabCompletionOffersWhatThePermissionAllows() throws Exception {
        start();
        // "landhopperlimit " keeps an empty last argument because StandInServer splits with limit
        // -1. Steve without permissions is offered only info, an op all three, "S" matches scan
        // regardless of case, and after a full subcommand nothing is offered.
        assertEquals("[Steve] Tab: [info]\n[Admin] Tab: [info, scan, reload]\n[Admin] Tab: [scan]\n[Admin] Tab: []\n",
                run("player Steve tab landhopperlimit ", "player Admin op", "player Admin tab landhopperlimit ",
                        "player Admin tab landhopperlimit S", "player Admin tab landhopperlimit scan "));
    }

    @Test
    void countsAreSavedWhenChangedAndOnStopAndReadBack() throws Exception {
        start();
        // The hopper goes in at tick 0, and the file is still absent after 5999 ticks; tick 6000
        // writes the header and the one entry.
        run("player Steve place hopper 1 64 1", "tick 5999");
        assertFalse(file("hopper-counts.yml").exists());
        run("tick 1");
        assertEquals("# Automatisch erstellt - nicht von Hand bearbeiten.\n# Format: chunkX,chunkZ,anzahlTrichter\n"
                + "worlds:\n  " + world.getUID() + ":\n  - 0,0,1\n", counts());
        // With the file deleted and nothing changed, another 6000 ticks write nothing, so timed
        // saves happen only after a change.
        Files.delete(file("hopper-counts.yml").toPath());
        run("tick 6000");
        assertFalse(file("hopper-counts.yml").exists());
        // stop writes the counts again, and a new server on the same folder reads them back, so
        // Burg shows 1 with no hopper placed.
        server.stop();
        create();
        start();
        assertEquals(STEVE + "Land Burg: 1/300 Trichter\n", run("claim Burg world 0 0", MAY_INFO, INFO));
    }

    ChunkCache cache() {
        // ChunkCache works here on its own file with no server or plugin.
        return new ChunkCache(new File(dir, "counts.yml"), Logger.getGlobal());
    }

    @Test
    void cacheKeepsOnlyPositiveCountsAndMarksOnlyRealChanges() {
        ChunkCache cache = cache();
        // Trace: -1 on an absent chunk stores nothing and marks nothing; set 2 marks; snapshot
        // clears the mark, so setting 2 again leaves it clear; -5 takes 2 to -3, which drops the
        // entry and marks, leaving the world with an empty list.
        cache.add(world.getUID(), 0, 0, -1);
        assertFalse(cache.isDirty());
        cache.set(world.getUID(), 0, 0, 2);
        assertTrue(cache.isDirty());
        cache.snapshot();
        cache.set(world.getUID(), 0, 0, 2);
        assertFalse(cache.isDirty());
        cache.add(world.getUID(), 0, 0, -5);
        assertTrue(cache.isDirty());
        assertEquals(Map.of(world.getUID(), List.of()), cache.snapshot());
    }

    @Test
    void cacheLoadKeepsNegativeCoordinatesAndSkipsBadWorldsLinesAndCounts() throws Exception {
        // Only '1,-1,3' survives: "x" is no world UUID, '1,2' has two fields, 'a,b,c' is not
        // numeric, and counts 0 and -1 are not positive.
        Files.writeString(new File(dir, "counts.yml").toPath(), "worlds:\n  x: ['1,1,1']\n  " + world.getUID()
                + ": ['1,-1,3', '1,2', 'a,b,c', '1,1,0', '2,2,-1']\n");
        ChunkCache cache = cache();
        cache.load();
        assertEquals(Map.of(world.getUID(), List.of("1,-1,3")), cache.snapshot());
    }
}
