package unnamed;

import javax.net.ssl.SSLSocket;

/**
 * Holds the Factory that makes a SocketAdapter for the sockets it matches.
 */
public final class DeferredSocketAdapter {
    public interface Factory {
        boolean matchesSocket(SSLSocket sslSocket);

        SocketAdapter create(SSLSocket sslSocket);
    }
}
