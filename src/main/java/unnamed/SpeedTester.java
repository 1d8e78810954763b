package unnamed;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Measures each node's TCP connect time on background threads and hands the callback new entries
 * for the same nodes, in the same order, with the delay in nanoseconds (Long.MAX_VALUE for a node
 * that could not be reached). The given nodes are left as they are.
 */
public class SpeedTester {

    public interface Callback {
        void onResult(List<NodeInfo> results);
    }

    public static void test(List<NodeInfo> nodes, Callback callback) {
        final List<NodeInfo> results = new ArrayList<>();
        for (NodeInfo node : nodes) {
            results.add(new NodeInfo(node.toString()));
        }
        new Thread(() -> {
            ExecutorService pool = Executors.newFixedThreadPool(Math.min(results.size(), 8));
            try {
                List<Future<?>> tasks = new ArrayList<>();
                for (NodeInfo node : results) {
                    tasks.add(pool.submit(() -> measure(node)));
                }
                for (Future<?> task : tasks) {
                    task.get();
                }
            } catch (Exception e) {
                Logger.error(e);
            } finally {
                pool.shutdown();
            }
            callback.onResult(results);
        }, "speed-test").start();
    }

    static void measure(NodeInfo node) {
        long start = System.nanoTime();
        try {
            NodeManager.tryConnect(null, toAddress(node.address));
            node.delay = System.nanoTime() - start;
        } catch (Throwable e) {
            node.delay = Long.MAX_VALUE;
        }
    }

    // The two address forms NodeManager reads.
    static InetSocketAddress toAddress(String address) {
        if (address.contains("[")) {
            String host = address.substring(address.indexOf("[") + 1, address.indexOf("]"));
            return new InetSocketAddress(host, Integer.parseInt(address.substring(address.lastIndexOf(":") + 1)));
        }
        String[] parts = address.split(":");
        return new InetSocketAddress(parts[0].substring(1), Integer.parseInt(parts[1]));
    }
}
