package unnamed;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Reused buffers of one IP packet each (the interface's MTU). Buffers of another size are not
 * taken back.
 */
public class BufferPool {
    public static final int SIZE = 1500;
    private static final int MAX_POOLED = 256;
    private static final ConcurrentLinkedQueue<ByteBuffer> pool = new ConcurrentLinkedQueue<>();

    public static ByteBuffer obtain() {
        ByteBuffer buffer = pool.poll();
        if (buffer == null) {
            return ByteBuffer.allocate(SIZE);
        }
        buffer.clear();
        return buffer;
    }

    public static void release(ByteBuffer buffer) {
        if (buffer != null && buffer.capacity() == SIZE && pool.size() < MAX_POOLED) {
            buffer.clear();
            pool.offer(buffer);
        }
    }
}
