/*
 * Writes hand-built IPv4 TCP and UDP packets into the VPN service's interface and reads back what
 * it writes, checking sequence numbers, addresses, ports and both checksums. Other tests drive
 * NodeManager's node choice, speed-test results and block checks directly, on region and node
 * lists each test builds. setUp starts the servers through TestServers and clears the AppHelper
 * and NodeManager statics, so no test sees an earlier one's node or regions. tearDown stops the
 * service, closes what the test opened and logs out. startService starts a reader thread that
 * splits the interface's byte stream into packets and queues them in replies; next takes from that
 * queue until a packet matches.
 */
package com.drarobex.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import unnamed.AppHelper;
import unnamed.RemoteChannel;
import unnamed.NodeInfo;
import unnamed.NodeManager;
import unnamed.RegionInfo;
import unnamed.RequestCallback;
import unnamed.TcpConnectionManager;
import unnamed.UserSession;
import unnamed.VpnTcpWorker;

/**
 * IP packets written into the interface travel through VpnTcpWorker, SelectorLoop and the
 * framed tunnel to the stand-in node, on to a server on this machine, and come back as IP packets.
 */
@RunWith(RobolectricTestRunner.class)
public class TunnelTest {
    /**
     * TCP flag bits as they sit in the flags byte, at offset 33 of a packet with a 20-byte IP
     * header.
     */
    static final int FIN = 1, SYN = 2, RST = 4, PSH = 8, ACK = 16;
    /**
     * Source address of every packet the test writes, 10.8.0.2.
     */
    static final byte[] CLIENT = {10, 8, 0, 2};

    /**
     * Filled by the reader thread that startService starts and drained by next; a blocking queue
     * lets next wait with a timeout.
     */
    private final BlockingQueue<ByteBuffer> replies = new LinkedBlockingQueue<>();
    /**
     * Sockets and servers the tests open; tearDown closes them so ports and threads do not carry
     * over into the next test.
     */
    private final ArrayList<AutoCloseable> closeables = new ArrayList<>();
    private LchaService service;
    // The stand-in node TestServers started, which the API's node list points at.
    private int nodePort;

    @Before
    public void setUp() throws Exception {
        TestServers.start();
        nodePort = Integer.parseInt(System.getProperty("node.port"));
        // These statics outlive a test; clearing them, and nulling NodeManager.instance so
        // getInstance builds a fresh manager, keeps one test's node, failure count and regions out
        // of the next.
        AppHelper.vpnService = null;
        AppHelper.nodeAddress = null;
        AppHelper.failureCount.set(0);
        NodeManager.instance = null;
        NodeManager.regions = new ConcurrentHashMap<>();
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) {
            service.stopVpn();
        }
        for (AutoCloseable closeable : closeables) {
            closeable.close();
        }
        UserSession.getInstance().logout();
        System.setProperty("domestic.probe.host", "127.0.0.1");
    }

    @Test
    public void nodeListFromApiThenTcpExchangeThroughTunnelAndDisconnect() throws Exception {
        boolean[] done = new boolean[2];
        // Only completion of the registration is awaited; done[0] is then reset so the same array
        // serves the node-list request.
        UserSession.getInstance().register("tun" + System.nanoTime() % 1000000, "pass1234", "", callback(done));
        waitFor(() -> done[0]);
        done[0] = false;
        NodeManager.getInstance().requestNodeList(callback(done));
        // Waits for both the callback and the end of the speed test, then separately for a node
        // address to be set.
        waitFor(() -> done[0] && NodeManager.getInstance().isSpeedTestDone());
        assertTrue(done[1]);
        waitFor(() -> AppHelper.nodeAddress != null);
        // The chosen node must be the node server that TestServers started.
        assertEquals(nodePort, AppHelper.nodeAddress.getPort());

        int echoPort = echoServer();
        startService();
        assertTrue(AppHelper.isConnected());
        byte[] target = {127, 0, 0, 1};
        // SYN from port 40001 with sequence 1000, so the SYN+ACK must acknowledge 1001.
        send(tcp(40001, target, echoPort, SYN, 1000, 0, new byte[0]));
        ByteBuffer synAck = next(p -> tcpFlags(p) == (SYN | ACK));
        assertEquals(1001, ack(synAck));
        // The tunnel's first data byte uses its initial sequence plus one, since the SYN took one
        // number.
        long serverSeq = seq(synAck) + 1;
        send(tcp(40001, target, echoPort, ACK, 1001, serverSeq, new byte[0]));
        byte[] hello = "GET / through the tunnel".getBytes(StandardCharsets.US_ASCII);
        // The data uses sequence 1001 again, because the plain ACK before it carried no bytes.
        send(tcp(40001, target, echoPort, PSH | ACK, 1001, serverSeq, hello));

        // The echo comes back from the target's address and port, acknowledging what was sent.
        ByteBuffer echo = next(p -> payload(p).length > 0);
        assertArrayEquals(hello, payload(echo));
        // The 24-byte greeting comes back at serverSeq and is acknowledged up to 1001 + 24 = 1025.
        assertEquals(serverSeq, seq(echo));
        assertEquals(1001 + hello.length, ack(echo));
        // Bytes 12 to 15 are the IPv4 source address and bytes 20 to 21 the TCP source port, so
        // the reply looks as if the target itself sent it.
        assertArrayEquals(target, Arrays.copyOfRange(echo.array(), 12, 16));
        assertEquals(echoPort, echo.getShort(20) & 0xffff);

        // The app closes first: the target closes too, and the tunnel answers FIN+ACK.
        send(tcp(40001, target, echoPort, FIN | ACK, 1001 + hello.length, serverSeq + hello.length, new byte[0]));
        ByteBuffer fin = next(p -> tcpFlags(p) == (FIN | ACK));
        assertEquals(serverSeq + hello.length, seq(fin));

        // Disconnecting must stop both the VPN and the connected state.
        AppHelper.disconnect();
        assertFalse(AppHelper.isVpnRunning());
        assertFalse(AppHelper.isConnected());
    }

    @Test
    public void dnsQueryToInterfaceDnsGoesToRegionDnsThroughTunnel() throws Exception {
        // The region's DNS server is a UDP echo on 127.0.0.3:53.
        DatagramSocket dns = new DatagramSocket(new InetSocketAddress("127.0.0.3", 53));
        // Closing the socket in tearDown also ends the echo thread, whose receive throws if no
        // query ever came.
        closeables.add(dns);
        new Thread(() -> {
            try {
                byte[] buffer = new byte[1500];
                DatagramPacket query = new DatagramPacket(buffer, buffer.length);
                dns.receive(query);
                dns.send(new DatagramPacket(buffer, query.getLength(), query.getSocketAddress()));
            } catch (Exception ignored) {
            }
        }).start();
        region(1, "US", "127.0.0.3", nodeInfo(1, "/127.0.0.1:" + nodePort, 0));
        startService();

        // A 300-byte pattern of i * 7 taken mod 256, so a truncated or reordered answer fails the
        // compare.
        byte[] query = new byte[300];
        for (int i = 0; i < query.length; i++) {
            query[i] = (byte) (i * 7);
        }
        send(udp(40002, new byte[]{10, 8, 0, 1}, 53, query));
        // Byte 9 is the IPv4 protocol field; 17 means UDP.
        ByteBuffer answer = next(p -> p.get(9) == 17);
        assertArrayEquals(query, payload(answer));
        assertArrayEquals(new byte[]{10, 8, 0, 1}, Arrays.copyOfRange(answer.array(), 12, 16));
        assertEquals(53, answer.getShort(20) & 0xffff);
        assertEquals(40002, answer.getShort(22) & 0xffff);
    }

    @Test
    public void nodeSelectionByPreferenceAndRegion() {
        // The delays are us1 20 ms, us2 10 ms and jp 5 ms, so jp is the fastest overall and us2
        // the fastest in US.
        NodeInfo us1 = nodeInfo(1, "/127.0.0.1:1001", 20);
        NodeInfo us2 = nodeInfo(1, "/127.0.0.1:1002", 10);
        NodeInfo jp = nodeInfo(2, "/127.0.0.1:1003", 5);
        region(1, "US", "", us1, us2);
        region(2, "JP", "", jp);
        NodeManager manager = NodeManager.getInstance();
        // Copies, so the delays changed later in speedTestList do not touch the NodeInfo objects
        // held in the regions.
        manager.speedTestList = new ArrayList<>(Arrays.asList(copy(jp), copy(us2), copy(us1)));

        // Preference 0, auto region: the fastest node outside the client's own country.
        assertEquals(jp.address, manager.selectNode());
        manager.countryCode = "JP";
        // With country code JP the JP node is passed over, and us2 at 10 ms beats us1 at 20 ms.
        assertEquals(us2.address, manager.selectNode());
        // A chosen region: its fastest node.
        manager.countryCode = null;
        manager.selectRegion = 1;
        assertEquals(us2.address, manager.selectNode());
        manager.selectRegion = 0;

        // Preference 1 keeps the picked node while its test passed, else takes its region's fastest.
        manager.setNodeSetting(1);
        manager.selectedNode = us1;
        assertEquals(us1.address, manager.selectNode());
        // Index 2 is the copy of us1; a delay of Long.MAX_VALUE marks its test as failed, so
        // selection falls to us2.
        manager.speedTestList.get(2).delay = Long.MAX_VALUE;
        assertEquals(us2.address, manager.selectNode());
        // Preference 2 always moves to the fastest node of the picked node's region.
        manager.setNodeSetting(2);
        manager.selectedNode = us1;
        // us1's delay is 20 ms again, so only preference 2 explains the move to us2.
        manager.speedTestList.get(2).delay = 20;
        assertEquals(us2.address, manager.selectNode());
        // The active region follows the chosen node, which belongs to region 1.
        assertEquals(1, manager.getActiveRegionId());
    }

    @Test
    public void refusedNodeGivesResetsThenBlockCheckMovesToLiveNode() throws Exception {
        // Something answers on the "domestic" probe address, so the network counts as working.
        System.setProperty("domestic.probe.host", "127.0.0.2");
        closeables.add(new ServerSocket(443, 5, InetAddress.getByName("127.0.0.2")));
        // The port is bound and then closed, so nothing listens on it and connects to it are
        // refused; at 1 ms this node beats the live one at 2 ms and is tried first.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        NodeInfo refused = nodeInfo(1, "/127.0.0.1:" + closed.getLocalPort(), 1);
        closed.close();
        NodeInfo live = nodeInfo(1, "/127.0.0.1:" + nodePort, 2);
        region(1, "US", "", refused, live);
        NodeManager manager = NodeManager.getInstance();
        manager.speedTestList = new ArrayList<>(Arrays.asList(copy(refused), copy(live)));
        startService();

        byte[] target = {127, 0, 0, 1};
        // Three SYNs from ports 40010 to 40012, each answered with a reset while the refused node
        // is in use; each reply is matched by its destination port at offset 22.
        for (int port = 40010; port < 40013; port++) {
            final int clientPort = port;
            send(tcp(clientPort, target, 80, SYN, 5000, 0, new byte[0]));
            ByteBuffer reset = next(p -> (p.getShort(22) & 0xffff) == clientPort);
            assertEquals(RST, tcpFlags(reset) & RST);
        }
        // The third failure schedules the block check, which tests the nodes again.
        waitFor(manager::isSpeedTestDone);
        assertTrue(manager.isSpeedTestDone());
        assertEquals(Long.MAX_VALUE, manager.speedTestList.get(1).delay);
        // After the retest the server address is the live node's port.
        assertEquals(nodePort, manager.getServerAddress().getPort());

        send(tcp(40013, target, 80, SYN, 5000, 0, new byte[0]));
        // A new SYN now gets a SYN+ACK through the live node.
        assertEquals(SYN | ACK, tcpFlags(next(p -> (p.getShort(22) & 0xffff) == 40013)));
    }

    @Test
    public void speedTestsWithNoNodeUnderOneSecond() {
        NodeInfo old = nodeInfo(1, "/127.0.0.1:1001", 10);
        region(1, "US", "", old);
        NodeManager manager = NodeManager.getInstance();
        // The first test, every node slow and no saved list: the test ends without a best node.
        manager.onSpeedTestResult(new ArrayList<>(Arrays.asList(nodeInfo(1, old.address, 2000))));
        assertTrue(manager.isSpeedTestDone());
        assertNull(manager.bestNode);

        // A usable node, then a new node list where no node is under one second: the saved list
        // loses the node that is gone and ends empty.
        manager.onSpeedTestResult(new ArrayList<>(Arrays.asList(copy(old))));
        // The copy of old at 10 ms is usable and becomes the best node.
        assertEquals(old.address, manager.bestNode.address);
        NodeInfo slow = nodeInfo(1, "/127.0.0.1:1002", 2000);
        // Region 1 now holds only the slow node, so old is gone from the fresh node list.
        region(1, "US", "", slow);
        manager.onSpeedTestResult(new ArrayList<>(Arrays.asList(slow)));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(manager.bestNode);
        assertTrue(manager.speedTestList.isEmpty());
    }

    @Test
    public void nodeSelectionWithNoMatchOrARegionGoneFromTheList() {
        NodeInfo us = nodeInfo(1, "/127.0.0.1:1001", 20);
        NodeInfo jp = nodeInfo(2, "/127.0.0.1:1003", 10);
        region(1, "US", "", us);
        region(2, "JP", "", jp);
        NodeManager manager = NodeManager.getInstance();
        // The chosen region's only node is blocked: there is no address.
        manager.selectRegion = 2;
        // The blocked list holds region 2's only node, so the chosen region gives no address and
        // the text is null.
        manager.blockedAddresses = new CopyOnWriteArrayList<>(Arrays.asList(jp.address));
        assertNull(manager.getServerAddressText());

        // The saved list names a region the fresh node list lacks.
        manager.selectRegion = 0;
        manager.blockedAddresses.clear();
        manager.countryCode = "JP";
        NodeInfo gone = nodeInfo(5, "/127.0.0.1:1005", 5);
        // gone is fastest at 5 ms and belongs to region 5, which the regions map lacks; with JP
        // passed over it is still the node selectNode returns.
        manager.speedTestList = new ArrayList<>(Arrays.asList(gone, copy(jp), copy(us)));
        assertEquals(gone.address, manager.selectNode());
    }

    @Test
    public void udpReplyLargerThanATcpChunkReachesTheAppWhole() throws Exception {
        DatagramSocket target = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
        closeables.add(target);
        // A 3000-byte pattern of i * 13 taken mod 256, which must come back as one UDP packet with
        // every byte in place.
        byte[] reply = new byte[3000];
        for (int i = 0; i < reply.length; i++) {
            reply[i] = (byte) (i * 13);
        }
        new Thread(() -> {
            try {
                DatagramPacket query = new DatagramPacket(new byte[1500], 1500);
                target.receive(query);
                target.send(new DatagramPacket(reply, reply.length, query.getSocketAddress()));
            } catch (Exception ignored) {
            }
        }).start();
        region(1, "US", "", nodeInfo(1, "/127.0.0.1:" + nodePort, 0));
        startService();

        send(udp(40060, new byte[]{127, 0, 0, 1}, target.getLocalPort(), new byte[]{1, 2, 3}));
        // payload skips 28 bytes for a UDP packet: 20 for the IP header and 8 for the UDP header.
        assertArrayEquals(reply, payload(next(p -> p.get(9) == 17)));
    }

    @Test
    public void writeRegistrationKeepsReadingFromTheNode() throws Exception {
        // A target that answers the request, and later once more on its own.
        CountDownLatch later = new CountDownLatch(1);
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        closeables.add(server);
        new Thread(() -> {
            try (Socket socket = server.accept()) {
                socket.getInputStream().read(new byte[64]);
                socket.getOutputStream().write("first".getBytes(StandardCharsets.US_ASCII));
                later.await();
                socket.getOutputStream().write("later".getBytes(StandardCharsets.US_ASCII));
                socket.getInputStream().read();
            } catch (Exception ignored) {
            }
        }).start();
        region(1, "US", "", nodeInfo(1, "/127.0.0.1:" + nodePort, 0));
        startService();
        byte[] target = {127, 0, 0, 1};
        int port = server.getLocalPort();
        send(tcp(40070, target, port, SYN, 1000, 0, new byte[0]));
        long serverSeq = seq(next(p -> tcpFlags(p) == (SYN | ACK))) + 1;
        send(tcp(40070, target, port, ACK, 1001, serverSeq, new byte[0]));
        send(tcp(40070, target, port, PSH | ACK, 1001, serverSeq, new byte[]{'a'}));
        assertArrayEquals("first".getBytes(StandardCharsets.US_ASCII), payload(next(p -> payload(p).length > 0)));

        // A write registration reaches the node's channel while it only reads.
        RemoteChannel channel = TcpConnectionManager.getInstance().findChannel(NodeManager.getInstance().getServerAddressText());
        // Waits until the channel has no write interest left, so it is only reading when the
        // registration arrives.
        waitFor(() -> (channel.selectionKey.interestOps() & SelectionKey.OP_WRITE) == 0);
        VpnTcpWorker worker = ReflectionHelpers.getField(service, "worker");
        // A write task for the channel's first connection; the later bytes must still arrive
        // afterwards, which shows the read interest survived it.
        worker.enqueueTask(channel.connections.get(0), SelectionKey.OP_WRITE);
        // Gives the worker time to apply the registration before the target sends again.
        Thread.sleep(200);
        later.countDown();
        assertArrayEquals("later".getBytes(StandardCharsets.US_ASCII), payload(next(p -> payload(p).length > 0)));
    }

    @Test
    public void selectorRebuildWhileTheNodeConnectWaits() throws Exception {
        // A node whose accept queue is full, so the tunnel's connect to it stays pending.
        ServerSocket node = stalledServer("127.0.0.1", 0);
        region(1, "US", "", nodeInfo(1, "/127.0.0.1:" + node.getLocalPort(), 0));
        startService();
        send(tcp(40080, new byte[]{127, 0, 0, 1}, 80, SYN, 5000, 0, new byte[0]));
        RemoteChannel[] channel = new RemoteChannel[1];
        // Waits until the channel to the node exists and has a selection key, meaning its connect
        // is registered and waiting.
        waitFor(() -> (channel[0] = TcpConnectionManager.getInstance().findChannel(NodeManager.getInstance().getServerAddressText())) != null
                && channel[0].selectionKey != null);

        // Empty selects in a row make the loop rebuild its selector.
        Selector first = service.getSelector();
        // Each wakeup makes one empty select; up to 500 tries 5 ms apart, about 2.5 seconds, for
        // the selector object to change.
        for (int i = 0; i < 500 && service.getSelector() == first; i++) {
            first.wakeup();
            Thread.sleep(5);
        }
        assertNotSame(first, service.getSelector());
        // The node takes its waiting connections, and the tunnel's connect goes through.
        node.accept().close();
        node.accept().close();
        assertEquals(SYN | ACK, tcpFlags(next(p -> (p.getShort(22) & 0xffff) == 40080)));
        // The channel holds its key on the new selector.
        assertTrue(channel[0].selectionKey.isValid());
    }

    @Test
    public void blockCheckLeavesTheMainThreadFree() throws Exception {
        // Neither the probe address nor the node answers a connect at once.
        System.setProperty("domestic.probe.host", "127.0.0.2");
        // The probe address on port 443 does not take connects at once either, so the block check
        // has to wait on both.
        stalledServer("127.0.0.2", 443);
        ServerSocket node = stalledServer("127.0.0.1", 0);
        region(1, "US", "", nodeInfo(1, "/127.0.0.1:" + node.getLocalPort(), 0));
        startService();
        NodeManager manager = NodeManager.getInstance();

        // The main looper idle must return within 500 ms while both connects hang, so the check's
        // network work does not run there.
        manager.scheduleBlockCheck(manager.getServerAddressText());
        long start = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(System.currentTimeMillis() - start < 500);
        // The check still ends.
        waitFor(manager.pendingBlockChecks::isEmpty);
        assertTrue(manager.pendingBlockChecks.isEmpty());
    }

    /**
     * done[0] marks that either callback came, done[1] that it was onSuccess.
     */
    private static RequestCallback callback(boolean[] done) {
        return new RequestCallback() {
            @Override
            public void onSuccess() {
                done[0] = done[1] = true;
            }

            @Override
            public void onFailure(int code, String message) {
                done[0] = true;
            }
        };
    }

    /**
     * Up to 500 rounds of 20 ms looper time plus 20 ms of sleep, about ten seconds; on timeout it
     * returns quietly and leaves the caller's assert to fail.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    private static NodeInfo nodeInfo(int region, String address, long delayMs) {
        NodeInfo info = new NodeInfo();
        info.regionId = region;
        info.address = address;
        // Delays are kept in nanoseconds, e.g. 20 ms becomes 20,000,000.
        info.delay = delayMs * 1000000L;
        return info;
    }

    private static NodeInfo copy(NodeInfo info) {
        // The copy is a separate NodeInfo built from the text of info.
        return new NodeInfo(info.toString());
    }

    private static void region(int id, String iso, String dns, NodeInfo... nodes) {
        RegionInfo region = new RegionInfo();
        region.id = id;
        region.name = iso;
        region.iso = iso;
        region.dns = dns;
        region.nodes.addAll(Arrays.asList(nodes));
        // Replaces any region already stored under the same id; name and iso both get the country
        // code.
        NodeManager.regions.put(id, region);
    }

    /** A TCP server whose accept queue is full: a new connect waits until the server takes one. */
    private ServerSocket stalledServer(String host, int port) throws Exception {
        // A backlog of 1 plus the two client sockets opened below fills the accept queue, so a
        // further connect hangs until accept takes one.
        ServerSocket server = new ServerSocket(port, 1, InetAddress.getByName(host));
        closeables.add(server);
        for (int i = 0; i < 2; i++) {
            closeables.add(new Socket(host, server.getLocalPort()));
        }
        return server;
    }

    /** A TCP server on 127.0.0.1 that sends back what it reads, and closes after the client does. */
    private int echoServer() throws Exception {
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        closeables.add(server);
        new Thread(() -> {
            try (Socket socket = server.accept()) {
                InputStream in = socket.getInputStream();
                OutputStream out = socket.getOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                // Copies until read returns -1 when the client closes; try-with-resources then
                // closes the socket, which lets the tunnel send its FIN.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            } catch (Exception ignored) {
            }
        }).start();
        return server.getLocalPort();
    }

    /** Starts the service as MainActivity does and collects the packets it writes back. */
    private void startService() {
        // Started with ACTION_START, flags 0 and start id 1.
        service = Robolectric.buildService(LchaService.class, new Intent(LchaService.ACTION_START))
                .create().startCommand(0, 1).get();
        assertNotNull(service.tunWriter);
        assertTrue(AppHelper.isVpnRunning());
        new Thread(() -> {
            ByteBuffer pending = ByteBuffer.allocate(65536);
            try {
                // A read of -1 or an exception ends the reader thread.
                while (service.tunReader.read(pending) >= 0) {
                    pending.flip();
                    // Needs 20 bytes for the header and then the whole packet its total length
                    // (offset 2) names; e.g. with 60 bytes buffered and a length of 40, one
                    // 40-byte packet is taken and 20 bytes wait for the next read, which compact
                    // moves to the front.
                    while (pending.remaining() >= 20 && pending.remaining() >= (pending.getShort(pending.position() + 2) & 0xffff)) {
                        byte[] packet = new byte[pending.getShort(pending.position() + 2) & 0xffff];
                        pending.get(packet);
                        replies.add(ByteBuffer.wrap(packet));
                    }
                    pending.compact();
                }
            } catch (Exception ignored) {
            }
        }).start();
    }

    private void send(byte[] packet) throws Exception {
        service.tunWriter.write(ByteBuffer.wrap(packet));
    }

    /** The next packet from the tunnel that matches, after checking its checksums. */
    private ByteBuffer next(Predicate<ByteBuffer> match) throws InterruptedException {
        // Ten-second deadline; packets that do not match are dropped.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ByteBuffer packet = replies.poll(100, TimeUnit.MILLISECONDS);
            // Runs tasks posted to the main looper while the test waits.
            shadowOf(Looper.getMainLooper()).idle();
            if (packet != null && match.test(packet)) {
                // Summing all 20 header bytes, checksum included, folds to 0xffff when the IP
                // checksum is right.
                assertEquals("IP checksum", 0xffff, fold(sum(packet, 0, 20, 0)));
                int length = packet.limit() - 20;
                // Pseudo-header: the 8 address bytes from offset 12, the protocol and the segment
                // length, where the length assumes a 20-byte IP header; the segment plus this sum
                // must fold to 0xffff.
                long pseudo = sum(packet, 12, 8, 0) + packet.get(9) + length;
                assertEquals("segment checksum", 0xffff, fold(sum(packet, 20, length, pseudo)));
                return packet;
            }
        }
        throw new AssertionError("no matching packet from the tunnel");
    }

    private static byte[] tcp(int srcPort, byte[] dst, int dstPort, int flags, long seq, long ack, byte[] data) {
        ByteBuffer p = ip(6, dst, 20 + data.length);
        p.putShort((short) srcPort).putShort((short) dstPort).putInt((int) seq).putInt((int) ack)
                .put((byte) 0x50).put((byte) flags).putShort((short) 65535).putInt(0).put(data);
        return p.array();
    }

    private static byte[] udp(int srcPort, byte[] dst, int dstPort, byte[] data) {
        ByteBuffer p = ip(17, dst, 8 + data.length);
        // The UDP length counts the 8 header bytes, and the checksum is left as 0.
        p.putShort((short) srcPort).putShort((short) dstPort).putShort((short) (8 + data.length)).putShort((short) 0).put(data);
        return p.array();
    }

    // IPv4 header from the interface's address (checksums are not read on the way in).
    private static ByteBuffer ip(int protocol, byte[] dst, int length) {
        ByteBuffer p = ByteBuffer.allocate(20 + length);
        // 0x45 is version 4 with a 5-word header; the zero int fills the identification and
        // fragment fields, TTL is 64 and the checksum is 0.
        p.put((byte) 0x45).put((byte) 0).putShort((short) (20 + length)).putInt(0).put((byte) 64).put((byte) protocol)
                .putShort((short) 0).put(CLIENT).put(dst);
        return p;
    }

    private static int tcpFlags(ByteBuffer p) {
        // Returns -1 for a packet that is not TCP, so no flag compare matches a UDP packet.
        return p.get(9) == 6 ? p.get(33) & 0xff : -1;
    }

    private static long seq(ByteBuffer p) {
        // Masked to read unsigned, so 0xffffffff reads as 4294967295 instead of -1.
        return p.getInt(24) & 0xffffffffL;
    }

    private static long ack(ByteBuffer p) {
        return p.getInt(28) & 0xffffffffL;
    }

    private static byte[] payload(ByteBuffer p) {
        // For TCP the data offset's high nibble at byte 32 times 4 gives the header size, e.g.
        // 0x50 gives 20 + 20 = 40; UDP data always starts at 28.
        int start = p.get(9) == 6 ? 20 + ((p.get(32) & 0xff) >> 4) * 4 : 28;
        return Arrays.copyOfRange(p.array(), start, p.limit());
    }

    private static long sum(ByteBuffer p, int offset, int length, long sum) {
        for (int i = 0; i < length; i += 2) {
            // Adds big-endian 16-bit words, and a trailing odd byte counts as the high byte, e.g.
            // bytes 01 02 03 add 0x0102 + 0x0300.
            sum += i + 1 < length ? p.getShort(offset + i) & 0xffff : (p.get(offset + i) & 0xff) << 8;
        }
        return sum;
    }

    private static int fold(long sum) {
        while ((sum >> 16) != 0) {
            // Folds the carries back in, e.g. 0x1fffe becomes 0xfffe + 1 = 0xffff.
            sum = (sum & 0xffff) + (sum >> 16);
        }
        return (int) sum;
    }
}
