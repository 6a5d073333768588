// Stand-in of the Bukkit/Paper server API for building and running MinecraftAlarm without a game server; only what the plug-in calls.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Sync tasks run on the main thread when the server ticks (20 ticks a second in the host); async
 * tasks run on real threads, timed in ticks as well.
 */
public class BukkitScheduler {

    private final class Task implements BukkitTask {
        private final int id;
        private final Plugin owner;
        private final Runnable body;
        private final long period;
        private final boolean async;
        private long nextRun;
        private volatile boolean cancelled;

        private Task(Plugin owner, Runnable body, long delay, long period, boolean async) {
            this.id = ++lastId;
            this.owner = owner;
            this.body = body;
            this.period = period;
            this.async = async;
            this.nextRun = currentTick + Math.max(1, delay);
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

        private void run() {
            try {
                body.run();
            } catch (Throwable ex) {
                Bukkit.getLogger().log(Level.WARNING, "Task #" + id + " for " + owner.getName() + " generated an exception", ex);
            }
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService asyncPool = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Server scheduler async");
        thread.setDaemon(true);
        return thread;
    });
    private int lastId;
    private long currentTick;
    private int asyncRunning;

    /** Stand-in: runs the sync tasks that are due and starts the due async ones. Main thread only. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            tasks.removeIf(task -> task.cancelled);
            for (Task task : tasks) {
                if (task.nextRun <= currentTick) {
                    due.add(task);
                }
            }
        }
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            synchronized (this) {
                if (task.period > 0) {
                    task.nextRun = currentTick + task.period;
                } else {
                    task.cancelled = true;
                }
            }
            if (task.async) {
                synchronized (this) {
                    asyncRunning++;
                }
                asyncPool.execute(() -> {
                    task.run();
                    synchronized (this) {
                        asyncRunning--;
                    }
                });
            } else {
                task.run();
            }
        }
    }

    private synchronized BukkitTask schedule(Plugin plugin, Runnable body, long delay, long period, boolean async) {
        // A null plug-in fails here with a NullPointerException from isEnabled(), and a disabled
        // one gets IllegalStateException, whereas the server throws IllegalArgumentException and
        // IllegalPluginAccessException.
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        Task task = new Task(plugin, body, delay, period, async);
        tasks.add(task);
        return task;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, 0, false);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, 0, false);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period), false);
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, 0, true);
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period), true);
    }

    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        runTask(plugin, future);
        return future;
    }

    /** Stand-in: true while a one-shot async task waits or runs (the host lets startup work finish first). */
    public synchronized boolean hasAsyncWork() {
        return asyncRunning > 0 || tasks.stream().anyMatch(task -> task.async && task.period == 0 && !task.cancelled);
    }

    public synchronized void cancelTasks(Plugin plugin) {
        for (Task task : tasks) {
            if (task.owner == plugin) {
                task.cancelled = true;
            }
        }
    }
}
