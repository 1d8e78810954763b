/*
 * Registers Tink's AEAD configuration and the two local key managers once, when the class loads; a
 * GeneralSecurityException there becomes an ExceptionInInitializerError, so the class cannot be
 * used afterwards. The key managers are skipped when Tink is limited to FIPS-only primitives.
 */
package unnamed;

import com.google.crypto.tink.aead.AeadConfig;
import com.google.crypto.tink.config.internal.TinkFipsUtil;
import com.google.crypto.tink.proto.RegistryConfig;

import java.security.GeneralSecurityException;

public abstract class CryptoBootstrap {
   /**
    * Static fields initialise in textual order before the static block, so these type URLs are
    * read before registration runs.
    */
   public static final String aesKeyTypeUrl = (new AesKeyManager()).getKeyType();
   public static final String macKeyTypeUrl = (new MacKeyManager()).getKeyType();
   public static final RegistryConfig aeadRegistry = RegistryConfig.getDefaultInstance();
   public static final RegistryConfig macRegistry = RegistryConfig.getDefaultInstance();

   static {
      try {
         initialize();
      } catch (GeneralSecurityException e) {
         throw new ExceptionInInitializerError(e);
      }
   }

   public static void initialize() throws GeneralSecurityException {
      registerPrimitives();
   }

   public static void registerPrimitives() throws GeneralSecurityException {
      AeadConfig.register();
      if (!TinkFipsUtil.useOnlyFips()) {
         AesKeyManager.register(true);
         MacKeyManager.register(true);
      }

   }
}
