package fox.core.security.sm;

/**
 * SM4 with PKCS#7 padding over a 16-byte key; in CBC mode the key also serves as the IV, as
 * DefaultCipher takes its IV from the key.
 */
public class SM4Util {

    private static byte[] crypt(byte[] key, byte[] data, int mode, boolean cbc) {
        SM4_Context ctx = new SM4_Context();
        ctx.isPadding = true;
        ctx.mode = mode;
        SM4 sm4 = new SM4();
        sm4.setKey(ctx, key);
        if (cbc) {
            return sm4.cryptCBC(ctx, key, data);
        }
        return sm4.cryptECB(ctx, data);
    }

    public static byte[] encryptData_ECB(byte[] key, byte[] data) {
        return crypt(key, data, SM4.SM4_ENCRYPT, false);
    }

    public static byte[] decryptData_ECB(byte[] key, byte[] data) {
        return crypt(key, data, SM4.SM4_DECRYPT, false);
    }

    public static byte[] encryptData_CBC(byte[] key, byte[] data) {
        return crypt(key, data, SM4.SM4_ENCRYPT, true);
    }

    public static byte[] decryptData_CBC(byte[] key, byte[] data) {
        return crypt(key, data, SM4.SM4_DECRYPT, true);
    }
}
