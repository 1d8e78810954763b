package unnamed;

import java.security.GeneralSecurityException;

public abstract class CryptoBootstrap {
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
      BaseConfig.register();
      if (!FipsMode.useOnlyFips()) {
         AesKeyManager.register(true);
         MacKeyManager.register(true);
      }

   }
}
