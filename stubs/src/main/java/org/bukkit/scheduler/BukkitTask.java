// Stand-in (stubs/) for Bukkit's BukkitTask: a scheduled run, once or every period ticks.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public class BukkitTask {
    final Plugin owner;
    final Runnable runnable;
    final long period;
    long nextTick;
    private volatile boolean cancelled;

    BukkitTask(Plugin owner, Runnable runnable, long nextTick, long period) {
        this.owner = owner;
        this.runnable = runnable;
        this.nextTick = nextTick;
        this.period = period;
    }

    public Plugin getOwner() {
        return owner;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
