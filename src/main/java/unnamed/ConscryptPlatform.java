/*
 * Adapts Conscrypt TLS sockets to OkHttp's SocketAdapter interface. It recognises Conscrypt
 * sockets, turns on session tickets and sets the ALPN protocol list on them, and reads back the
 * negotiated application protocol. A shared static factory lets OkHttp's DeferredSocketAdapter
 * build this adapter the first time it sees a matching socket; the factory matches only when
 * OkHttp's own Conscrypt platform reports support and the socket is a Conscrypt socket.
 * Trust-manager lookup and socket-factory matching go to SocketAdapter's default implementations.
 */
package unnamed;

import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import org.conscrypt.Conscrypt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import okhttp3.Protocol;
import okhttp3.internal.platform.Platform;
import okhttp3.internal.platform.android.DeferredSocketAdapter;
import okhttp3.internal.platform.android.SocketAdapter;

public final class ConscryptPlatform implements SocketAdapter {
   public static final ConscryptPlatform.Companion companion;
   public static final DeferredSocketAdapter.Factory factory;

   /**
    * Forwards to the static getFactory; the marker constructor lets the static block build it by
    * passing null.
    */
   public static final class Companion {
      public Companion() {
      }

      public final DeferredSocketAdapter.Factory getFactory() {
         return ConscryptPlatform.getFactory();
      }

      public Companion(DefaultConstructorMarker constructorMarker) {
         this();
      }
   }

   public ConscryptPlatform() {
   }

   public static final DeferredSocketAdapter.Factory getFactory() {
      return factory;
   }

   @Override
   public boolean matchesSocket(SSLSocket sslSocket) {
      return Conscrypt.isConscrypt(sslSocket);
   }

   @Override
   public String getSelectedProtocol(SSLSocket sslSocket) {
      // Non-Conscrypt sockets yield null, and Conscrypt sockets yield whatever protocol Conscrypt
      // reports as negotiated.
      return this.matchesSocket(sslSocket) ? Conscrypt.getApplicationProtocol(sslSocket) : null;
   }

   @Override
   public boolean isSupported() {
      return okhttp3.internal.platform.ConscryptPlatform.Companion.isSupported();
   }

   @Override
   public void configureTlsExtensions(SSLSocket sslSocket, String hostname, List<? extends Protocol> protocols) {
      // Sockets that are not Conscrypt sockets are left unchanged.
      if (this.matchesSocket(sslSocket)) {
         Conscrypt.setUseSessionTickets(sslSocket, true);
         String[] protocolNames = Platform.Companion.alpnProtocolNames(protocols).toArray(new String[0]);
         Conscrypt.setApplicationProtocols(sslSocket, protocolNames);
      }

   }

   @Override
   public X509TrustManager trustManager(SSLSocketFactory sslSocketFactory) {
      return SocketAdapter.DefaultImpls.trustManager(this, sslSocketFactory);
   }

   @Override
   public boolean matchesSocketFactory(SSLSocketFactory sslSocketFactory) {
      return SocketAdapter.DefaultImpls.matchesSocketFactory(this, sslSocketFactory);
   }

   static {
      companion = new ConscryptPlatform.Companion(null);
      // create ignores the socket it is given and returns a fresh adapter each time.
      factory = new DeferredSocketAdapter.Factory() {
         @Override
         public boolean matchesSocket(SSLSocket sslSocket) {
            return okhttp3.internal.platform.ConscryptPlatform.Companion.isSupported() && Conscrypt.isConscrypt(sslSocket);
         }

         @Override
         public SocketAdapter create(SSLSocket sslSocket) {
            return new ConscryptPlatform();
         }
      };
   }
}
