package org.bukkit.scheduler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for the Paper server's API: timer tasks run on the server thread, a tick being 50 ms;
 * asynchronous tasks run on other threads.
 */
public final class BukkitScheduler {
    private static final long TICK_MILLIS = 50L;

    private final ScheduledExecutorService serverThread;
    private final ExecutorService asyncThreads;

    public BukkitScheduler(ScheduledExecutorService serverThread, ExecutorService asyncThreads) {
        this.serverThread = serverThread;
        this.asyncThreads = asyncThreads;
    }

    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        // A period of 0 throws here; Paper runs such a task every tick.
        return new BukkitTask(serverThread.scheduleAtFixedRate(
                logged(plugin, task), delay * TICK_MILLIS, period * TICK_MILLIS, TimeUnit.MILLISECONDS));
    }

    public BukkitTask runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        return new BukkitTask(asyncThreads.submit(logged(plugin, task)));
    }

    /** A failing run is logged and does not stop a timer. */
    private static Runnable logged(JavaPlugin plugin, Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException exception) {
                plugin.getLogger().log(Level.SEVERE, "Task failed", exception);
            }
        };
    }
}
