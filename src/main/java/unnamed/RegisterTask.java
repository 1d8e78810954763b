package unnamed;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Asks SelectorLoop to register a Connection's channel for these interest ops
 * (SelectionKey.OP_*).
 */
public class RegisterTask {
    public Connection connection;
    public int ops;

    /**
     * Keeps handled tasks for reuse.
     */
    public static class RegisterTaskHandler {
        private static final int MAX_POOLED = 64;
        private static final Queue<RegisterTask> pool = new ConcurrentLinkedQueue<>();

        public static RegisterTask obtain() {
            RegisterTask task = pool.poll();
            return task != null ? task : new RegisterTask();
        }

        /**
         * Called once SelectorLoop has read the task: clears it and keeps it for the next obtain().
         */
        public static void handle(RegisterTask task) {
            task.connection = null;
            task.ops = 0;
            if (pool.size() < MAX_POOLED) {
                pool.offer(task);
            }
        }
    }
}
