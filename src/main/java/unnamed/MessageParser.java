package unnamed;

import java.io.IOException;

/**
 * Turns a message's wire bytes into a message of its type.
 */
public interface MessageParser {
    GeneratedMessageBase parseFrom(byte[] data) throws IOException;
}
