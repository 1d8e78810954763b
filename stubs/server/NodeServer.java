package server;

// Stand-in for a VPN node, which can't be had: accepts the app's framed tunnel on 127.0.0.1,
// decodes its frames with the app's own Codec, opens the real target connection on this machine
// (TCP, or UDP for DNS-sized datagrams) and relays both ways.
//
// The tunnel (see unnamed.OutgoingPacket and SynPacket): frames of int length and a body encoded
// with the channel's key. The first frame is the handshake: the key in clear, then the encoded
// multiplex flag, token and secret. Every later body starts with short socket id and byte type:
// 1 open (protocol, ip version, address, port, first data), 2 data, 3 end (one state byte:
// 1 finished sending, 3 both finished, 2 closed). The node answers with data and end frames.

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.Codec;

public class NodeServer {
    static final byte OPEN = 1;
    static final byte DATA = 2;
    static final byte END = 3;
    static final int MAX_FRAME = 70000;
    // Largest datagram relayed, and the chunk read from a TCP target per data frame.
    static final int UDP_MAX = 4096;
    static final int TCP_CHUNK = 16384;
    static final int UDP_IDLE_MS = 30000;

    private ServerSocket serverSocket;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Map<Socket, Boolean> tunnels = new ConcurrentHashMap<>();

    public NodeServer start() throws IOException {
        serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        pool.execute(() -> {
            try {
                while (true) {
                    Socket socket = serverSocket.accept();
                    tunnels.put(socket, true);
                    pool.execute(() -> new Tunnel(socket).run());
                }
            } catch (IOException e) {
                // Closed by stop().
            }
        });
        return this;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() {
        close(serverSocket);
        for (Socket socket : tunnels.keySet()) {
            close(socket);
        }
        pool.shutdownNow();
    }

    static void close(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * One connection from the app and the target sockets it opened, by socket id.
     */
    class Tunnel {
        final Socket socket;
        final Map<Short, Stream> streams = new ConcurrentHashMap<>();
        DataOutputStream out;
        int key;

        Tunnel(Socket socket) {
            this.socket = socket;
        }

        void run() {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                out = new DataOutputStream(socket.getOutputStream());
                int length = in.readInt();
                key = in.readInt();
                ByteBuffer hello = decode(in, length - 4);
                // Only the multiplexed form (socket ids in every frame) is spoken here.
                if (hello.get() != 1) {
                    return;
                }
                while (true) {
                    length = in.readInt();
                    if (length < 3 || length > MAX_FRAME) {
                        return;
                    }
                    ByteBuffer body = decode(in, length);
                    short id = body.getShort();
                    byte type = body.get();
                    Stream stream = streams.get(id);
                    if (type == OPEN && stream == null) {
                        open(id, body);
                    } else if (type == DATA && stream != null) {
                        stream.write(body);
                    } else if (type == END && stream != null) {
                        stream.end(body.get());
                    }
                }
            } catch (IOException e) {
                // The app closed the tunnel.
            } finally {
                for (Stream stream : streams.values()) {
                    stream.close();
                }
                close(socket);
                tunnels.remove(socket);
            }
        }

        ByteBuffer decode(DataInputStream in, int length) throws IOException {
            byte[] bytes = new byte[length];
            in.readFully(bytes);
            ByteBuffer body = ByteBuffer.allocate(length);
            Codec.getInstance().decrypt(ByteBuffer.wrap(bytes), body, key);
            return body;
        }

        void send(short id, byte type, byte[] data, int offset, int length) {
            ByteBuffer body = ByteBuffer.allocate(3 + length);
            body.putShort(id).put(type).put(data, offset, length).flip();
            ByteBuffer encoded = ByteBuffer.allocate(body.remaining());
            Codec.getInstance().encrypt(body, encoded, key);
            try {
                synchronized (this) {
                    out.writeInt(encoded.remaining());
                    out.write(encoded.array(), 0, encoded.remaining());
                    out.flush();
                }
            } catch (IOException e) {
                close(socket);
            }
        }

        void sendEnd(short id, int state) {
            send(id, END, new byte[]{(byte) state}, 0, 1);
        }

        void open(short id, ByteBuffer body) {
            byte protocol = body.get();
            byte[] address = new byte[body.get() == 1 ? 4 : 16];
            body.get(address);
            int port = body.getShort() & 0xffff;
            Stream stream = new Stream(id);
            streams.put(id, stream);
            try {
                InetSocketAddress target = new InetSocketAddress(InetAddress.getByAddress(address), port);
                if (protocol == 1) {
                    stream.tcp = new Socket();
                    stream.tcp.connect(target, 5000);
                } else {
                    stream.udp = new DatagramSocket();
                    stream.udp.connect(target);
                    stream.udp.setSoTimeout(UDP_IDLE_MS);
                }
                pool.execute(stream::relay);
                stream.write(body);
            } catch (IOException e) {
                // A target that refuses or can't be reached: the app's socket is closed.
                stream.close();
                sendEnd(id, 2);
            }
        }

        /**
         * One target socket.
         */
        class Stream {
            final short id;
            Socket tcp;
            DatagramSocket udp;
            volatile boolean appFinished;

            Stream(short id) {
                this.id = id;
            }

            void write(ByteBuffer data) throws IOException {
                if (!data.hasRemaining()) {
                    return;
                }
                byte[] bytes = new byte[data.remaining()];
                data.get(bytes);
                if (tcp != null) {
                    tcp.getOutputStream().write(bytes);
                } else {
                    udp.send(new DatagramPacket(bytes, bytes.length));
                }
            }

            void end(byte state) throws IOException {
                if (state == 1 && tcp != null) {
                    // The app has finished sending; the target may still answer.
                    appFinished = true;
                    tcp.shutdownOutput();
                } else {
                    close();
                }
            }

            void relay() {
                try {
                    if (tcp != null) {
                        InputStream in = tcp.getInputStream();
                        byte[] buffer = new byte[TCP_CHUNK];
                        int read;
                        while ((read = in.read(buffer)) > 0) {
                            send(id, DATA, buffer, 0, read);
                        }
                        // The target has finished: both sides have when the app had.
                        sendEnd(id, appFinished ? 3 : 1);
                        if (appFinished) {
                            close();
                        }
                    } else {
                        byte[] buffer = new byte[UDP_MAX];
                        while (true) {
                            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                            udp.receive(packet);
                            send(id, DATA, buffer, 0, packet.getLength());
                        }
                    }
                } catch (IOException e) {
                    // Idle UDP ends as finished; a failed or closed TCP socket as closed.
                    if (streams.get(id) == this) {
                        sendEnd(id, udp != null ? 1 : 2);
                        close();
                    }
                }
            }

            void close() {
                streams.remove(id, this);
                NodeServer.close(tcp);
                if (udp != null) {
                    udp.close();
                }
            }
        }
    }
}
