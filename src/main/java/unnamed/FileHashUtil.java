package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads a value stored in an APK's signing block (the block of id-value pairs just before the
 * zip central directory).
 */
public class FileHashUtil {

    private static final long MAGIC_LO = 0x20676953204b5041L; // "APK Sig "
    private static final long MAGIC_HI = 0x3234206b636f6c42L; // "Block 42"

    /**
     * The value stored under id, or null when the file has no signing block or no such id.
     */
    public static byte[] readBlock(File apk, int id) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(apk, "r")) {
            long centralDir = findCentralDirectory(file);
            if (centralDir < 32) {
                return null;
            }
            ByteBuffer footer = read(file, centralDir - 24, 24);
            long blockSize = footer.getLong(0);
            if (footer.getLong(8) != MAGIC_LO || footer.getLong(16) != MAGIC_HI
                    || blockSize < 24 || blockSize > centralDir - 8) {
                return null;
            }
            // The block: size, pairs, size again, magic. The pairs run from after the first size
            // to before the second.
            ByteBuffer pairs = read(file, centralDir - blockSize, (int) (blockSize - 24));
            while (pairs.remaining() >= 12) {
                long length = pairs.getLong();
                if (length < 4 || length > pairs.remaining()) {
                    return null;
                }
                int pairId = pairs.getInt();
                byte[] value = new byte[(int) length - 4];
                pairs.get(value);
                if (pairId == id) {
                    return value;
                }
            }
            return null;
        }
    }

    // The end-of-central-directory record is in the last 64 KB + 22 bytes; it holds the central
    // directory's offset.
    private static long findCentralDirectory(RandomAccessFile file) throws IOException {
        long length = file.length();
        int tail = (int) Math.min(length, 0xffff + 22);
        ByteBuffer buffer = read(file, length - tail, tail);
        for (int i = tail - 22; i >= 0; i--) {
            if (buffer.getInt(i) == 0x06054b50) {
                return buffer.getInt(i + 16) & 0xffffffffL;
            }
        }
        return -1;
    }

    private static ByteBuffer read(RandomAccessFile file, long offset, int size) throws IOException {
        byte[] bytes = new byte[size];
        file.seek(offset);
        file.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
