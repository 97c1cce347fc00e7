/*
 * A general symmetric cipher over the JCE. The key algorithm comes from the transformation prefix,
 * and in CBC modes the password's leading bytes also serve as the IV. Each encrypt or decrypt call
 * re-initialises the single Cipher object before processing the whole input.
 */
package fox.core.security.cipher;

import fox.core.security.ICipher;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DefaultCipher implements ICipher {

    private SecretKeySpec key;
    private Cipher cipher;
    private IvParameterSpec iv;

    public DefaultCipher(String algorithm, byte[] password) throws Exception {
        String keyAlgorithm = algorithm;

        // "DESede/CBC/PKCS5Padding" gives the key algorithm "DESede", while a bare "AES" is used
        // as it is.
        int index = algorithm.indexOf("/");
        if (index != -1) {
            keyAlgorithm = algorithm.substring(0, index);
        }

        this.key = new SecretKeySpec(password, keyAlgorithm);
        this.cipher = Cipher.getInstance(algorithm);
        // The IV is the first 16 password bytes for AES and the first 8 for DES and DESede,
        // matching their block sizes. The password must be at least that long.
        if (algorithm.toUpperCase().indexOf("CBC") != -1) {
            int ivLen = 8; // des
            if (keyAlgorithm.equals("AES")) {
                ivLen = 16;
            }

            this.iv = new IvParameterSpec(password, 0, ivLen);
        }
    }

    /**
     * Re-initialising on every call resets any state left by an earlier call, and every message
     * under one instance uses the same IV.
     */
    @Override
    public byte[] encrypt(byte[] content) throws Exception {
        if (this.iv != null) {
            cipher.init(Cipher.ENCRYPT_MODE, key, this.iv);
        } else {
            cipher.init(Cipher.ENCRYPT_MODE, key);
        }

        byte[] bytes = cipher.doFinal(content);
        return bytes;
    }

    @Override
    public byte[] decrypt(byte[] content) throws Exception {
        if (this.iv != null) {
            cipher.init(Cipher.DECRYPT_MODE, key, this.iv);
        } else {
            cipher.init(Cipher.DECRYPT_MODE, key);
        }

        byte[] bytes = cipher.doFinal(content);
        return bytes;
    }

}
