// Stand-in server: the BukkitScheduler; sync tasks run on the main thread in tick order, async ones on a pool.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class StandInScheduler implements BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Stand-in async task");
        t.setDaemon(true);
        return t;
    });
    private int nextId = 1;
    private long now;

    final class Task implements BukkitTask {
        final int id = nextId++;
        final Plugin plugin;
        final Runnable runnable;
        long next, period;
        volatile boolean cancelled, done;

        Task(Plugin plugin, Runnable runnable, long next, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.next = next;
            this.period = period;
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        void run() {
            try {
                runnable.run();
            } catch (Throwable t) {
                plugin.getLogger().log(java.util.logging.Level.WARNING, "Task #" + id + " for " + plugin.getName()
                        + " generated an exception", t);
            }
        }
    }

    private synchronized Task add(Plugin plugin, Runnable r, long delay, long period) {
        if (plugin == null || !plugin.isEnabled())
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task t = new Task(plugin, r, delay < 0 ? -1 : now + Math.max(delay, 1), period == 0 ? 1 : period);
        tasks.add(t);
        return t;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return add(plugin, task, 0, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return add(plugin, task, delay, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, delay, period);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Task t = add(plugin, task, -1, -1);
        async.execute(() -> {
            if (!t.cancelled)
                t.run();
            t.done = true;
        });
        return t;
    }

    @Override
    public synchronized void cancelTask(int taskId) {
        tasks.stream().filter(t -> t.id == taskId).forEach(Task::cancel);
    }

    synchronized void cancel(Plugin plugin) {
        tasks.stream().filter(t -> t.plugin == plugin).forEach(Task::cancel);
    }

    /** Runs the sync tasks due at this tick, by due tick then by creation. */
    void tick(long tick) {
        List<Task> due;
        synchronized (this) {
            now = tick;
            tasks.removeIf(t -> t.cancelled || t.done);
            due = tasks.stream().filter(t -> t.next <= tick && t.next >= 0).sorted(Comparator
                    .comparingLong((Task t) -> t.next).thenComparingInt(t -> t.id)).toList();
        }
        for (Task t : due) {
            if (t.cancelled)
                continue;
            t.run();
            if (t.period > 0)
                t.next += t.period;
            else
                t.done = true;
        }
    }

    void shutdown() {
        synchronized (this) {
            tasks.forEach(Task::cancel);
        }
        async.shutdownNow();
        try {
            async.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
