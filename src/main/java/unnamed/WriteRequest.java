package unnamed;

import java.nio.ByteBuffer;

/**
 * Bytes queued on a RemoteChannel for SelectorLoop to write. When sequence is not
 * RemoteChannel.NO_OFFSET, the connection's client is acknowledged up to it once they are written.
 */
public class WriteRequest {
    public final ByteBuffer buffer;
    public final long sequence;
    public final Connection connection;

    public WriteRequest(ByteBuffer buffer, long sequence, Connection connection) {
        this.buffer = buffer;
        this.sequence = sequence;
        this.connection = connection;
    }
}
