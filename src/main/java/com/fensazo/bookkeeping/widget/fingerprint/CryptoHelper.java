/*
 * Prepares the cipher that a fingerprint prompt unlocks: the constructor makes an AES key in the
 * Android key store that requires user authentication, initializes an AES/CBC/PKCS7 encrypt cipher
 * with it, wraps the cipher in a CryptoObject and hands that to the callback before returning.
 * getCryptoObject then returns that object until destroy sets it to null.
 */
package com.fensazo.bookkeeping.widget.fingerprint;

import android.annotation.TargetApi;
import android.hardware.fingerprint.FingerprintManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

@TargetApi(23)
public class CryptoHelper {
    private static final String KEY_NAME = "fingerprint_key";
    private FingerprintManager.CryptoObject cryptoObject;

    public CryptoHelper(Callback callback) throws Exception {
        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_NAME,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .setUserAuthenticationRequired(true)
                .build());
        SecretKey key = keyGenerator.generateKey();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        cryptoObject = new FingerprintManager.CryptoObject(cipher);
        // If any step above throws, the constructor fails and the callback is never called.
        callback.onCryptoObjectCreated(cryptoObject);
    }

    public FingerprintManager.CryptoObject getCryptoObject() {
        return cryptoObject;
    }

    public void destroy() {
        cryptoObject = null;
    }

    public interface Callback {
        void onCryptoObjectCreated(FingerprintManager.CryptoObject cryptoObject);
    }
}
