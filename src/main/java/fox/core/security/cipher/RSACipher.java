/*
 * Adapts RSAUtil to ICipher. The constructor only stores the encoded keys, and each encrypt or
 * decrypt call rebuilds its key from those bytes, so a malformed key surfaces as an exception from
 * the call that uses it.
 */
package fox.core.security.cipher;

import fox.core.security.ICipher;
import fox.core.security.utils.RSAUtil;

/**
 * RSA with an X.509 public key (encrypt) and a PKCS#8 private key (decrypt).
 */
public class RSACipher implements ICipher {

    private byte[] publicKey;
    private byte[] privateKey;

    public RSACipher(byte[] publicKey, byte[] privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    @Override
    public byte[] encrypt(byte[] content) throws Exception {
        return RSAUtil.publicEncrypt(RSAUtil.getPublicKey(this.publicKey), content);
    }

    @Override
    public byte[] decrypt(byte[] content) throws Exception {
        return RSAUtil.privateDecrypt(RSAUtil.getPrivateKey(this.privateKey), content);
    }

}
