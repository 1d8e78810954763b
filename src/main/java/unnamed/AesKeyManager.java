package unnamed;

import com.google.crypto.tink.aead.AesGcmKeyManager;

import java.security.GeneralSecurityException;

/**
 * AES-GCM keys, kept by Tink's AesGcmKeyManager.
 */
public final class AesKeyManager {
    public String getKeyType() {
        return "type.googleapis.com/google.crypto.tink.AesGcmKey";
    }

    /**
     * Registers Tink's AES-GCM key manager; newKeyAllowed lets the registry make new keys.
     */
    public static void register(boolean newKeyAllowed) throws GeneralSecurityException {
        AesGcmKeyManager.register(newKeyAllowed);
    }
}
