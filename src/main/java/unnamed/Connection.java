/*
 * Tracks connections in two static registries keyed by string: a live map and a cache of recently
 * closed connections, whose eviction listener releases each evicted connection from its channel.
 * Lookups go through find, which checks the live map before the cache. close drops the connection
 * from both registries and then closes and detaches its channel, but only for direct connections.
 * Both constructors attach the new object to its channel and take the socket id from that
 * channel's session counter, so the channel must be ready before construction.
 */
package unnamed;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

public class Connection {


    public static ConcurrentHashMap connections = new ConcurrentHashMap();
    /**
     * On eviction the value is cast back to Connection and released from its channel; any
     * Throwable, including the NullPointerException from a channel already set to null by close,
     * is printed instead of being thrown out of the eviction.
     */
    public static EvictingCache recentlyClosed = new EvictingCache(100, new EvictingCache.EvictionListener() {
        @Override
        public void onEvicted(Map.Entry nameConnectionPair) {
            try {
                Connection conn = (Connection) nameConnectionPair.getValue();
                conn.channel.release(conn);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
   });

    public String connectionKey;
    public IpPacket packet;
    public RemoteChannel channel;
    public boolean closed;
    public boolean openSent = false;
    public boolean receivedFin = false;
    public boolean tcp = true;
    public BlockingQueue sendQueue;
    public short socketId;
    public int destinationPort;
    public long sendWindow;
    public long recvWindow;

    public  InetAddress remoteAddress;


    public  static String logTag = "";
    public State state;
    public State previousState;
    public String label;
     public boolean direct = true;

    /**
     * Resets the TCP manager singleton first, then empties both registries.
     */
    public static void resetAll() {
      TcpConnectionManager.getInstance().reset();
        connections.clear();
        recentlyClosed.clear();
    }

    /**
     * Removes the key from both registries but leaves the channel alone; close does the channel
     * work.
     */
    public static void unregister(Connection connObj) {
        if (DebugFlags.verbose) {
            Logger.log("", String.format("",
                    connObj.connectionKey, connObj.socketId));
        }
        connections.remove(connObj.connectionKey);
        recentlyClosed.remove(connObj.connectionKey);
    }

    /**
     * TCP connections are a no-op here, and non-TCP ones leave only the recently-closed cache, not
     * the live map.
     */
    public static void removeDeadConnection(Connection connObj) {

        if (connObj.tcp == false)
            recentlyClosed.remove(connObj.connectionKey);
    }

    /**
     * A live entry wins over a recently closed one with the same name; null comes back when
     * neither holds the name.
     */
    public static Connection find(String name) {

        if (connections.get(name) != null) {
            return (Connection) connections.get(name);
        }
        return (Connection) recentlyClosed.get(name);

    }

    /**
     * The name used here should equal connectionKey, because unregister removes by connectionKey.
     */
    public static void registerConnection(String name, Connection connObj) {
        if (DebugFlags.verbose) {
            Logger.log(logTag, String.format("",
                    connObj.connectionKey, connObj.socketId));
        }
        connections.put(name, connObj);
    }

    public static void registerRecentlyClosed(String name,
                                               Connection connObj) {
        if (DebugFlags.trace) {
            Logger.log(logTag, String.format("",
                    connObj.connectionKey, connObj.socketId));

        }
        recentlyClosed.put(name, connObj);
    }


    /**
     * Registry removal comes first, so find stops returning this object even when closing the
     * channel fails; the channel is nulled after an IOException as well.
     */
    public void close() {
        removeDeadConnection(this);
        unregister(this);
        // A connection built with direct false keeps its channel reference and leaves the channel
        // open.
        if (direct) {
            if (channel != null) {
                try {
                    channel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                channel = null;
            }
        }
    }

    public Connection(String key,
                       RemoteChannel channel,
                       IpPacket packet,
                       boolean direct) {
        this.connectionKey = key;
        this.channel = channel;
        this.packet = packet;
        this.direct = direct;
        if (channel != null) {
            channel.attach(this);
            // The cast keeps the low 16 bits of the counter, so a count of 70000 gives a socketId
            // of 4464.
            socketId = (short) channel.sessionCounter.get();
        }
    }

    /**
     * allStates returns a new array in declaration order on each call.
     */
    public enum State {
        SYN_SENT,
        SYN_RECEIVED,
        ESTABLISHED,
        FIN_WAIT_1,
        FIN_WAIT_2,
        CLOSE_WAIT,
        LAST_ACK,
        CLOSE;

        public static State[] allStates() {
            return new State[]{
                    SYN_SENT,
                    SYN_RECEIVED,
                    ESTABLISHED,
                    FIN_WAIT_1,
                    FIN_WAIT_2,
                    CLOSE_WAIT,
                    LAST_ACK,
                    CLOSE
            };
        }
    }

    public long sequenceNumber;
    public long ackNumber;
    /**
     * This constructor does not set direct, so it keeps its initializer value of true, and packet
     * is assigned only after attach has run.
     */
    public Connection(String key,
                       long sequenceNumber,
                       long ackNumber,
                       long sendWindow,
                       long recvWindow,
                       RemoteChannel channel,
                       IpPacket packet) {

        this.connectionKey = key;
        this.sequenceNumber = sequenceNumber;
        this.ackNumber = ackNumber;
        this.sendWindow = sendWindow;
        this.recvWindow = recvWindow;
        this.channel = channel;
        if (channel != null) {
            channel.attach(this);
            socketId = (short) channel.sessionCounter.get();
        }
         this.packet = packet;

    }

}
