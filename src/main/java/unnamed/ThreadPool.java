package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs short background jobs (app lists and the like) off the main thread on a shared pool of
 * daemon threads, so a job left running never keeps the process alive.
 */
public class ThreadPool {

    private static final ExecutorService executor =
            Executors.newCachedThreadPool(AppUtils.newThreadFactory("ThreadPool", true));

    public static void execute(Runnable task) {
        executor.execute(task);
    }
}
