/*
 * Builds an ICipher from an algorithm name plus key material. Symmetric requests with an exact SM4
 * name get an SM4Cipher in the matching mode, and every other name goes to DefaultCipher. Two-key
 * requests get an SM2Cipher for "SM2" and otherwise an RSACipher.
 */
package fox.core.security;

import fox.core.security.cipher.DefaultCipher;
import fox.core.security.cipher.RSACipher;
import fox.core.security.cipher.SM2Cipher;
import fox.core.security.cipher.SM4Cipher;

public class CipherFactory {

    public static ICipher get(String algorithm, byte[] password) throws Exception {
        if (Algorithms.SM4_ALGORITHM_CBC.equals(algorithm)) {
            SM4Cipher cipher = new SM4Cipher();
            cipher.init(password, SM4Cipher.MODE_CBC);
            return cipher;
        } else if (Algorithms.SM4_ALGORITHM_ECB.equals(algorithm)) {
            SM4Cipher cipher = new SM4Cipher();
            cipher.init(password, SM4Cipher.MODE_ECB);
            return cipher;
        }

        // Any name other than the two SM4 strings lands here, so an unknown transformation fails
        // inside DefaultCipher's JCE lookup, not in this factory.
        ICipher cipher = new DefaultCipher(algorithm, password);
        return cipher;
    }

    public static ICipher get(String algorithm, byte[] publicKey, byte[] privateKey) throws Exception {
        if (Algorithms.SM2_ALGORITHM.equals(algorithm)) {
            SM2Cipher cipher = new SM2Cipher(publicKey, privateKey);
            return cipher;
        }

        // Any algorithm other than "SM2", including null, gets RSA.
        RSACipher cipher = new RSACipher(publicKey, privateKey);
        return cipher;
    }

}
