/*
 * Runs one NIO selector loop that moves traffic between local app connections and remote servers.
 * run() blocks in select, applies queued register tasks, then hands each ready key to
 * onConnectable, onReadable or flushWrite. A RemoteChannel is either multiplexed, carrying many
 * Connections as length-prefixed encrypted frames tagged by socket ID, or dedicated to its first
 * Connection with raw payload. Packets for the app are built through VpnTcpWorker into eventQueue,
 * while data for servers waits in each channel's write queue until OP_WRITE fires. The static
 * teardown helpers share AppHelper.failureCount, which successful multiplexed connects and reads
 * reset to zero.
 */
package unnamed;

import android.util.Log;

import com.drarobex.main.LchaService;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.BlockingQueue;

/**
 * Selector loop for the remote connections: finishes connects, reads and decodes data
 * from the servers and flushes queued writes.
 */
public class SelectorLoop implements Runnable {

    public static final String TAG = "";

    /**
     * Checked once per loop round, so clearing it stops run() only after the current blocking
     * select returns.
     */
    public volatile boolean running = true;
    /**
     * Destination for packets that VpnTcpWorker builds for the app side; it is passed through to
     * every static helper.
     */
    public final BlockingQueue eventQueue;

    /**
     * Holds RegisterTask objects; run() drains it after each select and merges their ops per
     * channel before registering.
     */
    public final Queue registerQueue;
    /**
     * Owns the current Selector: getSelector reads it through the service and rebuildSelector
     * replaces it there.
     */
    public LchaService service;
    /**
     * Counts consecutive selects that returned zero ready keys; run() resets it on any ready key
     * and after a rebuild.
     */
    public int idleCount = 0;
    public int maxIdleCount = 50;

    public SelectorLoop(BlockingQueue eventQueue, Queue registerQueue, LchaService service) {
        this.eventQueue = eventQueue;
        this.registerQueue = registerQueue;
        this.service = service;
    }

    /**
     * Counted variant, used for connect, read, write and register failures and for server end of
     * stream, so on a multiplexed channel each call adds one to the shared failure count.
     */
    static public void closeConnection(RemoteChannel channel, BlockingQueue eventQueue) {
        cleanConnection(true, channel, eventQueue);
    }

    /**
     * When close is true the failure is counted: with failureCount at 2, this call makes it 3 and
     * schedules a block check for the host. Callers pass false for oversized, negative or
     * undecryptable frames, which tears the channel down the same way without counting.
     * channel.cleanup runs in every case, after the reset packets are queued.
     */
    static public void cleanConnection(boolean close, RemoteChannel channel, BlockingQueue eventQueue) {
        if (channel.multiplexed) {
            Logger.log(TAG, "cleanConnection: channel.isServerClosed = true");
            if (close && AppHelper.failureCount.incrementAndGet() >= 3) {
                NodeManager.getInstance().scheduleBlockCheck(channel.host);
            }
            // A true value makes sendFinPacket skip this channel from now on.
            channel.closing = close;
            // Every TCP connection carried by the channel gets sendRstAndClose; UDP connections
            // get no packet here.
            if (channel.connections != null && channel.connections.size() != 0) {
                for (int i = 0; i < channel.connections.size(); i++) {
                    Connection dConnection = channel.connections.get(i);
                    if (dConnection.tcp)
                        VpnTcpWorker.sendRstAndClose(eventQueue, dConnection, BufferPool.obtain());
                }
            }
        } else {
            // A dedicated channel carries only its first connection, so only that one is reset.
            if (channel.connections != null && channel.connections.size() > 0) {
                Connection dConnection = channel.connections.get(0);
                if (dConnection.tcp)
                    VpnTcpWorker.sendRstAndClose(eventQueue, dConnection, BufferPool.obtain());
            }
        }
        channel.cleanup();
    }

    /**
     * Queues an end frame for socketId with flag as the end state, and moves the local connection
     * to the matching state: 3 to LAST_ACK, 1 to FIN_WAIT_2, 2 to CLOSE. Any other flag leaves the
     * state alone.
     */
    static public void sendFinPacket(RemoteChannel channel, SelectionKey key, short socketId, byte flag) {
        // Nothing is queued once the channel is closing, not yet ready, closed, or its output is
        // shut down; the connection state is then not changed either.
        if (channel.closing
                || !channel.ready
                || !channel.isOpen()
                || channel.getSocket().isOutputShutdown())
            return;
        if (DebugFlags.debugTcp || DebugFlags.debugUdp)
            Logger.log(TAG, channel.host + "" + socketId + "，flag is " + flag);
        EndPacket packet = new EndPacket();
        packet.socketId = socketId;
        packet.flags = flag;
        packet.key = channel.getKey();
        ByteBuffer buffer = null;
        try {
            // If the frame cannot be built, both the write and the state change are skipped.
            buffer = packet.build();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // Passes NO_OFFSET, the value flushWrite compares a request's sequence against before
        // updating sendWindow.
        channel.write(buffer, RemoteChannel.NO_OFFSET, null);
        // OP_WRITE is added both on the key passed in and on the channel's stored key, so the
        // queued frame is flushed on the next writable event.
        key.interestOps(key.interestOps() | SelectionKey.OP_WRITE);
        Connection connection = channel.getConnection(socketId);
        if (connection != null) {
            if (flag == 3) {
                connection.state = Connection.State.LAST_ACK;
            } else if (flag == 1) {
                connection.state = Connection.State.FIN_WAIT_2;
            } else if (flag == 2) {
                connection.state = Connection.State.CLOSE;
            }
        }
        if (channel.selectionKey != null && channel.selectionKey.isValid())
            channel.selectionKey.interestOps(channel.selectionKey.interestOps() | SelectionKey.OP_WRITE);

    }


    // Per-thread buffer that receives the decoded frames.
    public static ThreadLocal bufferCache = new ThreadLocal();

    /**
     * Returns this thread's 67584-byte buffer, allocated on first use and cleared on later calls.
     * Each call therefore discards what the previous caller on the same thread decoded; onReadable
     * calls it once per frame and reads the frame out before the next call.
     */
    public final ByteBuffer getReadBuffer() {
        ByteBuffer buffer = (ByteBuffer) bufferCache.get();
        if (buffer == null) {
            buffer = ByteBuffer.allocate(67584);
            bufferCache.set(buffer);
        } else {
            buffer.clear();
        }
        return buffer;
    }

    public final Selector getSelector() {
        return service.getSelector();
    }


    /**
     * If finishConnect returns false the connect is still pending and nothing changes until the
     * next connectable event. On success every carried connection moves to SYN_RECEIVED, and each
     * TCP one gets a flag-18 packet toward the app. Any exception closes the whole channel through
     * closeConnection.
     */
    public void onConnectable(SelectionKey key, Iterator keyIterator) {
        RemoteChannel channel = (RemoteChannel) key.attachment();
        Logger.log("event", channel.host + "");
        try {
            if (channel.finishConnect()) {
                // A successful multiplexed connect resets the shared failure counter that
                // cleanConnection checks.
                if (channel.multiplexed) {
                    AppHelper.failureCount.set(0);
                }
                for (Connection dConnection : channel.connections) {
                    dConnection.previousState = Connection.State.SYN_RECEIVED;
                    if (DebugFlags.debugTcp && dConnection.tcp) {
                        Logger.log(TAG, dConnection.connectionKey + "/ socketID is " + dConnection.socketId + "");
                    }
                    if (DebugFlags.debugUdp && !dConnection.tcp) {
                        Logger.log(TAG, dConnection.connectionKey + "/ socketID is " + dConnection.socketId + "..与目标主机已建立连接,UDP");
                    }
                    if (dConnection.tcp)
                        VpnTcpWorker.sendPacket(eventQueue, dConnection, (byte) 18, BufferPool.obtain(), 0);
                }
                channel.setLastActive(Clock.now());
                // Connect interest is replaced by read and write, so queued requests start
                // flushing and replies can be read.
                channel.selectionKey.interestOps(SelectionKey.OP_WRITE | SelectionKey.OP_READ);
            }
        } catch (Exception e) {
            e.printStackTrace();
            closeConnection(channel, eventQueue);
        }

    }

    //接收到目标服务器数据
    public void onReadable(SelectionKey key) {
        RemoteChannel channel = (RemoteChannel) key.attachment();
        // A channel already closed is ignored even if its key was still selected this round.
        if (channel.closed) {
            return;
        }
        // Dedicated channels read into a pooled buffer positioned past room for the IP and
        // transport headers (20+20=40 bytes for IPv4 TCP, 40+8=48 for IPv6 UDP), so the payload is
        // sent to the app without copying. Multiplexed channels read into the channel's own buffer
        // instead.
        ByteBuffer keyBuffer = null;
        if (!channel.multiplexed) {
            keyBuffer = BufferPool.obtain();
            keyBuffer.position((channel.connections.get(0).packet.ipv6 ? 40 : 20) + (channel.connections.get(0).tcp ? 20 : 8));
        } else {
            keyBuffer = channel.getReadBuffer();
        }
        SocketChannel inner = channel.socketChannel;
        int read = 0;
        try {
            read = inner.read(keyBuffer);
            channel.setLastActive(Clock.now());
            if (DebugFlags.debugTcp)
                Logger.log(TAG, "读取到目标主机发来消息大小为" + read);
            // Only a multiplexed read of at least one byte counts as success for the shared
            // failure counter.
            if (read > 0 && channel.multiplexed) {
                AppHelper.failureCount.set(0);
            }
        } catch (Throwable tr) {
            // On a read error the key is cancelled first so the selector drops the channel. A
            // multiplexed channel is closed with all its connections; a dedicated one resets its
            // single connection using the buffer already obtained.
            key.cancel();
            tr.printStackTrace();
            if (channel.multiplexed) {
                closeConnection(channel, eventQueue);
            } else {
                VpnTcpWorker.sendRstAndClose(eventQueue, channel.connections.get(0), keyBuffer);
            }
            return;
        }
        if (read == -1) {
            //解除Connect的select监听
            key.cancel();
            if (!channel.multiplexed) {
                Connection connection = channel.connections.get(0);
                connection.closed = false;
                // If the server closes while the connection is established, it moves to FIN_WAIT_1
                // and sends flag 1. If the app had already closed (CLOSE_WAIT), it moves to
                // LAST_ACK and sends flag 17. In any other state the pooled buffer is returned and
                // nothing is sent.
                if (connection.previousState == Connection.State.ESTABLISHED) {
                    if (DebugFlags.debugTcp)
                        Logger.log(TAG, connection.connectionKey + "/ socketID is " + connection.socketId + ".目标主机主动关闭了连接");
                    connection.previousState = Connection.State.FIN_WAIT_1;
                } else if (connection.previousState == Connection.State.CLOSE_WAIT) {
                    if (DebugFlags.debugTcp)
                        Logger.log(TAG, connection.connectionKey + "/ socketID is " + connection.socketId + ".客户端主动关闭连接，服务端也准备好了进行关闭");
                    connection.previousState = Connection.State.LAST_ACK;
                } else {
                    BufferPool.release(keyBuffer);
                    return;
                }
                VpnTcpWorker.sendPacket(eventQueue, connection, (byte) (connection.previousState == Connection.State.LAST_ACK ? 17 : 1), keyBuffer, 0);

            } else {
                if (DebugFlags.debugTcp)
                    Logger.log(TAG, "processInput: channel.isServerClosed = true");
                channel.closing = true;
                closeConnection(channel, eventQueue);

            }

        } else {


            if (channel.multiplexed) {
                // Frames: int length, then an encoded body holding socket id, flag and payload.
                keyBuffer.flip();
                // Each pass needs at least the 4-byte length, and mark() lets an incomplete frame
                // rewind to its length field.
                while (keyBuffer.remaining() >= 4) {
                    keyBuffer.mark();
                    int len = keyBuffer.getInt();
                    int remaining = keyBuffer.remaining();
                    // A length over 70000 counts as a broken stream: the buffer is emptied and the
                    // channel torn down without counting a failure.
                    if (len > 70000) {
                        keyBuffer.clear();
                        cleanConnection(false, channel, eventQueue);
                        return;
                    }
                    // Partial frame: rewind to its length field and stop, and the compact below
                    // keeps those bytes. For example, with 10 bytes left after a length of 100,
                    // all 14 bytes stay for the next read.
                    if (remaining < len) {
                        keyBuffer.reset();
                        break;
                    } else if (len < 0) {
                        Logger.log(TAG, "");
                        keyBuffer.reset();
                        cleanConnection(false, channel, eventQueue);
                        return;
                    } else {
                        // The limit is narrowed so decrypt sees only this frame's len bytes, then
                        // restored so the loop can move on to the next frame.
                        int oldLimit = keyBuffer.limit();
                        keyBuffer.limit(keyBuffer.position() + len);
                        ByteBuffer keyBuffer2 = getReadBuffer();
                        try {
                            Codec.getInstance().decrypt(keyBuffer, keyBuffer2, channel.getKey());
                        } catch (Exception e) {
                            Logger.error(e);
                            keyBuffer.clear();
                            cleanConnection(false, channel, eventQueue);
                            break;
                        }
                        keyBuffer.limit(oldLimit);
                        // Decoded body layout: a 2-byte socket ID, a 1-byte type, then either the
                        // payload or the end state.
                        short socketID = keyBuffer2.getShort();
                        byte flagField = keyBuffer2.get();
                        Connection dConnection = channel.getConnection(socketID);
                        // Frames for an unknown socket are skipped. A data frame for one also
                        // makes the server close that socket with end flag 2.
                        if (dConnection == null) {
                            if (flagField == OutgoingPacket.TYPE_DATA) {
                                sendFinPacket(channel, key, socketID, (byte) 2);
                            }
                            continue;
                        }
                        if (flagField == OutgoingPacket.TYPE_DATA) {
                            // Room left before the payload for the headers, sized the same way as
                            // on the dedicated path.
                            int headerLength = (dConnection.packet.ipv6 ? 40 : 20) + (dConnection.tcp ? 20 : 8);
                            int keepRemaining = keyBuffer2.remaining();
                            int limit = keyBuffer2.limit();
                            if ((DebugFlags.debugTcp && dConnection.tcp) || (DebugFlags.debugUdp && !dConnection.tcp)) {
                                Logger.log(TAG, dConnection.connectionKey + "/ socketID is " + socketID + ".收到keep消息,长度为：" + keepRemaining + ", udp:" + !dConnection.tcp);
                            }
                            // TCP payloads are forwarded in chunks of at most 1400 bytes; a UDP
                            // datagram goes to the app whole.
                            if (keepRemaining > 1400 && dConnection.tcp) {
                                // i is the end offset of the current chunk, and the last chunk
                                // takes keepRemaining % 1400. For example, 3000 bytes give i =
                                // 1400, 2800, 4200 and chunks of 1400, 1400 and 200. With 2800
                                // bytes the loop stops after two full chunks, because i = 4200 is
                                // not below 4200.
                                int i = 1400;
                                while (i < keepRemaining + 1400) {
                                    int currLength = 1400;
                                    if (i > keepRemaining) {
                                        currLength = keepRemaining % 1400;
                                    }
                                    ByteBuffer buffer = BufferPool.obtain();
                                    buffer.position(headerLength);
                                    // The limit is clamped so put copies only currLength bytes,
                                    // then position and limit are moved on to the next chunk.
                                    keyBuffer2.limit(keyBuffer2.position() + currLength);
                                    buffer.put(keyBuffer2);
                                    keyBuffer2.position(keyBuffer2.limit());
                                    keyBuffer2.limit(limit);

                                    if (dConnection.tcp)
                                        VpnTcpWorker.sendPacket(eventQueue, dConnection, (byte) 24, buffer, currLength);
                                    else
                                        VpnTcpWorker.sendUdpPacket(eventQueue, dConnection, buffer, currLength);

                                    i += 1400;
                                }
                            } else {
                                // Payloads over 1400 bytes reach this branch only for UDP, and
                                // they get a heap buffer sized exactly header plus payload instead
                                // of a pooled one.
                                ByteBuffer buffer = keepRemaining > 1400 ? ByteBuffer.allocate(headerLength + keepRemaining) : BufferPool.obtain();
                                buffer.position(headerLength);
                                buffer.put(keyBuffer2);
                                if (dConnection.tcp)
                                    VpnTcpWorker.sendPacket(eventQueue, dConnection, (byte) 24, buffer, keepRemaining);
                                else
                                    VpnTcpWorker.sendUdpPacket(eventQueue, dConnection, buffer, keepRemaining);

                            }
                            // A UDP connection to port 53 (DNS) is removed as soon as its reply
                            // has been forwarded.
                            if (!dConnection.tcp && dConnection.destinationPort == 53) {
                                Connection.removeDeadConnection(dConnection);
                                dConnection.channel.removeConnection(dConnection);
                            }

                        } else if (flagField == OutgoingPacket.TYPE_END) {
                            // End frames carry one more byte, the server's end state. Only the
                            // state combinations below act; any other combination is ignored.
                            byte endState = keyBuffer2.get();
                            if ((DebugFlags.debugTcp && dConnection.tcp) || (DebugFlags.debugUdp && !dConnection.tcp))
                                Logger.log(TAG, dConnection.connectionKey + "/ socketID is " + socketID + "" + !dConnection.tcp + "/tcb.status is:" + dConnection.previousState + ", flag is " + endState);
                            dConnection.closed = false;
                            // State 1 with no state yet or FIN_WAIT_2: a TCP connection moves to
                            // CLOSE_WAIT and, if still established toward the app, to FIN_WAIT_1
                            // with a flag-1 packet. A UDP connection instead answers the server
                            // with end flag 3 and is removed.
                            if (endState == 1 && (dConnection.state == null || dConnection.state == Connection.State.FIN_WAIT_2)) {
                                if (dConnection.tcp) {
                                    dConnection.state = Connection.State.CLOSE_WAIT;
                                    if (dConnection.previousState == Connection.State.ESTABLISHED) {
                                        if (DebugFlags.debugTcp)
                                            Logger.log(TAG, dConnection.connectionKey + "/ socketID is " + dConnection.socketId + ".目标主机主动关闭了连接:TCP");
                                        dConnection.previousState = Connection.State.FIN_WAIT_1;
                                        VpnTcpWorker.sendPacket(eventQueue, dConnection, (byte) 1, BufferPool.obtain(), 0);
                                    }
                                } else {
                                    if (DebugFlags.debugUdp)
                                        Logger.log(TAG, dConnection.connectionKey + "/ socketID is " + dConnection.socketId + ".目标主机主动关闭了连接:UDP");
                                    sendFinPacket(channel, key, socketID, (byte) 3);
                                    dConnection.receivedFin = true;
                                    TcpConnectionManager.getInstance().remove(dConnection);
                                }

                            } else
                                if (endState == 3 && (dConnection.state == Connection.State.FIN_WAIT_2 || dConnection.state == Connection.State.CLOSE_WAIT)) {
                                    // State 3 after FIN_WAIT_2 or CLOSE_WAIT finishes the close. A
                                    // TCP connection also records LAST_ACK as previousState and
                                    // sends flag 17; a UDP connection is removed at once.
                                    dConnection.state = Connection.State.LAST_ACK;
                                    dConnection.receivedFin = true;
                                    if (dConnection.tcp) {
                                        if (DebugFlags.debugTcp)
                                            Logger.log(TAG, dConnection.connectionKey + "/ socketID is " + dConnection.socketId + ".客户端主动关闭连接，服务端也准备好了进行关闭");
                                        dConnection.previousState = dConnection.state;
                                        VpnTcpWorker.sendPacket(eventQueue, dConnection, (byte) 17, BufferPool.obtain(), 0);
                                    } else {
                                        dConnection.receivedFin = true;
                                        TcpConnectionManager.getInstance().remove(dConnection);
                                    }


                                } else if (endState == 2) {
                                    // State 2 closes the connection from any state: TCP
                                    // connections get a flag-4 packet, and both kinds are removed
                                    // from TcpConnectionManager.
                                    dConnection.state = Connection.State.CLOSE;
                                    dConnection.receivedFin = true;
                                    if (dConnection.tcp)
                                        VpnTcpWorker.sendPacket(eventQueue, dConnection, (byte) 4, BufferPool.obtain(), 0);
                                    dConnection.receivedFin = true;
                                    TcpConnectionManager.getInstance().remove(dConnection);
                                }
                        }
                    }
                }
                // When every byte was consumed the channel's buffer is reset. Otherwise compact
                // moves the leftover partial frame to the front, so the next read appends to it.
                if (channel.multiplexed && keyBuffer.remaining() == 0) {
                    channel.resetReadBuffer();
                    return;
                }
                keyBuffer.compact();

            } else {
                // Dedicated channel: the bytes already sit after the header space, so a TCP
                // connection gets them as one flag-24 packet of read bytes. For a UDP connection
                // nothing is forwarded here.
                Connection connection = channel.connections.get(0);
                if (connection.tcp)
                    VpnTcpWorker.sendPacket(eventQueue, connection, (byte) 24, keyBuffer, read);
            }


        }
    }

    /**
     * Moves every live channel to a fresh selector and hands that selector to the service. run()
     * calls it after more than maxIdleCount consecutive empty selects.
     */
    public final void rebuildSelector() {
        Logger.log(TAG, "rebuildSelector");
        Selector oldSelector = getSelector();
        if (oldSelector == null) {
            return;
        }
        Selector newSelector;
        try {
            newSelector = Selector.open();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // register all channels to the new selector
        Set<SelectionKey> keys = oldSelector.keys();
        for (SelectionKey key : keys) {
            RemoteChannel channel = (RemoteChannel) key.attachment();
            try {
                if (key.isValid()) {
                    // Channels already registered with the new selector are skipped. The old key
                    // is cancelled before re-registering, and a channel is carried over only if it
                    // had interest ops and is still open and connected or connecting; other
                    // channels are left unregistered.
                    if (key.channel().keyFor(newSelector) == null) {
                        int interestOps = key.interestOps();
                        key.cancel();
                        if (interestOps != 0
                                && !channel.closed
                                && channel.isOpen()
                                && (channel.getSocket().isConnected() || channel.socketChannel.isConnectionPending())
                                && !channel.getSocket().isClosed()
                                && channel.socketChannel.isOpen()) {
                            // The new key replaces channel.selectionKey, which run() and
                            // sendFinPacket use when changing interest ops.
                            channel.selectionKey = channel.register(newSelector, interestOps, channel);
                        }
                    }
                }
            } catch (Exception e) {
                // A failure on one key is logged, and the loop goes on with the remaining keys.
                e.printStackTrace();
            }
        }

        try {
            // Closed only after all keys are moved, because the loop above reads the old
            // selector's key set.
            oldSelector.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            newSelector.selectNow();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // From here getSelector() returns the new selector for run() and for all later
        // registrations.
        service.setSelector(newSelector);
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
        }
    }

    /**
     * 往目标主机写入消息，
     * */

    public boolean flushWrite(boolean b, SelectionKey key, Iterator keyIterator) {
        // Drains the channel's write queue in order. It returns true when the queue is empty or
        // the channel was shut down or closed, which lets run() drop OP_WRITE. It returns false
        // when the socket takes no more bytes, leaving the partly written request at the head so
        // OP_WRITE stays set and the next writable event resumes it. The boolean and iterator
        // arguments are not used.
        RemoteChannel channel = (RemoteChannel) key.attachment();
        Queue<WriteRequest> writeQueue = channel.getWriteQueue();
        if (writeQueue.isEmpty()) {
            return true;
        }
        // Output already shut down, so nothing can be sent: a multiplexed channel is closed with
        // all its connections, and a dedicated one sends flag 17 for TCP or closes a UDP
        // connection.
        if (channel.getSocket().isOutputShutdown()) {
            if (DebugFlags.debugTcp) {
                Logger.log(TAG, "tryFlushWrite: isOutputShutdown: channel.isServerClosed = true");
            }
            channel.closing = true;
            if (channel.multiplexed) {
                closeConnection(channel, eventQueue);
            } else {
                Connection dConnection = channel.connections.get(0);
                if (dConnection != null) {
                    if (dConnection.tcp)
                        VpnTcpWorker.sendPacket(eventQueue, dConnection, (byte) 17, BufferPool.obtain(), 0);
                    else
                        dConnection.close();
                }

            }
            return true;
        }
        WriteRequest wrote;
        while (true) {
            //查询但不会删除。
            wrote = writeQueue.peek();
            if (wrote != null) {
                ByteBuffer buffer = wrote.buffer;
                int bytes = buffer.remaining();
                try {
                    //向服务端进行刷数据
                    while (buffer.hasRemaining()) {
                        int write = channel.write(buffer);
                        // A write of zero or less means the socket takes no more for now; the
                        // request stays at the head with its position already advanced.
                        if (write <= 0) {
                            // 未返回成功写字节表示忙，则不往下继续写入。
                            if (DebugFlags.debugTcp)
                                Log.i(TAG, "");
                            int remaining = buffer.remaining();
                            if (DebugFlags.debugTcp)
                                Logger.log(TAG, "" + (bytes - remaining));
                            return false;
                        }
                    }
                    //将当前请求删除
                    writeQueue.poll();
                    BufferPool.release(wrote.buffer);
                    channel.setLastActive(Clock.now());
                    if (DebugFlags.debugTcp)
                        Logger.error(wrote.connection != null ? wrote.connection.connectionKey : ".一个消息写完了，移出队列，大小" + bytes);
                    // A request carrying a sequence advances the connection's sendWindow to it and
                    // sends a flag-16 packet to the app once its bytes have reached the socket.
                    if (wrote.sequence != RemoteChannel.NO_OFFSET) {
                        wrote.connection.sendWindow = wrote.sequence;
                        VpnTcpWorker.sendPacket(eventQueue, wrote.connection, (byte) 16, BufferPool.obtain(), 0);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // An I/O error closes the channel and returns true, so run() clears OP_WRITE
                    // if the key is still valid.
                    closeConnection(channel, eventQueue);
                    return true;
                }

            } else {
                if (DebugFlags.debugTcp || DebugFlags.debugUdp)
                    Logger.log(TAG, "成功写入了消息");
                return true;
            }
        }

    }

    /**
     * Each round blocks in select, applies queued register tasks, counts empty rounds, then
     * handles ready keys. Any Throwable is printed and the loop goes on, so only clearing running
     * ends it.
     */
    @Override
    public void run() {

        Log.d(TAG, "Started");


        while (running) {
            try {
                // Block until something becomes ready.
                int readyChannels = getSelector().select();
                // Ops requested for the same channel in one round are OR-ed together, for example
                // OP_READ (1) and OP_WRITE (4) give 5, so each channel is registered or updated
                // only once.
                Map<Object, Integer> allTaskData = new HashMap<Object, Integer>();

                while (true) {
                    RegisterTask task = (RegisterTask) registerQueue.poll();
                    if (task == null) break;

                    Integer data = allTaskData.get(task.connection.channel);
                    if (data == null) data = 0;

                    Integer newData = data | task.ops;
                    allTaskData.put(task.connection.channel, newData);

                    // Each task is also passed to its handler as it leaves the queue, before any
                    // of the registrations below.
                    RegisterTask.RegisterTaskHandler.handle(task);
                }

                if (allTaskData.size() > 0) {
                    Set<RemoteChannel> channels = (Set) allTaskData.keySet();

                    //组织注册读还是写权限
                    for (RemoteChannel channel : channels) {
                        Integer data = allTaskData.get(channel);
                        if (channel != null) {
                            try {
                                if (!channel.closed) {
                                    // A channel with no key is registered with the merged ops. A
                                    // valid key only gains the missing bits and never loses ones
                                    // it already has. A cancelled key is replaced by a new
                                    // registration.
                                    if (channel.selectionKey == null) {
                                        channel.selectionKey = channel.register(getSelector(), data, channel);
                                    } else if (channel.selectionKey.isValid()) {
                                        if ((channel.selectionKey.interestOps() & data) != data) {
                                            channel.selectionKey.interestOps(channel.selectionKey.interestOps() | data);
                                        }
                                    } else {
                                        channel.selectionKey.cancel();
                                        channel.selectionKey = channel.register(getSelector(), data, channel);
                                    }
                                }
                            } catch (IOException e) {
                                // A failed registration closes the channel with all its
                                // connections.
                                Logger.error("key is " + data);
                                closeConnection(channel, eventQueue);
                                Log.d(TAG, "register fail", e);
                            }
                        }

                    }

                }

                // Register tasks are applied before this check, so a select woken only to pick
                // them up still counts as empty. With maxIdleCount at 50, the 51st consecutive
                // empty select rebuilds the selector.
                if (readyChannels == 0) {
                    ++idleCount;
                    getSelector().selectedKeys().clear();
                    // Rebuild the selector after too many empty selects in a row.
                    if (idleCount > maxIdleCount) {
                        rebuildSelector();
                        idleCount = 0;
                    }
                    continue;
                }
                idleCount = 0;

                // Iterate over the set of keys for which events are available
                Set<SelectionKey> selectedKeys = getSelector().selectedKeys();
                Iterator keyIterator = selectedKeys.iterator();

                //遍历每个有事件发生的key
                while (keyIterator.hasNext() && !Thread.interrupted()) {
                    SelectionKey key = (SelectionKey) keyIterator.next();
                    // The key is removed from the selected set before handling, so it is seen
                    // again only if it becomes ready again.
                    keyIterator.remove();
                    if (key.isValid()) {
                        //接收到目标主机连接成功事件，
                        if (key.isConnectable()) {
                            // Only one event is handled per key per round, in the order connect,
                            // read, write. A key ready for both read and write is read now and
                            // written on a later round.
                            onConnectable(key, keyIterator);
                            //接收到目标主机数据
                        } else if (key.isReadable()) {
                            onReadable(key);
                            //向目标主机写入数据,先进行写入，然后判断是否有remain数据，
                        } else if (key.isWritable()) {
                            if (DebugFlags.debugTcp)
                                Logger.error(((RemoteChannel) key.attachment()).host + "");
                            // OP_WRITE is dropped only when flushWrite finished; otherwise it
                            // stays set so the selector reports the key writable again.
                            if (flushWrite(false, key, keyIterator)) {
                                if (key.isValid() && key.channel().isOpen()) {
                                    key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE);
                                }
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }


}
