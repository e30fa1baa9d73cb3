// Stands in for the daemon's controller executor.
package z9.drivers.apisync;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import org.slf4j.Logger;

/**
 * Stands in for the daemon's controller executor: one lane (thread) per controller, so that everything done for one
 * controller (its lifecycle loop and the tasks submitted for it) runs one after the other.
 */
public class ControllerExecutor {
    private final ThreadGroup threadGroup;
    private final Logger logger;
    private final Map<Integer, ScheduledExecutorService> lanes = new ConcurrentHashMap<>();
    private volatile boolean stopped;

    public ControllerExecutor(ThreadGroup threadGroup, Logger logger) {
        this.threadGroup = threadGroup;
        this.logger = logger;
    }

    /** Runs task on the controller's lane after what is already queued there; a failure is logged with logPrefix. */
    public void submit(Integer controllerUnid, String logPrefix, Runnable task) {
        schedule(controllerUnid, logPrefix, task, 0);
    }

    /** Runs task on the controller's lane once delayMs have passed. */
    synchronized void schedule(Integer controllerUnid, String logPrefix, Runnable task, long delayMs) {
        Objects.requireNonNull(controllerUnid, "controllerUnid");
        if (stopped) {
            logger.warn(logPrefix + "executor stopped, dropping " + task);
            return;
        }
        Runnable logged = () -> {
            try {
                task.run();
            } catch (Throwable t) {
                logger.warn(logPrefix + "task failed: " + t, t);
            }
        };
        lanes.computeIfAbsent(controllerUnid, this::newLane).schedule(logged, delayMs, TimeUnit.MILLISECONDS);
    }

    private ScheduledExecutorService newLane(Integer controllerUnid) {
        return new ScheduledThreadPoolExecutor(1, r -> {
            Thread thread = new Thread(threadGroup, r, threadGroup.getName() + "-controller-" + controllerUnid);
            thread.setDaemon(true);
            return thread;
        });
    }

    public boolean isStopped() {
        return stopped;
    }

    /** Ends every lane: queued tasks are dropped and running ones interrupted. */
    public void stop() {
        synchronized (this) {
            stopped = true;
            for (ScheduledExecutorService lane : lanes.values()) {
                lane.shutdownNow();
            }
        }
        for (ScheduledExecutorService lane : lanes.values()) {
            try {
                lane.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
