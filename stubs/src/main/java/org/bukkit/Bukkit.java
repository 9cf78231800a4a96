package org.bukkit;

import java.util.List;

import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

import standin.StandInServer;

/** Stand-in for the game server's Bukkit class. */
public final class Bukkit {

    private static StandInServer server;

    /**
     * A second call replaces the server; Bukkit refuses it.
     */
    public static void setServer(StandInServer running) {
        server = running;
    }

    public static List<World> getWorlds() {
        return server.getWorlds();
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }
}
