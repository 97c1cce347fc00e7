/*
 * Wraps SM2Util with a stored key pair: encryption uses only the public key and decryption only
 * the private key.
 */
package fox.core.security.cipher;

import fox.core.security.ICipher;
import fox.core.security.sm.SM2Util;

public class SM2Cipher implements ICipher {

    private byte[] publicKey;
    private byte[] privateKey;


    public SM2Cipher(byte[] publicKey, byte[] privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }


    @Override
    public byte[] encrypt(byte[] content) throws Exception {
        byte[] bytes = SM2Util.encrypt(this.publicKey, content);
        return bytes;
    }

    @Override
    public byte[] decrypt(byte[] content) throws Exception {
        byte[] bytes = SM2Util.decrypt(this.privateKey, content);
        return bytes;
    }


}
