// Stand-in (stubs/) for Bukkit's BukkitScheduler: tasks run on the main thread at server ticks, and
// may be scheduled from any thread.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/**
 * Accepts tasks from a disabled plug-in, which Bukkit refuses with IllegalPluginAccessException.
 */
public class BukkitScheduler {
    private final Queue<BukkitTask> incoming = new ConcurrentLinkedQueue<>();
    private final List<BukkitTask> tasks = new ArrayList<>();
    private final Consumer<String> errors;
    private volatile long currentTick;

    public BukkitScheduler(Consumer<String> errors) {
        this.errors = errors;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskTimer(plugin, task, 0L, -1L);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return runTaskTimer(plugin, task, delay, -1L);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(plugin, task, currentTick + Math.max(1L, delay), period);
        incoming.add(scheduled);
        return scheduled;
    }

    public void cancelTasks(Plugin plugin) {
        incoming.forEach(task -> cancelIfOwned(task, plugin));
        tasks.forEach(task -> cancelIfOwned(task, plugin));
    }

    private void cancelIfOwned(BukkitTask task, Plugin plugin) {
        if (task.owner == plugin) {
            task.cancel();
        }
    }

    /** Runs one server tick: every task that is due, in the order they were scheduled (stand-in only). */
    public void tick() {
        currentTick++;
        for (BukkitTask task; (task = incoming.poll()) != null; ) {
            tasks.add(task);
        }
        for (BukkitTask task : new ArrayList<>(tasks)) {
            if (task.isCancelled() || task.nextTick > currentTick) {
                continue;
            }
            try {
                task.runnable.run();
            } catch (RuntimeException exception) {
                errors.accept("Task of " + task.owner.getName() + " failed: " + exception);
            }
            // A period of 0 runs once here, where Bukkit repeats such a task every tick.
            if (task.period > 0) {
                task.nextTick = currentTick + task.period;
            } else {
                task.cancel();
            }
        }
        tasks.removeIf(BukkitTask::isCancelled);
    }
}
