/*
 * The common contract for the symmetric and key-pair ciphers: byte arrays in, byte arrays out.
 */
package fox.core.security;

public interface ICipher extends Algorithms {

    byte[] encrypt(byte[] content) throws Exception;

    byte[] decrypt(byte[] content) throws Exception;

}
