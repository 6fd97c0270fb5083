// Stand-in for Paper's org.bukkit.scheduler.BukkitRunnable API (only the members SupplyCrates calls).
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;

    public synchronized boolean isCancelled() {
        return scheduled().isCancelled();
    }

    public synchronized void cancel() {
        Bukkit.getScheduler().cancelTask(scheduled().getTaskId());
    }

    public synchronized BukkitTask runTask(Plugin plugin) {
        return setup(Bukkit.getScheduler().runTask(plugin, this));
    }

    public synchronized BukkitTask runTaskLater(Plugin plugin, long delay) {
        return setup(Bukkit.getScheduler().runTaskLater(plugin, this, delay));
    }

    public synchronized BukkitTask runTaskTimer(Plugin plugin, long delay, long period) {
        return setup(Bukkit.getScheduler().runTaskTimer(plugin, this, delay, period));
    }

    public synchronized BukkitTask runTaskAsynchronously(Plugin plugin) {
        return setup(Bukkit.getScheduler().runTaskAsynchronously(plugin, this));
    }

    private BukkitTask scheduled() {
        if (task == null)
            throw new IllegalStateException("Not scheduled yet");
        return task;
    }

    /**
     * Unlike Bukkit, which refuses before asking the scheduler, this stub schedules the new task
     * first, then cancels it and throws when the runnable already has a task.
     */
    private BukkitTask setup(BukkitTask t) {
        if (task != null) {
            t.cancel();
            throw new IllegalStateException("Already scheduled as " + task.getTaskId());
        }
        return task = t;
    }
}
