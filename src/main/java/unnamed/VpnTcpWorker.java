/*
 * Worker that takes IP packets from inputQueue on its own thread and acts as the far end of each
 * client flow. It answers TCP handshakes, acknowledgements and closes by writing headers into
 * pooled buffers that go onto outputQueue, and it forwards payloads to a RemoteChannel. Flows are
 * found by a string key built from source address, ports, protocol and the direct flag. Tunneled
 * flows share one channel per server address and wrap data in handshake, open or payload frames
 * that carry a per-channel key, while direct flows write raw bytes. Selector interest is requested
 * by queuing RegisterTask objects on pendingTasks and waking the service's selector.
 */
package unnamed;

import android.util.Log;

import com.drarobex.main.LchaService;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.BlockingQueue;

public class VpnTcpWorker implements Runnable {

    public static final String TAG = "";
    public Random random = new Random();
    /**
     * Cleared from outside to stop the loop; run still drains packets already queued before it
     * returns.
     */
    public volatile boolean running = true;
    public BlockingQueue<IpPacket> inputQueue;
    public BlockingQueue<ByteBuffer> outputQueue;
    /**
     * Shared with whoever owns the selector; enqueueTask is the only writer shown here.
     */
    public Queue<RegisterTask> pendingTasks;
    public LchaService vpnService;

    public VpnTcpWorker(BlockingQueue<IpPacket> inputQueue, Queue<RegisterTask> pendingTasks, BlockingQueue<ByteBuffer> outputQueue, LchaService vpnService) {
        this.inputQueue = inputQueue;
        this.pendingTasks = pendingTasks;
        this.outputQueue = outputQueue;
        this.vpnService = vpnService;
    }


    /**
     * Sends a close frame with the given flag, but only when connection.state is CLOSE_WAIT or
     * null, or when flag is 2. It also does nothing for direct flows, before the handshake and
     * open frame were sent, or when the channel is shut down, not ready or its socket output is
     * closed. After writing, it re-requests selector interest and moves state: flag 3 to LAST_ACK,
     * 1 to FIN_WAIT_2 and 2 to CLOSE.
     */
    public static void sendFin(final Connection connection, final VpnTcpWorker worker, byte flag) {
        if (connection.state != Connection.State.CLOSE_WAIT
                && connection.state != null && flag != 2) {
            return;
        }
        RemoteChannel channel = connection.channel;
        if (channel.shutdown || connection.direct || !channel.handshakeSent
                || !connection.openSent || !channel.isReady() || connection.channel.getSocket().isOutputShutdown()) {
            return;
        }
        if ((DebugFlags.tcpLog && connection.tcp) || (DebugFlags.udpLog && !connection.tcp)) {
            Logger.debug(TAG, connection.connectionKey + "" + connection.socketId + "，flag is " + flag);
        }
        EndPacket builder = new EndPacket();
        builder.socketId = connection.socketId;
        builder.flags = flag;
        builder.key = connection.channel.getKey();
        ByteBuffer buffer = null;
        try {
            // If the frame cannot be built, nothing is written and state stays unchanged.
            buffer = builder.build();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        connection.channel.write(buffer, RemoteChannel.NO_OFFSET, null);
        // A shut-down channel asks only for write readiness; otherwise read and write are both
        // requested.
        if (connection.channel.shutdown) {
            worker.enqueueTask(connection, SelectionKey.OP_WRITE);
        } else {
            worker.enqueueTask(connection, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
        }
        if (flag == 3) {
            connection.state = Connection.State.LAST_ACK;
        } else if (flag == 1) {
            connection.state = Connection.State.FIN_WAIT_2;
        } else if (flag == 2) {
            connection.state = Connection.State.CLOSE;
        }
    }

    /**
     * Reset (flag 4) with no payload, then unregister; unlike sendRstAndRemove, this neither
     * closes a direct flow nor removes it from TcpConnectionManager.
     */
    public static void sendRstAndClose(BlockingQueue<ByteBuffer> sendQueue, Connection connection, ByteBuffer byteBuffer) {
        sendPacket(sendQueue, connection, (byte) 4, byteBuffer, 0);
        Connection.unregister(connection);
    }

    /**
     * Same reset, then a direct flow is closed itself while a tunneled one is removed through
     * TcpConnectionManager.
     */
    public static void sendRstAndRemove(BlockingQueue<ByteBuffer> sendQueue, Connection connection, ByteBuffer byteBuffer) {
        sendPacket(sendQueue, connection, (byte) 4, byteBuffer, 0);
        if (connection.direct) {
            connection.close();
        } else {
            TcpConnectionManager.getInstance().remove(connection);
        }
    }

    /**
     * Passing 0 as ack makes sendTcpPacket fall back to connection.sendWindow for the
     * acknowledgement number.
     */
    public static void sendPacket(BlockingQueue<ByteBuffer> sendQueue, Connection connection, byte flags, ByteBuffer buffer, int len) {
        sendTcpPacket(sendQueue, connection, 0L, flags, buffer, len);
    }

    public static void sendTcpPacket(BlockingQueue<ByteBuffer> sendQueue, Connection connection, long ack, byte flags, ByteBuffer buffer, int len) {
        // The header carries the sequence number from before the increments below, and an ack of 0
        // is replaced by sendWindow.
        connection.packet.writeTcpHeader(buffer, flags, connection.sequenceNumber, ack == 0L ? connection.sendWindow : ack, len);
        // Position marks the packet end: a 40-byte IPv4 plus TCP header, or 60 bytes for IPv6,
        // plus len. For example, 100 payload bytes over IPv4 end at 140.
        buffer.position((connection.packet.ipv6 ? 40 + 20 : 40) + len);
        // A failed offer is only logged; the sequence number below still advances.
        if (!sendQueue.offer(buffer)) {
            Logger.debug("", "sendTcpPack 失败");
        }

        // SYN (2) and FIN (1) each consume one sequence number and ACK (16) adds len. A SYN-ACK
        // (18) with len 0 therefore advances by exactly 1.
        if ((flags & 2) != 0) {
            connection.sequenceNumber += 1;
        }

        if ((flags & 1) != 0) {
            connection.sequenceNumber += 1;
        }

        if ((flags & 16) != 0) {
            connection.sequenceNumber += len;
        }
    }

    /**
     * UDP reply: an 8-byte header after a 20-byte IPv4 or 40-byte IPv6 header. For example, 50
     * payload bytes over IPv4 end at 78; a failed offer is ignored.
     */
    public static void sendUdpPacket(BlockingQueue<ByteBuffer> sendQueue, Connection connection, ByteBuffer buffer, int len) {
        connection.packet.writeUdpHeader(buffer, len);
        buffer.position((connection.packet.ipv6 ? 40 + 8 : 20 + 8) + len);
        sendQueue.offer(buffer);

    }

    /**
     * The buffer goes back to the pool first, so callers must not touch it afterwards.
     */
    public final void closeConnection(Connection connection, ByteBuffer byteBuffer) {
        BufferPool.release(byteBuffer);
        if (connection.direct) {
            connection.close();
        } else {
            TcpConnectionManager.getInstance().remove(connection);
        }
    }


    /**
     * Sends client bytes upstream. On a tunneled channel, the first frame is a handshake with the
     * user's token and secret, a fresh random channel key, the multiplexing flag and an embedded
     * open frame. Each later flow starts with an open frame carrying its address, protocol and
     * port, and after that only payload frames are sent. m is handed to channel.write unchanged.
     */
    public final void forwardData(Connection connection, long m, ByteBuffer buffer) {
        if (!connection.direct) {
            OutgoingPacket pack;
            if (!connection.channel.handshakeSent) {
                // Set before building, so the next flow on this channel goes to the open-frame
                // branch instead of repeating the handshake.
                connection.channel.handshakeSent = true;
                SynPacket packet = new SynPacket();
                packet.tokenBytes = UserSession.getInstance().getTokenBytes();
                packet.secretBytes = UserSession.getInstance().getSecretBytes();
                // The key is chosen once per channel here; the open frame and every later frame on
                // the channel reuse it.
                connection.channel.setKey(AppUtils.getRandomSeed());
                packet.key = connection.channel.getKey();
                packet.multiplexed = connection.channel.isMultiplexed();
                OpenPacket dataPacket = new OpenPacket();
                dataPacket.socketId = connection.socketId;
                dataPacket.key = connection.channel.getKey();
                // Port 53 traffic is sent to the service's defaultDns unless dnsOverride is set;
                // ipVersion is 1 for IPv4 and 2 otherwise.
                if (connection.destinationPort != 53 || connection.packet.dnsOverride) {
                    dataPacket.addressing.ipVersion = (byte) (connection.remoteAddress instanceof Inet4Address ? 1 : 2);
                    dataPacket.addressing.address = connection.remoteAddress;
                } else {
                    dataPacket.addressing.ipVersion = (byte) (LchaService.defaultDns instanceof Inet4Address ? 1 : 2);
                    dataPacket.addressing.address = LchaService.defaultDns;
                }
                // Protocol byte is 1 for TCP and 2 for anything else.
                dataPacket.addressing.protocol = (byte) (connection.packet.isTcp() ? 1 : 2);
                dataPacket.addressing.port = connection.destinationPort;
                dataPacket.payload = buffer;
                packet.dataPacket = dataPacket;
                // The open frame travels inside the handshake, so the flow counts as opened.
                connection.openSent = true;
                pack = packet;
            } else if (!connection.openSent) {
                OpenPacket dataPacket = new OpenPacket();
                dataPacket.socketId = connection.socketId;
                dataPacket.key = connection.channel.getKey();
                dataPacket.addressing.protocol = (byte) (connection.packet.isTcp() ? 1 : 2);
                if (connection.destinationPort != 53 || connection.packet.dnsOverride) {
                    dataPacket.addressing.ipVersion = (byte) (connection.remoteAddress instanceof Inet4Address ? 1 : 2);
                    dataPacket.addressing.address = connection.remoteAddress;
                } else {
                    dataPacket.addressing.ipVersion = (byte) (LchaService.defaultDns instanceof Inet4Address ? 1 : 2);
                    dataPacket.addressing.address = LchaService.defaultDns;
                }
                dataPacket.addressing.port = connection.destinationPort;
                dataPacket.payload = buffer;
                connection.openSent = true;
                pack = dataPacket;
            } else {
                PayloadPacket packet2 = new PayloadPacket();
                packet2.socketId = connection.socketId;
                packet2.key = connection.channel.getKey();
                packet2.payload = buffer;
                pack = packet2;
            }

            ByteBuffer buffer2 = null;
            try {
                buffer2 = pack.build();
            } catch (Exception e) {
                e.printStackTrace();
                if (connection.tcp) {
                    sendRstAndClose(outputQueue, connection, BufferPool.obtain());
                }
                return;
            }
            connection.channel.write(buffer2, m, connection);
        } else {
            // The bytes are copied into a pooled buffer because run releases payloadBuffer once
            // dispatch returns.
            ByteBuffer copy = BufferPool.obtain();
            copy.put(buffer);
            copy.flip();
            connection.channel.write(copy, m, connection);
        }
    }

    public final Selector getSelector() {
        return vpnService.getSelector();
    }

    /**
     * Handles the first packet of an unknown TCP flow. Only a SYN creates a Connection, which gets
     * a random initial value from 0 to 32767 and either reuses the server's shared channel or
     * opens a new one. Any other packet gets a bare reply: an ACK gets RST with its ack number as
     * sequence, a packet without RST gets RST-ACK acknowledging seq plus one, and a RST is
     * dropped.
     */
    public final void handleSyn(String key, InetSocketAddress serverAddress, IpPacket dataPacket,
                                IpPacket.TcpSegment tcpHeader, ByteBuffer buffer) throws IOException {
        String serverAddressStr = key;
        dataPacket.release();

        if (tcpHeader.isSyn()) {
            //分配一个新的连接
            if (DebugFlags.tcpLog) {
                Logger.debug(TAG, key + ".首次收到请求，与目标主机进行建立额：");
            }
            RemoteChannel channel = null;
            // Direct packets keep key as their label and never look up a shared channel.
            if (!dataPacket.isDirect()) {
                serverAddressStr = NodeManager.getInstance().getServerAddressText();
                channel = TcpConnectionManager.getInstance().findChannel(serverAddressStr);
            }
            Connection connection = new Connection(key, random.nextInt(32 * 1024), tcpHeader.sequenceNumber,
                    tcpHeader.sequenceNumber + 1, tcpHeader.acknowledgementNumber, channel, dataPacket);
            connection.direct = dataPacket.isDirect();
            connection.remoteAddress = dataPacket.destinationAddress;
            connection.destinationPort = tcpHeader.destinationPort;
            connection.label = serverAddressStr;
            connection.sendQueue = outputQueue;

            // Registered before connecting, so later packets of this flow find it even while the
            // connect is pending.
            Connection.registerConnection(key, connection);
            if (channel == null) {//需要创建
                if (DebugFlags.tcpLog) {
                    Logger.debug(TAG, key + "/ socketID is " + connection.socketId + "");
                }
                channel = new RemoteChannel(serverAddressStr, !dataPacket.isDirect());
                connection.channel = channel;
                channel.attach(connection);
                // The socketId comes from the new channel's session counter.
                connection.socketId = (short) channel.sessionCounter.get();
                // The socket is passed to vpnService.protect before any connect is attempted.
                vpnService.protect(channel.socketChannel.socket());
                try {
                    channel.connect(serverAddress);
                    TcpConnectionManager.getInstance().register(connection.label, connection.channel);
                    // If connect completed at once, a SYN-ACK (18) goes out now and reads are
                    // watched; otherwise OP_CONNECT is requested and the reply buffer freed.
                    if (channel.isConnected()) {  //与服务端口的连接已经建立，发送Syn_Ack应答
                        connection.previousState = Connection.State.SYN_RECEIVED;
                        if (DebugFlags.tcpLog) {
                            Logger.debug(TAG, key + "/ socketID is " + connection.socketId + "");
                        }
                        enqueueTask(connection, SelectionKey.OP_READ);
                        sendPacket(outputQueue, connection, (byte) 18, buffer, 0);
                    } else {
                        connection.previousState = Connection.State.SYN_SENT;
                        enqueueTask(connection, SelectionKey.OP_CONNECT);
                        BufferPool.release(buffer);
                    }
                } catch (Throwable e) {
                    if (DebugFlags.tcpLog) {
                        Logger.error(TAG, "/ socketID is " + connection.socketId + "Connection error: " + key, e);
                    }
                    // On any connect failure, the channel is closed through SelectorLoop and the
                    // reply buffer is returned to the pool.
                    SelectorLoop.closeConnection(connection.channel, outputQueue);
                    BufferPool.release(buffer);
                }
            } else {
                if (DebugFlags.tcpLog) {
                    Logger.debug(TAG, key + "/ socketID is " + connection.socketId + "连接复用, sockID是：" + connection.socketId);
                }
                // A reused channel is already connected, so the SYN-ACK is sent immediately
                // without new selector interest.
                connection.previousState = Connection.State.SYN_RECEIVED;
                sendPacket(outputQueue, connection, (byte) 18, buffer, 0);
            }
            return;
        } else {
            if (tcpHeader.isAck()) {
                Logger.debug(TAG, key + "" + tcpHeader.flags + ", tcpHeader.sequenceNumber is "
                        + tcpHeader.sequenceNumber + ", tcpHeader.acknowledgementNumber is " + tcpHeader.acknowledgementNumber);
                // A stray ACK for an unknown flow is answered with RST whose sequence equals its
                // ack number.
                dataPacket.writeTcpHeader(buffer, (byte) 4, tcpHeader.acknowledgementNumber, 0L, 0);
            } else if (!tcpHeader.isRst()) {
                Logger.debug(TAG, key + "" + tcpHeader.flags + ", tcpHeader.sequenceNumber is "
                        + tcpHeader.sequenceNumber + ", tcpHeader.acknowledgementNumber is " + tcpHeader.acknowledgementNumber);
                //没收到握手第一步
                dataPacket.writeTcpHeader(buffer, (byte) 20, 0L, tcpHeader.sequenceNumber + 1, 0);
            } else {
                BufferPool.release(buffer);
                return;
            }
        }

        // Only the two reset replies reach this offer; the SYN branch returned earlier.
        outputQueue.offer(buffer);
    }

    /**
     * The close frame goes to the second argument, supplied by the channel's listener; the first
     * is used only in the log line. Flag 2 passes sendFin's state check in any state and moves the
     * flow to CLOSE.
     */
    public final void onClientClosed(Connection cloneConnection, Connection realConnection) {
        Log.e(TAG, "/ socketID is " + cloneConnection.socketId + "onClientClose");
        sendFin(realConnection, this, (byte) 2);
    }

    /**
     * An ACK advances handshake or close state, then any payload is forwarded. SYN_RECEIVED
     * becomes ESTABLISHED and falls through, so data on that ACK is still sent. An ACK in LAST_ACK
     * ends the flow, and FIN_WAIT_1 becomes FIN_WAIT_2 with nothing forwarded.
     */
    public final void handleAckOrData(Connection connection, IpPacket.TcpSegment tcpHeader,
                                      ByteBuffer payloadBuffer, ByteBuffer buffer) {
        // Payload length is limit minus position; for example, position 40 and limit 140 give 100
        // bytes.
        final int payloadSize = payloadBuffer.limit() - payloadBuffer.position();
        if (connection.previousState == Connection.State.SYN_RECEIVED) { //客户端接收到服务端的SYN ACK后，向服务端回的ACK，以及以后请求都是SYN_RECEIVED
            connection.previousState = Connection.State.ESTABLISHED;
            if (DebugFlags.tcpLog) {
                Logger.debug(TAG, connection.connectionKey + "/ socketID is " + connection.socketId + ".客户端发来ACK，握手完成");
            }
            // This flag later sends a client FIN into the CLOSE_WAIT branch of handleFin instead
            // of the FIN-ACK reply.
            connection.closed = true;//当前连接未关闭

        } else if (connection.previousState == Connection.State.LAST_ACK) {
            if (DebugFlags.tcpLog) {
                Logger.debug(TAG, connection.connectionKey + "/ socketID is " + connection.socketId + ".客户端发来关闭的ACK，挥手完成");
            }
            closeConnection(connection, buffer);  //如果收到的ACK是FIN的ACK的化
            return;
        } else if (connection.previousState == Connection.State.FIN_WAIT_1) {
            connection.previousState = Connection.State.FIN_WAIT_2;
            if (DebugFlags.tcpLog) {
                Logger.debug(TAG, connection.connectionKey + "/ socketID is " + connection.socketId + "");
            }
            BufferPool.release(buffer);
            return;
        }

        // A bare ACK has nothing to forward, so no selector interest is requested for it.
        if (payloadSize == 0) {
            if (DebugFlags.tcpLog) {
                Logger.debug(TAG, connection.connectionKey + "/ socketID is " + connection.socketId + ".客户端发来空ACK，忽略");
            }
            BufferPool.release(buffer);
            return;
        }

        if (DebugFlags.tcpLog) {
            Logger.debug(TAG, connection.connectionKey + "/ socketID is " + connection.socketId + ".客户端发来有效数据，payloadSize is " + payloadSize + "/ tcpHeader.sequenceNumber is " + tcpHeader.sequenceNumber);
        }

        //交给客户端数据去启动连接
        forwardData(connection, tcpHeader.sequenceNumber + payloadSize, payloadBuffer);
        // The listener is attached only while the channel has none, so the first tunneled flow to
        // send data on a channel owns it.
        if (!connection.direct && connection.channel.clientCloseListener == null) {
            connection.channel.setOnClientCloseListener(pack -> onClientClosed(connection, pack));
        }

        if (connection.channel.shutdown) {
            enqueueTask(connection, SelectionKey.OP_WRITE);
        } else {
            enqueueTask(connection, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
        }

        // recvWindow keeps the client's latest acknowledgement number.
        connection.recvWindow = tcpHeader.acknowledgementNumber;

        // Only the reply buffer is freed here; run releases payloadBuffer.
        BufferPool.release(buffer);
    }

    /**
     * A repeated SYN while the upstream connect is still pending only refreshes sendWindow to seq
     * plus one; in any other state the flow is reset and removed.
     */
    public final void handleDuplicateSyn(Connection connection, IpPacket.TcpSegment tcpHeader,
                                         ByteBuffer buffer) {
        if (connection.previousState == Connection.State.SYN_SENT) {
            if (DebugFlags.tcpLog) {
                Logger.debug(TAG, connection.connectionKey + "/ socketID is " +
                        connection.socketId + ".正在连接中，再次收到SYN，忽略");
            }
            connection.sendWindow = tcpHeader.sequenceNumber + 1;
            BufferPool.release(buffer);
            return;
        } else { //中间突然的来个同步包，断开
            if (DebugFlags.tcpLog) {
                Logger.debug(TAG, connection.connectionKey + "/ socketID is " + connection.socketId + ".突然来个SYN请求，断开连接");
            }
            sendRstAndRemove(outputQueue, connection, buffer);
            return;
        }
    }

    public final void handleFin(Connection connection, IpPacket.TcpSegment tcpHeader, ByteBuffer buffer) {
        // Updated first, so every reply below acknowledges the FIN; a FIN at sequence 1000 is
        // answered with ack 1001.
        connection.sendWindow = tcpHeader.sequenceNumber + 1;
        connection.recvWindow = tcpHeader.acknowledgementNumber;
        // In FIN_WAIT_2, or FIN_WAIT_1 with ACK set, the close completes: ACK, mark receivedFin,
        // send close frame 3, then tear down.
        if (connection.previousState == Connection.State.FIN_WAIT_2
                || (connection.previousState == Connection.State.FIN_WAIT_1
                && tcpHeader.isAck())) {

            if (DebugFlags.tcpLog) {
                Logger.debug(TAG, connection.connectionKey + "/ socketID is " + connection.socketId + "");
            }
            sendPacket(outputQueue, connection, (byte) 16, buffer, 0);
            connection.receivedFin = true;
            // sendFin acts on flag 3 only when connection.state is CLOSE_WAIT or null.
            sendFin(connection, this, (byte) 3);
            if (connection.direct) {
                connection.close();
            } else {
                TcpConnectionManager.getInstance().remove(connection);
            }
            return;
        }
        // closed is false when no ACK moved the flow through SYN_RECEIVED. Such a flow replies
        // FIN-ACK (17) and waits in LAST_ACK, and a repeated FIN there is dropped.
        if (!connection.closed) {
            if (connection.previousState != Connection.State.LAST_ACK) {
                if (DebugFlags.tcpLog) {
                    Logger.debug(TAG, connection.connectionKey + "/ socketID is " + connection.socketId + "");
                }
                connection.previousState = Connection.State.LAST_ACK;
                sendPacket(outputQueue, connection, (byte) 17,
                        buffer, 0);
            } else {
                BufferPool.release(buffer);
            }
        } else {
            if (DebugFlags.tcpLog) {
                Logger.debug(TAG, connection.connectionKey + "/ socketID is " + connection.socketId +
                        ".客户端发来FIN，要求关闭连接，但服务端还有数据未发送完成，进入CLOSE_WAIT");
            }
            connection.previousState = Connection.State.CLOSE_WAIT;
            sendPacket(outputQueue, connection, (byte) 16,
                    buffer, 0);
            // sendFin checks connection.state, not the previousState set above, before sending
            // flag 1.
            sendFin(connection, this, (byte) 1);
        }
    }

    /**
     * Tasks come from a pool. wakeup makes a thread blocked in select return so it can see the new
     * task.
     */
    public void enqueueTask(Connection connection, int ops) {
        RegisterTask task = RegisterTask.RegisterTaskHandler.obtain();
        task.connection = connection;
        task.ops = ops;
        pendingTasks.offer(task);
        getSelector().wakeup();
    }

    /**
     * Each packet's payload is detached and a flow key built. Tunneled UDP goes to forwardData
     * over a shared or new channel; everything else is dispatched by flags in the order new flow,
     * SYN, RST, FIN, ACK. Exceptions are printed and the loop continues.
     */
    @Override
    public void run() {
        Log.i(TAG, "Started");
        while (true) {
            // While packets remain, the loop keeps taking them even after running is cleared; take
            // blocks on an empty queue while running is true.
            if (!running && inputQueue.size() <= 0) {
                try {
                    return;
                    //退出
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    IpPacket dataPacket = inputQueue.take();
                    ByteBuffer payloadBuffer = dataPacket.payload;
                    dataPacket.payload = null;
                    IpPacket.TcpSegment tcpHeader = dataPacket.tcp;
                    String key = new StringBuilder(dataPacket.sourceAddress.getHostAddress())
                            .append(":").append(dataPacket.isTcp() ? dataPacket.tcp.destinationPort : dataPacket.udp.destinationPort)
                            .append(":").append(dataPacket.isTcp() ? dataPacket.tcp.sourcePort : dataPacket.udp.sourcePort)
                            .append(dataPacket.isTcp() ? 0 : 1)
                            .append(!dataPacket.isDirect() ? 1 : 0).toString();
                    Connection connection = Connection.find(key);
                    // Tunneled UDP skips the TCP state machine; an unknown flow gets a Connection
                    // on the server's shared channel, which is opened here if absent.
                    if (!dataPacket.isDirect() && dataPacket.isUdp()) {
                        boolean createNewConnection = false;
                        if (connection == null) {
                            if (DebugFlags.udpLog) {
                                Logger.debug(TAG, key + "");
                            }
                            RemoteChannel channel = TcpConnectionManager.getInstance()
                                    .findChannel(NodeManager.getInstance().getServerAddressText());
                            if (channel == null) {
                                channel = new RemoteChannel(NodeManager.getInstance().getServerAddressText(), !dataPacket.isDirect());
                                vpnService.protect(channel.socketChannel.socket());
                                channel.connect(NodeManager.getInstance().getServerAddress());
                                createNewConnection = true;
                                if (DebugFlags.udpLog) {
                                    Logger.debug(TAG, key + "");
                                }
                            }
                            // New UDP flows are stored with registerRecentlyClosed rather than the
                            // registerConnection used for TCP.
                            connection = new Connection(key, channel, dataPacket, dataPacket.isDirect());
                            connection.destinationPort = dataPacket.udp.destinationPort;
                            connection.remoteAddress = dataPacket.destinationAddress; //目标的地址
                            // isDirect is false inside this branch, so the label is always the
                            // server address text.
                            connection.label = dataPacket.isDirect() ? key : NodeManager.getInstance().getServerAddressText();  //这个就是连接服务端地址
                            connection.tcp = dataPacket.isTcp();
                            connection.sendQueue = outputQueue;
                            Connection.registerRecentlyClosed(key, connection);//缓存了
                            dataPacket.release();

                            // On a newly created channel, data is written first, then OP_CONNECT
                            // is requested and the channel registered with TcpConnectionManager. A
                            // flow on an existing channel takes the branch below and asks for read
                            // and write.
                            if (createNewConnection) { //只有第一次转发数据才进来这里
                                forwardData(connection, RemoteChannel.NO_OFFSET, payloadBuffer);
                                if (DebugFlags.udpLog) {
                                    Logger.debug(TAG, key + "");
                                }
                                enqueueTask(connection, SelectionKey.OP_CONNECT);
                                TcpConnectionManager.getInstance().register(connection.label, connection.channel);
                            }
                        }
                        if (!createNewConnection) {
                            forwardData(connection, RemoteChannel.NO_OFFSET, payloadBuffer);
                            if (DebugFlags.udpLog) {
                                Logger.debug(TAG, key + ".UDP复用连接，写完数据了");
                            }
                            enqueueTask(connection, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                        }
                    } else {
                        // A pooled buffer for reply headers is obtained before dispatch and handed
                        // to the handler chosen below.
                        ByteBuffer buffer = BufferPool.obtain();
                        if (connection == null) {//分配一个新的连接
                            InetSocketAddress serverAddress;
                            // Direct flows connect to the packet's own destination; tunneled ones
                            // connect to the configured server.
                            if (dataPacket.isDirect()) {
                                serverAddress = new InetSocketAddress(dataPacket.destinationAddress, tcpHeader.destinationPort);
                            } else {
                                serverAddress = NodeManager.getInstance().getServerAddress();
                            }
                            handleSyn(key, serverAddress, dataPacket, tcpHeader, buffer);
                        } else if (tcpHeader.isSyn()) {
                            //短时间内再次收到相同的SYN请求
                            handleDuplicateSyn(connection, tcpHeader, buffer);
                        } else if (tcpHeader.isRst()) {
                            if (DebugFlags.tcpLog) {
                                Logger.debug(TAG, connection.connectionKey + "/ socketID is " + connection.socketId + ".客户端发来RST，关闭了连接");
                            }
                            closeConnection(connection, buffer);
                        } else if (tcpHeader.isFin()) {
                            //客户端正常走到这里
                            handleFin(connection, tcpHeader, buffer);
                        } else if (tcpHeader.isAck()) {
                            //客户端正常走到这里
                            handleAckOrData(connection, tcpHeader, payloadBuffer, buffer);
                        }
                    }
                    // The detached payload returns to the pool after the handler runs, so anything
                    // kept past dispatch must be copied, as forwardData does for direct flows.
                    BufferPool.release(payloadBuffer);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }

        }
    }
}
