package unnamed;

import java.nio.ByteBuffer;

/**
 * The first bytes on a new channel to the node: a handshake frame, then the frame of the
 * OpenPacket that opens the first socket. The handshake frame is int length, the key
 * in clear, then encoded with it: multiplexed (1 when frames carry socket ids), the user's
 * token and secret, each as an unsigned short length and its bytes.
 */
public class SynPacket extends OutgoingPacket {
    public byte[] tokenBytes;
    public byte[] secretBytes;
    public boolean multiplexed;
    public OpenPacket dataPacket;

    @Override
    public ByteBuffer build() {
        ByteBuffer hello = ByteBuffer.allocate(5 + tokenBytes.length + secretBytes.length);
        hello.put((byte) (multiplexed ? 1 : 0));
        hello.putShort((short) tokenBytes.length);
        hello.put(tokenBytes);
        hello.putShort((short) secretBytes.length);
        hello.put(secretBytes);
        hello.flip();
        ByteBuffer first = dataPacket.build();
        ByteBuffer out = ByteBuffer.allocate(8 + hello.remaining() + first.remaining());
        out.putInt(4 + hello.remaining());
        out.putInt(key);
        ByteBuffer encoded = out.slice();
        Codec.getInstance().encrypt(hello, encoded, key);
        out.position(out.position() + encoded.remaining());
        out.put(first);
        out.flip();
        return out;
    }
}
