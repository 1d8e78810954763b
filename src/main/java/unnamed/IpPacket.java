package unnamed;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

/**
 * One IPv4 or IPv6 packet read from the interface, carrying TCP or UDP. parse() reads the headers
 * into fields and copies the payload into a pooled buffer. A Connection keeps the packet that
 * opened it (Connection.packet) as the template of its replies: writeTcpHeader and
 * writeUdpHeader write headers with the addresses and ports swapped.
 */
public class IpPacket {
    public static final int PROTOCOL_TCP = 6;
    public static final int PROTOCOL_UDP = 17;

    public boolean ipv6;
    public int protocol;
    public InetAddress sourceAddress;
    public InetAddress destinationAddress;
    public TcpSegment tcp;
    public UdpSegment udp;
    public ByteBuffer payload;
    // True when a DNS query keeps the server it was sent to instead of going to
    // LchaService.defaultDns: set for queries not sent to the interface's own DNS address.
    public boolean dnsOverride;
    // The pooled buffer the packet was read into, given back by release().
    public ByteBuffer backing;

    public static class TcpSegment {
        public int sourcePort;
        public int destinationPort;
        public long sequenceNumber;
        public long acknowledgementNumber;
        public byte flags;

        public boolean isFin() {
            return (flags & 1) != 0;
        }

        public boolean isSyn() {
            return (flags & 2) != 0;
        }

        public boolean isRst() {
            return (flags & 4) != 0;
        }

        public boolean isAck() {
            return (flags & 16) != 0;
        }
    }

    public static class UdpSegment {
        public int sourcePort;
        public int destinationPort;
    }

    /**
     * Reads the packet in raw[position, limit). Null for other IP versions and protocols.
     */
    public static IpPacket parse(ByteBuffer raw) throws UnknownHostException {
        IpPacket packet = new IpPacket();
        int start = raw.position();
        int version = (raw.get(start) & 0xff) >> 4;
        int offset;
        if (version == 4) {
            offset = start + (raw.get(start) & 0x0f) * 4;
            packet.protocol = raw.get(start + 9) & 0xff;
            packet.sourceAddress = address(raw, start + 12, 4);
            packet.destinationAddress = address(raw, start + 16, 4);
        } else if (version == 6) {
            // Extension headers are not followed: such packets count as other protocols.
            packet.ipv6 = true;
            offset = start + 40;
            packet.protocol = raw.get(start + 6) & 0xff;
            packet.sourceAddress = address(raw, start + 8, 16);
            packet.destinationAddress = address(raw, start + 24, 16);
        } else {
            return null;
        }
        if (packet.protocol == PROTOCOL_TCP) {
            TcpSegment tcp = new TcpSegment();
            tcp.sourcePort = raw.getShort(offset) & 0xffff;
            tcp.destinationPort = raw.getShort(offset + 2) & 0xffff;
            tcp.sequenceNumber = raw.getInt(offset + 4) & 0xffffffffL;
            tcp.acknowledgementNumber = raw.getInt(offset + 8) & 0xffffffffL;
            tcp.flags = raw.get(offset + 13);
            packet.tcp = tcp;
            offset += ((raw.get(offset + 12) & 0xff) >> 4) * 4;
        } else if (packet.protocol == PROTOCOL_UDP) {
            UdpSegment udp = new UdpSegment();
            udp.sourcePort = raw.getShort(offset) & 0xffff;
            udp.destinationPort = raw.getShort(offset + 2) & 0xffff;
            packet.udp = udp;
            offset += 8;
        } else {
            return null;
        }
        ByteBuffer payload = BufferPool.obtain();
        ByteBuffer data = raw.duplicate();
        data.position(offset);
        payload.put(data);
        payload.flip();
        packet.payload = payload;
        packet.backing = raw;
        return packet;
    }

    private static InetAddress address(ByteBuffer raw, int offset, int length) throws UnknownHostException {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = raw.get(offset + i);
        }
        return InetAddress.getByAddress(bytes);
    }

    public boolean isTcp() {
        return protocol == PROTOCOL_TCP;
    }

    public boolean isUdp() {
        return protocol == PROTOCOL_UDP;
    }

    /**
     * Whether the packet goes straight to its target instead of through the node.
     */
    public boolean isDirect() {
        return DebugFlags.directMode;
    }

    /**
     * Gives the buffer the packet was read into back to the pool. The parsed fields stay usable.
     */
    public void release() {
        ByteBuffer buffer = backing;
        backing = null;
        BufferPool.release(buffer);
    }

    /**
     * Writes the IP and TCP headers of a reply carrying the len payload bytes that already follow
     * them in buffer, and leaves the position after the payload.
     */
    public void writeTcpHeader(ByteBuffer buffer, byte flags, long sequence, long ack, int len) {
        int ipLength = ipv6 ? 40 : 20;
        writeIpHeader(buffer, PROTOCOL_TCP, 20 + len);
        buffer.putShort(ipLength, (short) tcp.destinationPort);
        buffer.putShort(ipLength + 2, (short) tcp.sourcePort);
        buffer.putInt(ipLength + 4, (int) sequence);
        buffer.putInt(ipLength + 8, (int) ack);
        buffer.put(ipLength + 12, (byte) 0x50);
        buffer.put(ipLength + 13, flags);
        buffer.putShort(ipLength + 14, (short) 0xffff);
        buffer.putInt(ipLength + 16, 0);
        buffer.putShort(ipLength + 16, checksum(buffer, ipLength, 20 + len, PROTOCOL_TCP));
        buffer.position(ipLength + 20 + len);
    }

    /**
     * Writes the IP and UDP headers of a reply carrying the len payload bytes that already follow
     * them in buffer, and leaves the position after the payload.
     */
    public void writeUdpHeader(ByteBuffer buffer, int len) {
        int ipLength = ipv6 ? 40 : 20;
        writeIpHeader(buffer, PROTOCOL_UDP, 8 + len);
        buffer.putShort(ipLength, (short) udp.destinationPort);
        buffer.putShort(ipLength + 2, (short) udp.sourcePort);
        buffer.putShort(ipLength + 4, (short) (8 + len));
        buffer.putShort(ipLength + 6, (short) 0);
        short sum = checksum(buffer, ipLength, 8 + len, PROTOCOL_UDP);
        buffer.putShort(ipLength + 6, sum == 0 ? (short) 0xffff : sum);
        buffer.position(ipLength + 8 + len);
    }

    // From this packet's destination to its source.
    private void writeIpHeader(ByteBuffer buffer, int protocol, int payloadLength) {
        byte[] from = destinationAddress.getAddress();
        byte[] to = sourceAddress.getAddress();
        if (ipv6) {
            buffer.putInt(0, 0x60000000);
            buffer.putShort(4, (short) payloadLength);
            buffer.put(6, (byte) protocol);
            buffer.put(7, (byte) 64);
            putBytes(buffer, 8, from);
            putBytes(buffer, 24, to);
            return;
        }
        buffer.put(0, (byte) 0x45);
        buffer.put(1, (byte) 0);
        buffer.putShort(2, (short) (20 + payloadLength));
        buffer.putInt(4, 0x4000);
        buffer.put(8, (byte) 64);
        buffer.put(9, (byte) protocol);
        buffer.putShort(10, (short) 0);
        putBytes(buffer, 12, from);
        putBytes(buffer, 16, to);
        buffer.putShort(10, (short) ~fold(sum(buffer, 0, 20, 0)));
    }

    private static void putBytes(ByteBuffer buffer, int offset, byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            buffer.put(offset + i, bytes[i]);
        }
    }

    // Checksum of the segment at offset with the pseudo header of the addresses already written.
    private short checksum(ByteBuffer buffer, int offset, int length, int protocol) {
        long sum = ipv6 ? sum(buffer, 8, 32, 0) : sum(buffer, 12, 8, 0);
        sum += protocol + length;
        return (short) ~fold(sum(buffer, offset, length, sum));
    }

    private static long sum(ByteBuffer buffer, int offset, int length, long sum) {
        int i = 0;
        for (; i + 1 < length; i += 2) {
            sum += buffer.getShort(offset + i) & 0xffff;
        }
        if (i < length) {
            sum += (buffer.get(offset + i) & 0xff) << 8;
        }
        return sum;
    }

    private static int fold(long sum) {
        while ((sum >> 16) != 0) {
            sum = (sum & 0xffff) + (sum >> 16);
        }
        return (int) sum;
    }
}
