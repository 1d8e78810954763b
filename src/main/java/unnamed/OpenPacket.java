package unnamed;

import java.net.InetAddress;
import java.nio.ByteBuffer;

/**
 * Opens a socket on the node to the target in addressing and carries its first data.
 * Body after socket id and type: protocol (1 TCP, 2 UDP), ip version (1 IPv4, 2 IPv6), the
 * address's 4 or 16 bytes, port (unsigned short), payload.
 */
public class OpenPacket extends OutgoingPacket {
    public Addressing addressing = new Addressing();
    public ByteBuffer payload;

    public static class Addressing {
        public byte protocol;
        public byte ipVersion;
        public InetAddress address;
        public int port;
    }

    @Override
    public ByteBuffer build() {
        byte[] address = addressing.address.getAddress();
        ByteBuffer body = body(TYPE_OPEN, 4 + address.length + payload.remaining());
        body.put(addressing.protocol);
        body.put(addressing.ipVersion);
        body.put(address);
        body.putShort((short) addressing.port);
        body.put(payload);
        return frame(body);
    }
}
