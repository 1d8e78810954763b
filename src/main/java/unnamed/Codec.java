package unnamed;

import java.nio.ByteBuffer;

/**
 * The tunnel's encoding of a frame body: every byte is XORed with a key stream that starts anew
 * for each frame from the channel's key (the random seed sent in the handshake), so frames decode
 * on their own. This hides the traffic's shape on the wire; it is not a cipher.
 */
public class Codec {
    private static final Codec instance = new Codec();

    public static Codec getInstance() {
        return instance;
    }

    /**
     * Encodes src[position, limit) into dst from its position, consuming src, then flips dst.
     */
    public void encrypt(ByteBuffer src, ByteBuffer dst, int key) {
        apply(src, dst, key);
    }

    /**
     * Decodes src[position, limit) into dst from its position, consuming src, then flips dst.
     */
    public void decrypt(ByteBuffer src, ByteBuffer dst, int key) {
        apply(src, dst, key);
    }

    private static void apply(ByteBuffer src, ByteBuffer dst, int key) {
        // xorshift32; a zero state would stay zero.
        int state = key != 0 ? key : 0x9e3779b9;
        while (src.hasRemaining()) {
            state ^= state << 13;
            state ^= state >>> 17;
            state ^= state << 5;
            dst.put((byte) (src.get() ^ state));
        }
        dst.flip();
    }
}
