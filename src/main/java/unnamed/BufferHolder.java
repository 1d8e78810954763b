package unnamed;

/**
 * One shared 16-byte buffer that AppUtils.generateRandomBuffer fills; each fill overwrites the
 * last.
 */
public class BufferHolder {

    private static final byte[] buffer = new byte[16];

    public static byte[] getBuffer() {
        return buffer;
    }
}
