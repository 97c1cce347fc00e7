/*
 * Delegates to SM4Util in ECB or CBC mode, with the key and mode supplied by init, which
 * CipherFactory calls right after construction.
 */
package fox.core.security.cipher;

import fox.core.security.ICipher;
import fox.core.security.sm.SM4Util;

public class SM4Cipher implements ICipher {

    public static final int MODE_ECB = 1;
    public static final int MODE_CBC = 2;

    private byte[] secKey;
    private int secMode;


    /**
     * Must run before encrypt or decrypt; until then secKey is null and secMode is 0.
     */
    public void init(byte[] secKey, int secMode) {
        this.secKey = secKey;
        this.secMode = secMode;
    }

    @Override
    public byte[] encrypt(byte[] content) throws Exception {
        // Any mode other than MODE_ECB, including the unset 0, takes the CBC path.
        if (this.secMode == MODE_ECB) {
            return SM4Util.encryptData_ECB(this.secKey, content);
        } else {
            return SM4Util.encryptData_CBC(this.secKey, content);
        }
    }

    @Override
    public byte[] decrypt(byte[] content) throws Exception {
        if (this.secMode == MODE_ECB) {
            return SM4Util.decryptData_ECB(this.secKey, content);
        } else {
            return SM4Util.decryptData_CBC(this.secKey, content);
        }
    }


}
