/*
 * Stand-in for the device's "AndroidKeyStore", which Robolectric lacks: KeyGenerator.AES alone, which takes
 * a KeyGenParameterSpec and gives a random AES key held in memory. Tests install it with Security.addProvider.
 */
package androidkeystore;

import android.security.keystore.KeyGenParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AndroidKeyStoreProvider extends Provider {

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for the device key store");
        put("KeyGenerator.AES", AesKeyGenerator.class.getName());
    }

    public static class AesKeyGenerator extends KeyGeneratorSpi {
        private int keySize = 128;

        @Override
        protected void engineInit(SecureRandom random) {
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec expected");
            int size = ((KeyGenParameterSpec) params).getKeySize();
            if (size > 0) keySize = size;
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            this.keySize = keySize;
        }

        @Override
        protected SecretKey engineGenerateKey() {
            byte[] key = new byte[keySize / 8];
            new SecureRandom().nextBytes(key);
            // Gives raw key bytes and ignores the spec's authentication and mode settings; the
            // real AndroidKeyStore keeps keys inside the store and enforces those settings.
            return new SecretKeySpec(key, "AES");
        }
    }
}
