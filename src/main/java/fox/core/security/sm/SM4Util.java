/*
 * Encrypts and decrypts byte arrays with SM4. The four public methods all delegate to crypt and
 * differ only in direction and mode.
 */
package fox.core.security.sm;

import java.util.Arrays;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * SM4 (GB/T 32907, BouncyCastle's engine) with PKCS#7 padding over a 16-byte key; in CBC mode the
 * key also serves as the IV, as DefaultCipher takes its IV from the key.
 */
public class SM4Util {

    private static byte[] crypt(byte[] key, byte[] data, boolean encrypt, boolean cbc) throws InvalidCipherTextException {
        BlockCipher engine = cbc ? CBCBlockCipher.newInstance(new SM4Engine()) : new SM4Engine();
        // In CBC mode the key doubles as the IV, so it has to be 16 bytes, SM4's block size.
        CipherParameters params = cbc ? new ParametersWithIV(new KeyParameter(key), key) : new KeyParameter(key);
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(engine, new PKCS7Padding());
        cipher.init(encrypt, params);
        // getOutputSize gives an upper bound. Encrypting 20 bytes yields 32 after padding, while
        // decrypting those 32 yields 20, so the buffer is trimmed to the real length afterwards.
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        int len = cipher.processBytes(data, 0, data.length, out, 0);
        // doFinal adds the padding when encrypting and checks and strips it when decrypting; a
        // wrong key or damaged data usually fails that check with InvalidCipherTextException.
        len += cipher.doFinal(out, len);
        return Arrays.copyOf(out, len);
    }

    public static byte[] encryptData_ECB(byte[] key, byte[] data) throws InvalidCipherTextException {
        return crypt(key, data, true, false);
    }

    public static byte[] decryptData_ECB(byte[] key, byte[] data) throws InvalidCipherTextException {
        return crypt(key, data, false, false);
    }

    public static byte[] encryptData_CBC(byte[] key, byte[] data) throws InvalidCipherTextException {
        return crypt(key, data, true, true);
    }

    public static byte[] decryptData_CBC(byte[] key, byte[] data) throws InvalidCipherTextException {
        return crypt(key, data, false, true);
    }
}
