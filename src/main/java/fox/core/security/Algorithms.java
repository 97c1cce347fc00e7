/*
 * Constant transformation names in the JCE form algorithm/mode/padding. They are inherited by
 * every ICipher, and CipherFactory uses them to pick a cipher implementation.
 */
package fox.core.security;

public interface Algorithms {


    String RSA_ALGORITHM = "RSA/ECB/PKCS1Padding";
    String SM2_ALGORITHM = "SM2";

    String AES_ALGORITHM_ECB = "AES/ECB/PKCS5Padding";
    String AES_ALGORITHM_CBC = "AES/CBC/PKCS5Padding";
    String AES_ALGORITHM_CBC_NoPadding = "AES/CBC/NoPadding";

    String DES_ALGORITHM_ECB = "DES/ECB/PKCS5Padding";
    String DES_ALGORITHM_CBC = "DES/CBC/PKCS5Padding";
    String DES_ALGORITHM_CBC_NoPadding = "DES/CBC/NoPadding";

    String DESede_ALGORITHM_ECB = "DESede/ECB/PKCS5Padding";
    String DESede_ALGORITHM_CBC = "DESede/CBC/PKCS5Padding";
    String DESede_ALGORITHM_CBC_NoPadding = "DESede/CBC/NoPadding";

    /**
     * The SM4 names have no padding part, and CipherFactory compares against these exact strings
     * to route them to SM4Cipher instead of the JCE.
     */
    String SM4_ALGORITHM_ECB = "SM4/ECB";
    String SM4_ALGORITHM_CBC = "SM4/CBC";

}
