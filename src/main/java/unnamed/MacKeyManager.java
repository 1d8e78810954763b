package unnamed;

import com.google.crypto.tink.mac.HmacKeyManager;

import java.security.GeneralSecurityException;

/**
 * HMAC keys, kept by Tink's HmacKeyManager.
 */
public final class MacKeyManager {
    public String getKeyType() {
        return "type.googleapis.com/google.crypto.tink.HmacKey";
    }

    /**
     * Registers Tink's HMAC key manager; newKeyAllowed lets the registry make new keys.
     */
    public static void register(boolean newKeyAllowed) throws GeneralSecurityException {
        HmacKeyManager.register(newKeyAllowed);
    }
}
