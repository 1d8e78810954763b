package unnamed;

import java.util.Collection;
import java.util.List;

import javax.net.ssl.SSLSocket;

import org.conscrypt.Conscrypt;

import okhttp3.internal.platform.Platform;

public final class ConscryptPlatform implements SocketAdapter {
   public static final ConscryptPlatform.Companion companion;
   public static final DeferredSocketAdapter.Factory factory;

   public static final class Companion {
      public Companion() {
      }

      public final DeferredSocketAdapter.Factory getFactory() {
         return ConscryptPlatform.getFactory();
      }

      public Companion(ConstructorMarker constructorMarker) {
         this();
      }
   }

   public ConscryptPlatform() {
   }

   public static final DeferredSocketAdapter.Factory getFactory() {
      return factory;
   }

   @Override
   public boolean isConscrypt(SSLSocket sslSocket) {
      return Conscrypt.isConscrypt(sslSocket);
   }

   @Override
   public String getSelectedProtocol(SSLSocket sslSocket) {
      return this.isConscrypt(sslSocket) ? Conscrypt.getApplicationProtocol(sslSocket) : (String)null;
   }

   @Override
   public boolean isSupported() {
      return okhttp3.internal.platform.ConscryptPlatform.Companion.isSupported();
   }

   @Override
   public void configureTls(SSLSocket sslSocket, String hostname, List protocols) {
      if (this.isConscrypt(sslSocket)) {
         Conscrypt.setUseSessionTickets(sslSocket, true);
         String[] protocolNames = (String[])((Collection)Platform.Companion.alpnProtocolNames(protocols)).toArray(new String[0]);
         Conscrypt.setApplicationProtocols(sslSocket, protocolNames);
      }

   }

   static {
      companion = new ConscryptPlatform.Companion((ConstructorMarker)null);
      factory = (DeferredSocketAdapter.Factory)(new DeferredSocketAdapter.Factory() {
         @Override
         public boolean matchesSocket(SSLSocket sslSocket) {
            return okhttp3.internal.platform.ConscryptPlatform.Companion.isSupported() && Conscrypt.isConscrypt(sslSocket);
         }

         @Override
         public SocketAdapter create(SSLSocket sslSocket) {
            return (SocketAdapter)(new ConscryptPlatform());
         }
      });
   }
}
