package unnamed;

import java.nio.ByteBuffer;

/**
 * Ends a socket, or one direction of it. flags: 1 the sender has finished sending, 3 both sides
 * have finished, 2 the socket is closed (reset).
 */
public class EndPacket extends OutgoingPacket {
    public byte flags;

    @Override
    public ByteBuffer build() {
        ByteBuffer body = body(TYPE_END, 1);
        body.put(flags);
        return frame(body);
    }
}
