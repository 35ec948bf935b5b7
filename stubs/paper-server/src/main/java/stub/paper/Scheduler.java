/*
 * Stand-in for the Paper server's scheduler, not the real one: 20 ticks a second on the main thread, which
 * runs the sync tasks; async tasks go to a pool. "tick N" on the console runs the next N ticks at once.
 */
package stub.paper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;

final class Scheduler implements BukkitScheduler {
    private static final class Task {
        final Plugin plugin;
        final Runnable body;
        final boolean async;
        final long period;
        long next;

        Task(Plugin plugin, Runnable body, boolean async, long period) {
            this.plugin = plugin;
            this.body = body;
            this.async = async;
            this.period = period;
        }
    }

    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(body -> {
        Thread thread = new Thread(body, "Async task");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicLong skip = new AtomicLong();
    private final long[] tickStarts = new long[100];
    private final long[] tickNanos = new long[100];
    private volatile long tick;

    /** Delays below one tick run on the next tick; a period of zero or less runs once. */
    private void add(Plugin plugin, Runnable body, boolean async, long delay, long period) {
        Task task = new Task(plugin, body, async, period);
        task.next = tick + Math.max(1, delay);
        tasks.add(task);
    }

    @Override public void runTask(Plugin plugin, Runnable task) { add(plugin, task, false, 0, 0); }
    @Override public void runTaskAsynchronously(Plugin plugin, Runnable task) { add(plugin, task, true, 0, 0); }
    @Override public void runTaskLater(Plugin plugin, Runnable task, long delay) { add(plugin, task, false, delay, 0); }
    @Override public void runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { add(plugin, task, false, delay, period); }
    @Override public void runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) { add(plugin, task, true, delay, period); }
    @Override public void cancelTasks(Plugin plugin) { tasks.removeIf(task -> task.plugin == plugin); }

    void skip(long ticks) { skip.addAndGet(ticks); }

    /** The main thread: never returns. */
    void loop() {
        while (true) {
            long start = System.nanoTime();
            int slot = (int) (++tick % 100);
            tickStarts[slot] = start;
            for (Task task : tasks) {
                // A task cancelled earlier in this tick no longer runs.
                if (task.next > tick || !tasks.contains(task)) continue;
                if (task.period > 0) task.next = tick + task.period;
                else tasks.remove(task);
                if (task.async) pool.execute(() -> run(task));
                else run(task);
            }
            tickNanos[slot] = System.nanoTime() - start;
            if (skip.get() > 0) skip.decrementAndGet();
            else LockSupport.parkNanos(50_000_000L - (System.nanoTime() - start));
        }
    }

    private static void run(Task task) {
        try {
            task.body.run();
        } catch (Throwable e) {
            Logger.getLogger("Server").log(Level.WARNING, "A task of " + (task.plugin == null ? "the server" : task.plugin.getName()) + " failed", e);
        }
    }

    /** Ticks a second over the last 100 ticks, at most 20. */
    double[] tps() {
        long span = tickStarts[(int) (tick % 100)] - tickStarts[(int) ((tick + 1) % 100)];
        double tps = tick < 100 ? 20 : Math.min(20, 99 * 1e9 / span);
        return new double[] {tps, tps, tps};
    }

    /** Milliseconds a tick took, averaged over the last 100 ticks. */
    double mspt() {
        return Arrays.stream(tickNanos).average().orElse(0) / 1e6;
    }
}
