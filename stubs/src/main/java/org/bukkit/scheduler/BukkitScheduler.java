package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in for the game server's BukkitScheduler. */
public class BukkitScheduler {

    private final List<BukkitTask> tasks = new ArrayList<>();
    private final ExecutorService async = Executors.newSingleThreadExecutor();
    private long tick;

    /**
     * Returns nothing, where Bukkit returns the BukkitTask.
     */
    public void runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        runTaskTimer(plugin, t -> task.run(), delay, period);
    }

    public void runTaskTimer(JavaPlugin plugin, Consumer<BukkitTask> task, long delay, long period) {
        BukkitTask timer = new BukkitTask();
        timer.body = task;
        timer.next = tick + delay;
        timer.period = period;
        tasks.add(timer);
    }

    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        async.execute(task);
    }

    /**
     * Time moves only through advance, which afterwards waits for queued async tasks to finish.
     */
    public void advance(long ticks) throws Exception {
        for (long i = 0; i < ticks; i++) {
            tick++;
            for (BukkitTask task : List.copyOf(tasks)) {
                if (!task.cancelled && task.next <= tick) {
                    task.next += task.period;
                    task.body.accept(task);
                }
            }
            tasks.removeIf(task -> task.cancelled);
        }
        async.submit(() -> { }).get();
    }

    public void shutdown() {
        async.shutdown();
    }
}
