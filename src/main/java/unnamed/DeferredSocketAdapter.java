package unnamed;

import java.util.List;

import javax.net.ssl.SSLSocket;

/**
 * A SocketAdapter whose real adapter is made by its Factory from the first socket the factory
 * matches; until then it handles no socket.
 */
public final class DeferredSocketAdapter implements SocketAdapter {
    public interface Factory {
        boolean matchesSocket(SSLSocket sslSocket);

        SocketAdapter create(SSLSocket sslSocket);
    }

    private final Factory factory;
    private SocketAdapter delegate;

    public DeferredSocketAdapter(Factory factory) {
        this.factory = factory;
    }

    private synchronized SocketAdapter delegateFor(SSLSocket sslSocket) {
        if (delegate == null && factory.matchesSocket(sslSocket)) {
            delegate = factory.create(sslSocket);
        }
        return delegate;
    }

    @Override
    public boolean isConscrypt(SSLSocket sslSocket) {
        return factory.matchesSocket(sslSocket);
    }

    @Override
    public String getSelectedProtocol(SSLSocket sslSocket) {
        SocketAdapter adapter = delegateFor(sslSocket);
        return adapter != null ? adapter.getSelectedProtocol(sslSocket) : null;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public void configureTls(SSLSocket sslSocket, String hostname, List protocols) {
        SocketAdapter adapter = delegateFor(sslSocket);
        if (adapter != null) {
            adapter.configureTls(sslSocket, hostname, protocols);
        }
    }
}
