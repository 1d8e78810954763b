package com.drarobex.main;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.abglvcha.main.R;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

import unnamed.AppHelper;
import unnamed.BufferPool;
import unnamed.Connection;
import unnamed.IpPacket;
import unnamed.Logger;
import unnamed.NodeManager;
import unnamed.PreferenceStore;
import unnamed.RegisterTask;
import unnamed.SelectorLoop;
import unnamed.VpnTcpWorker;

/**
 * The VPN. On com.drarobex.main.vpn.START it sets up the interface and four threads carry the
 * traffic: one reads IP packets from the interface into VpnTcpWorker's queue, VpnTcpWorker turns
 * them into connections to the node NodeManager picks, SelectorLoop moves their bytes to and from
 * the node, and one writes the packets both queue for the interface back to it. stopVpn() ends it.
 * AppHelper.vpnService is this service while it runs.
 */
public class LchaService extends VpnService {
    public static final String ACTION_START = "com.drarobex.main.vpn.START";
    // The interface's address, and the DNS server it hands out: queries sent there go to
    // defaultDns, the chosen region's DNS server.
    public static final String ADDRESS = "10.8.0.2";
    public static final String DNS_ADDRESS = "10.8.0.1";
    public static final int MTU = BufferPool.SIZE;

    public static volatile InetAddress defaultDns;
    // Set by NodeManager from the network type at its first speed test.
    public static volatile int networkMode = -1;

    public volatile boolean running;
    public ParcelFileDescriptor tunInterface;
    // Stand-in for the TUN device when establish() gives none (under Robolectric, where no VPN
    // exists, or without permission): two OS pipes. A run writes IP packets into tunWriter and
    // reads the packets sent back from tunReader.
    public Pipe.SinkChannel tunWriter;
    public Pipe.SourceChannel tunReader;

    private InputStream tunIn;
    private OutputStream tunOut;
    private volatile Selector selector;
    private final BlockingQueue<IpPacket> inputQueue = new LinkedBlockingQueue<>();
    private final BlockingQueue<ByteBuffer> outputQueue = new LinkedBlockingQueue<>();
    private final Queue<RegisterTask> registerQueue = new ConcurrentLinkedQueue<>();
    private final List<Thread> threads = new ArrayList<>();
    private VpnTcpWorker worker;
    private SelectorLoop selectorLoop;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_START.equals(intent.getAction()) && !running) {
            try {
                startVpn();
            } catch (IOException e) {
                Logger.error(e);
                stopVpn();
            }
        }
        return START_NOT_STICKY;
    }

    private synchronized void startVpn() throws IOException {
        NodeManager nodes = NodeManager.getInstance();
        defaultDns = InetAddress.getByName(nodes.getDnsServer());
        Builder builder = new Builder().setSession(getString(R.string.app_name)).setMtu(MTU)
                .addAddress(InetAddress.getByName(ADDRESS), 32).addRoute(InetAddress.getByName("0.0.0.0"), 0)
                .addDnsServer(InetAddress.getByName(DNS_ADDRESS));
        if (nodes.isIpv6Preferred()) {
            builder.addAddress(InetAddress.getByName("fd00::2"), 128).addRoute(InetAddress.getByName("::"), 0);
        }
        if (nodes.getSelectModel() == 3) {
            // App mode: only the apps chosen in DrarobexAppModeActivity use the VPN.
            for (String app : PreferenceStore.getInstance().getString("speed_apps", "").split(",")) {
                try {
                    if (!app.isEmpty()) {
                        builder.addAllowedApplication(app);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    Logger.error(e);
                }
            }
        }
        try {
            tunInterface = builder.establish();
        } catch (RuntimeException e) {
            tunInterface = null;
        }
        if (tunInterface != null) {
            tunIn = new FileInputStream(tunInterface.getFileDescriptor());
            tunOut = new FileOutputStream(tunInterface.getFileDescriptor());
        } else {
            Pipe in = Pipe.open();
            Pipe out = Pipe.open();
            tunWriter = in.sink();
            tunIn = Channels.newInputStream(in.source());
            tunReader = out.source();
            tunOut = Channels.newOutputStream(out.sink());
        }
        selector = Selector.open();
        running = true;
        AppHelper.vpnService = this;
        worker = new VpnTcpWorker(inputQueue, registerQueue, outputQueue, this);
        selectorLoop = new SelectorLoop(outputQueue, registerQueue, this);
        start(this::readPackets, "tun-read");
        start(this::writePackets, "tun-write");
        start(worker, "tcp-worker");
        start(() -> {
            selectorLoop.run();
            closeQuietly(selector);
        }, "selector");
        AppHelper.notifyEvent(1001);
    }

    private void start(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        threads.add(thread);
        thread.start();
    }

    /**
     * A TUN read gives one whole packet; a pipe may give several or part of one, so packets are
     * cut by the length in their IP header.
     */
    private void readPackets() {
        ByteBuffer pending = ByteBuffer.allocate(MTU * 2);
        byte[] chunk = new byte[MTU];
        try {
            int read;
            while (running && (read = tunIn.read(chunk)) >= 0) {
                pending.put(chunk, 0, read);
                pending.flip();
                while (pending.remaining() >= 20) {
                    int start = pending.position();
                    int version = (pending.get(start) & 0xff) >> 4;
                    int length = version == 6 ? 40 + (pending.getShort(start + 4) & 0xffff)
                            : pending.getShort(start + 2) & 0xffff;
                    if ((version != 4 && version != 6) || length < 20 || length > MTU) {
                        // Not a packet start: what is pending can't be read.
                        pending.position(pending.limit());
                        break;
                    }
                    if (pending.remaining() < length) {
                        break;
                    }
                    ByteBuffer raw = BufferPool.obtain();
                    ByteBuffer packetBytes = pending.duplicate();
                    packetBytes.limit(start + length);
                    raw.put(packetBytes);
                    raw.flip();
                    pending.position(start + length);
                    queuePacket(raw);
                }
                pending.compact();
            }
        } catch (IOException e) {
            if (running) {
                Logger.error(e);
            }
        }
    }

    private void queuePacket(ByteBuffer raw) {
        try {
            IpPacket packet = IpPacket.parse(raw);
            if (packet == null) {
                BufferPool.release(raw);
                return;
            }
            packet.dnsOverride = !packet.destinationAddress.getHostAddress().equals(DNS_ADDRESS);
            inputQueue.offer(packet);
        } catch (Exception e) {
            Logger.error(e);
            BufferPool.release(raw);
        }
    }

    /**
     * Writes each queued packet (written up to its position) to the interface in one write.
     */
    private void writePackets() {
        try {
            while (running) {
                ByteBuffer buffer = outputQueue.take();
                buffer.flip();
                tunOut.write(buffer.array(), buffer.arrayOffset(), buffer.limit());
                BufferPool.release(buffer);
            }
        } catch (InterruptedException | IOException e) {
            if (running) {
                Logger.error(e);
            }
        }
    }

    public Selector getSelector() {
        return selector;
    }

    public void setSelector(Selector selector) {
        this.selector = selector;
    }

    /**
     * Running, with a node address handed on by NodeManager.
     */
    public boolean isConnected() {
        return running && AppHelper.nodeAddress != null;
    }

    public synchronized void stopVpn() {
        boolean wasRunning = running;
        running = false;
        if (worker != null) {
            worker.running = false;
        }
        if (selectorLoop != null) {
            selectorLoop.running = false;
        }
        for (Thread thread : threads) {
            thread.interrupt();
        }
        threads.clear();
        closeQuietly(tunInterface, tunIn, tunOut, tunWriter, tunReader);
        tunInterface = null;
        if (selector != null) {
            selector.wakeup();
        }
        NodeManager.getInstance().resetConnection();
        Connection.resetAll();
        if (AppHelper.vpnService == this) {
            AppHelper.vpnService = null;
        }
        if (wasRunning) {
            stopSelf();
            AppHelper.notifyEvent(1001);
        }
    }

    private static void closeQuietly(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            try {
                if (closeable != null) {
                    closeable.close();
                }
            } catch (IOException e) {
                Logger.error(e);
            }
        }
    }

    @Override
    public void onRevoke() {
        stopVpn();
    }

    @Override
    public void onDestroy() {
        stopVpn();
        super.onDestroy();
    }
}
