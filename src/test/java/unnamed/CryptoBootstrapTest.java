/*
 * Checks that after CryptoBootstrap.initialize, Tink can build an AES-GCM AEAD and an HMAC-SHA256
 * MAC from freshly generated keysets, and that each one round-trips a short input.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.crypto.tink.Aead;
import com.google.crypto.tink.KeysetHandle;
import com.google.crypto.tink.Mac;
import com.google.crypto.tink.aead.AesGcmKeyManager;
import com.google.crypto.tink.mac.HmacKeyManager;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

/** CryptoBootstrap registers Tink's AEAD and MAC primitives. */
public class CryptoBootstrapTest {

    @Test
    public void registeredKeyManagersGiveWorkingPrimitives() throws Exception {
        assertEquals("type.googleapis.com/google.crypto.tink.AesGcmKey", CryptoBootstrap.aesKeyTypeUrl);
        // initialize runs before any getPrimitive call, because Tink only builds primitives for
        // key types whose managers are registered.
        CryptoBootstrap.initialize();

        byte[] plain = "tunnel".getBytes(StandardCharsets.UTF_8);
        Aead aead = KeysetHandle.generateNew(AesGcmKeyManager.aes128GcmTemplate()).getPrimitive(Aead.class);
        // Encryption and decryption both use a null associated data argument, so the round trip
        // must give back the same bytes.
        assertArrayEquals(plain, aead.decrypt(aead.encrypt(plain, null), null));

        Mac mac = KeysetHandle.generateNew(HmacKeyManager.hmacSha256Template()).getPrimitive(Mac.class);
        // verifyMac returns nothing and throws on mismatch, so reaching the end of the test is the
        // check.
        mac.verifyMac(mac.computeMac(plain), plain);
    }
}
