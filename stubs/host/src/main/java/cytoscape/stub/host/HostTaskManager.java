// Stands in for Cytoscape's host program: its DialogTaskManager service (org.cytoscape.work.swing.DialogTaskManager).
package cytoscape.stub.host;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.cytoscape.work.Task;
import org.cytoscape.work.TaskIterator;
import org.cytoscape.work.TaskMonitor;
import org.cytoscape.work.swing.DialogTaskManager;

/**
 * Runs the tasks of each iterator in order on a thread of its own, off the event thread, and prints
 * what the tasks report on standard output instead of showing a dialog. cancel() cancels the tasks
 * that are running; a cancelled or failed task ends its iterator.
 */
public final class HostTaskManager implements DialogTaskManager {
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "task");
        t.setDaemon(true);
        return t;
    });
    private final java.util.Set<Task> running = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private final AtomicInteger pending = new AtomicInteger();

    private static final TaskMonitor monitor = new TaskMonitor() {
        public void setTitle(String title) { System.out.println("[task] " + title); }
        public void setProgress(double progress) { System.out.println("[progress] " + progress); }
        public void setStatusMessage(String message) { System.out.println("[status] " + message); }
    };

    @Override
    public void execute(TaskIterator iterator) {
        pending.incrementAndGet();
        executor.execute(() -> {
            try {
                boolean cancelled = false;
                while (!cancelled && iterator.hasNext()) {
                    Task task = iterator.next();
                    running.add(task);
                    try {
                        task.run(monitor);
                    } finally {
                        cancelled = !running.remove(task);
                    }
                }
            } catch (Throwable t) {
                System.out.println("[error] " + t);
                t.printStackTrace(System.out);
            } finally {
                synchronized (this) {
                    pending.decrementAndGet();
                    notifyAll();
                }
            }
        });
    }

    /** Forwards cancel to every task that is running now. */
    public void cancel() {
        for (Task task : running)
            if (running.remove(task)) {
                System.out.println("[task] cancel");
                task.cancel();
            }
    }

    /** Waits until every iterator given so far has ended; false if the time ran out first. */
    public synchronized boolean awaitIdle(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (pending.get() > 0) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) return false;
            wait(left);
        }
        return true;
    }

    void shutdown() throws InterruptedException {
        cancel();
        executor.shutdown();
        executor.awaitTermination(5, TimeUnit.SECONDS);
    }
}
