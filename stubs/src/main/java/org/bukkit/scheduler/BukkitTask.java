package org.bukkit.scheduler;

import java.util.function.Consumer;

/** Stand-in for the game server's BukkitTask. */
public class BukkitTask {

    Consumer<BukkitTask> body;
    long period;
    long next;
    boolean cancelled;

    public void cancel() {
        cancelled = true;
    }
}
