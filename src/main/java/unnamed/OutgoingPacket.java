package unnamed;

import java.nio.ByteBuffer;

/**
 * A frame the app sends to the node: int length, then the body encoded by Codec with the
 * channel's key. A body starts with the socket id and a type byte:
 * TYPE_OPEN (OpenPacket), TYPE_DATA (PayloadPacket) or TYPE_END (EndPacket). The node
 * answers with TYPE_DATA and TYPE_END frames of the same form.
 */
public abstract class OutgoingPacket {
    public static final byte TYPE_OPEN = 1;
    public static final byte TYPE_DATA = 2;
    public static final byte TYPE_END = 3;

    public short socketId;
    // The channel's key.
    public int key;

    public abstract ByteBuffer build() throws Exception;

    /**
     * A body buffer with room for extra bytes after the socket id and type already written.
     */
    protected ByteBuffer body(byte type, int extra) {
        ByteBuffer body = ByteBuffer.allocate(3 + extra);
        body.putShort(socketId);
        body.put(type);
        return body;
    }

    /**
     * The frame of a filled body: its length, then its bytes encoded.
     */
    protected ByteBuffer frame(ByteBuffer body) {
        body.flip();
        ByteBuffer frame = ByteBuffer.allocate(4 + body.remaining());
        frame.putInt(body.remaining());
        Codec.getInstance().encrypt(body, frame, key);
        return frame;
    }
}
