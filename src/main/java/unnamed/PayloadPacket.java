package unnamed;

import java.nio.ByteBuffer;

/**
 * Data for a socket the node has already opened.
 */
public class PayloadPacket extends OutgoingPacket {
    public ByteBuffer payload;

    @Override
    public ByteBuffer build() {
        ByteBuffer body = body(TYPE_DATA, payload.remaining());
        body.put(payload);
        return frame(body);
    }
}
