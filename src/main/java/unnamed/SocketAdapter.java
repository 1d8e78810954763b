package unnamed;

import java.util.List;

import javax.net.ssl.SSLSocket;

/**
 * Sets up TLS on the sockets of one TLS provider.
 */
public interface SocketAdapter {
    /** Whether the socket comes from this adapter's provider. */
    boolean isConscrypt(SSLSocket sslSocket);

    /** The ALPN protocol the handshake chose, or null. */
    String getSelectedProtocol(SSLSocket sslSocket);

    /** Whether the provider can be used on this runtime. */
    boolean isSupported();

    /** Turns on session tickets and offers the protocols (OkHttp Protocols) by ALPN. */
    void configureTls(SSLSocket sslSocket, String hostname, List protocols);
}
