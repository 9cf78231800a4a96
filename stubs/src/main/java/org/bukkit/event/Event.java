package org.bukkit.event;

/** Stand-in for the game server's Event. */
public class Event {

    /**
     * Every event can be cancelled here; in Bukkit only Cancellable events can.
     */
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
