package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

/** Stand-in for the game server's Player. */
public class Player extends CommandSender {

    private Location location;

    public Player(String name, Location location) {
        super(name, false);
        this.location = location;
    }

    public World getWorld() {
        return location.getWorld();
    }

    public Location getLocation() {
        return location;
    }

    /**
     * Moves at once and fires no teleport event.
     */
    public void teleport(Location to) {
        location = to;
    }
}
