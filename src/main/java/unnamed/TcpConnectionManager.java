package unnamed;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The open channels by label (a node's address text, or a Connection's key for a channel straight
 * to its target), so that every Connection to one node shares its channel.
 */
public class TcpConnectionManager {
    private static final TcpConnectionManager instance = new TcpConnectionManager();
    private final ConcurrentHashMap<String, RemoteChannel> channels = new ConcurrentHashMap<>();

    public static TcpConnectionManager getInstance() {
        return instance;
    }

    public void register(String label, RemoteChannel channel) {
        if (label != null && channel != null) {
            channels.put(label, channel);
        }
    }

    /**
     * The open channel under this label; a closed one is forgotten and null returned.
     */
    public RemoteChannel findChannel(String label) {
        if (label == null) {
            return null;
        }
        RemoteChannel channel = channels.get(label);
        if (channel != null && (channel.closed || !channel.isOpen())) {
            channels.remove(label, channel);
            return null;
        }
        return channel;
    }

    /**
     * A Connection that has ended: forgotten, and taken off its channel.
     */
    public void remove(Connection connection) {
        Connection.unregister(connection);
        if (connection.channel != null) {
            connection.channel.removeConnection(connection);
        }
    }

    public void closeAll() {
        for (RemoteChannel channel : channels.values()) {
            channel.cleanup();
        }
        channels.clear();
    }

    public void reset() {
        closeAll();
    }
}
