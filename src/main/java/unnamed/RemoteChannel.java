package unnamed;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One non-blocking socket from the app to the outside. To a node (multiplexed true) it carries
 * many Connections at once, told apart by socket id (Connection.socketId), in frames encoded
 * with this channel's key; straight to a target it carries the bytes of one Connection
 * as they are. Writes are queued as WriteRequests and SelectorLoop writes them out.
 */
public class RemoteChannel {
    // No client sequence to acknowledge once the bytes are written.
    public static final long NO_OFFSET = -1L;
    // Holds at least one whole frame (SelectorLoop takes frames of up to 70000 bytes).
    public static final int READ_BUFFER_SIZE = 0x20000;

    public final String host;
    // True for a channel to a node (framed, multiplexed), false for one straight to the target.
    public final boolean multiplexed;
    public final SocketChannel socketChannel;
    public final CopyOnWriteArrayList<Connection> connections = new CopyOnWriteArrayList<>();
    // The last socket id handed out.
    public final AtomicInteger sessionCounter = new AtomicInteger();
    public volatile SelectionKey selectionKey;
    // The socket has connected.
    public volatile boolean ready;
    // The handshake (SynPacket) has been queued.
    public volatile boolean handshakeSent;
    public volatile boolean closing;
    public volatile boolean closed;
    public volatile boolean shutdown;
    public volatile OnClientCloseListener clientCloseListener;
    private final Queue<WriteRequest> writeQueue = new ConcurrentLinkedQueue<>();
    private ByteBuffer readBuffer;
    private volatile int key;
    private volatile long lastActive;

    /**
     * Told of each Connection that leaves this channel, so the node can close its socket.
     */
    public interface OnClientCloseListener {
        void onClientClose(Connection connection);
    }

    public RemoteChannel(String host, boolean multiplexed) throws IOException {
        this.host = host;
        this.multiplexed = multiplexed;
        this.socketChannel = SocketChannel.open();
        this.socketChannel.configureBlocking(false);
    }

    /**
     * Adds a Connection and hands out the next socket id, read back from sessionCounter.
     */
    public void attach(Connection connection) {
        sessionCounter.incrementAndGet();
        connections.add(connection);
    }

    public Connection getConnection(short socketId) {
        for (Connection connection : connections) {
            if (connection.socketId == socketId) {
                return connection;
            }
        }
        return null;
    }

    public void removeConnection(Connection connection) {
        OnClientCloseListener listener = clientCloseListener;
        if (connections.remove(connection) && listener != null) {
            listener.onClientClose(connection);
        }
    }

    /**
     * A Connection dropped from the cache of recent ones; a channel straight to a target has no
     * other use and is closed with it.
     */
    public void release(Connection connection) {
        removeConnection(connection);
        if (!multiplexed && connections.isEmpty()) {
            cleanup();
        }
    }

    public void connect(InetSocketAddress address) throws IOException {
        if (socketChannel.connect(address)) {
            ready = true;
        }
    }

    public boolean finishConnect() throws IOException {
        if (socketChannel.finishConnect()) {
            ready = true;
        }
        return ready;
    }

    public boolean isConnected() {
        return socketChannel.isConnected();
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isOpen() {
        return socketChannel.isOpen();
    }

    public Socket getSocket() {
        return socketChannel.socket();
    }

    public SelectionKey register(Selector selector, int ops, Object attachment) throws IOException {
        return socketChannel.register(selector, ops, attachment);
    }

    /**
     * Queues bytes (read from position to limit) for SelectorLoop to write.
     */
    public void write(ByteBuffer buffer, long sequence, Connection connection) {
        writeQueue.offer(new WriteRequest(buffer, sequence, connection));
    }

    public int write(ByteBuffer buffer) throws IOException {
        return socketChannel.write(buffer);
    }

    public Queue<WriteRequest> getWriteQueue() {
        return writeQueue;
    }

    /**
     * Frames read from a node, kept across reads until whole.
     */
    public ByteBuffer getReadBuffer() {
        if (readBuffer == null) {
            readBuffer = ByteBuffer.allocate(READ_BUFFER_SIZE);
        }
        return readBuffer;
    }

    public void resetReadBuffer() {
        getReadBuffer().clear();
    }

    public int getKey() {
        return key;
    }

    public void setKey(int key) {
        this.key = key;
    }

    public boolean isMultiplexed() {
        return multiplexed;
    }

    public void setLastActive(long time) {
        lastActive = time;
    }

    public void setOnClientCloseListener(OnClientCloseListener listener) {
        clientCloseListener = listener;
    }

    /**
     * Closes the socket, forgets its Connections and drops what was not written yet.
     */
    public void close() throws IOException {
        closed = true;
        shutdown = true;
        for (Connection connection : connections) {
            Connection.unregister(connection);
        }
        connections.clear();
        SelectionKey key = selectionKey;
        if (key != null) {
            key.cancel();
        }
        WriteRequest request;
        while ((request = writeQueue.poll()) != null) {
            BufferPool.release(request.buffer);
        }
        socketChannel.close();
    }

    public void cleanup() {
        try {
            close();
        } catch (IOException e) {
            Logger.error(e);
        }
    }
}
