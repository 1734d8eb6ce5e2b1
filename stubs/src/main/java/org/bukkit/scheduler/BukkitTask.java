package org.bukkit.scheduler;

import java.util.concurrent.Future;

/** Stand-in for the Paper server's API: a scheduled task that can be cancelled. */
public final class BukkitTask {
    private final Future<?> future;

    BukkitTask(Future<?> future) {
        this.future = future;
    }

    public void cancel() {
        future.cancel(false);
    }
}
