/*
 * Generates random keys and turns lists of named keys to and from text. Symmetric keys come from
 * the JCE KeyGenerator, key pairs from KeyPairGenerator. generateDesKeyPairs builds named keys
 * through generateDesKey, and toString and fromString convert such lists to the
 * "name=hex;name=hex" text that SecKeyPair parses.
 */
package fox.core.security;

import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class SecurityKeyHelper {

    public static final String AES    = "AES";
    public static final String DES    = "DES";
    public static final String DESede = "DESede";
    public static final String RSA    = "RSA";
    public static final String SM2    = "SM2";
    public static final String SM4    = "SM4";

    public static byte[] generateDesKey(String algorithm, int length) throws Exception {
        // The JCE has no SM4 generator here, so for SM4 a 128-bit AES key is generated and its 16
        // encoded bytes are returned as the SM4 key. Any other length throws before any generation
        // happens.
        if (SM4.equals(algorithm)) {
            if (length != 128) {
                throw new Exception("key size must be 128");
            }
            KeyGenerator kgen = KeyGenerator.getInstance(AES);
            kgen.init(length);
            SecretKey skey = kgen.generateKey();
            byte[] bytes = skey.getEncoded();
            return bytes;
        }

        // For every other name, the algorithm string is passed straight to KeyGenerator, so it
        // must be a bare key algorithm such as "AES" or "DESede", not a full transformation.
        KeyGenerator kgen = KeyGenerator.getInstance(algorithm);
        kgen.init(length);
        SecretKey skey = kgen.generateKey();
        byte[] bytes = skey.getEncoded();
        return bytes;
    }

    /**
     * Returns the encoded keys keyed by index: 0 holds the public key and 1 the private key.
     * keySize is passed unchanged to the generator, for example 2048 for RSA.
     */
    public static Map<Integer, byte[]> generatePairKey(String algorithm, int keySize) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(algorithm);
        kpg.initialize(keySize);
        KeyPair keyPair = kpg.generateKeyPair();

        Key publicKey = keyPair.getPublic();
        byte[] publicKeyBytes = publicKey.getEncoded();

        Key privateKey = keyPair.getPrivate();
        byte[] privateKeyBytes = privateKey.getEncoded();

        Map<Integer, byte[]> keyPairMap = new HashMap<>();
        keyPairMap.put(0, publicKeyBytes);
        keyPairMap.put(1, privateKeyBytes);

        return keyPairMap;
    }

    /**
     * Each key gets a random UUID string as its name, so names are unique in practice. pairSize 0
     * yields an empty list.
     */
    public static List<SecKeyPair> generateDesKeyPairs(String algorithm, int length, int pairSize) throws Exception {
        List<SecKeyPair> list = new ArrayList<SecKeyPair>();

        for (int i = 0; i < pairSize; i++) {
            String name = UUID.randomUUID().toString();
            byte[] keyBytes = generateDesKey(algorithm, length);

            SecKeyPair pair = new SecKeyPair(name, keyBytes);
            list.add(pair);
        }

        return list;
    }

    /**
     * Each pair is written with a trailing ';' and the last one is cut off, so two pairs give
     * "a=0A;b=0B". An empty list makes substring(0, -1) throw.
     */
    public static String toString(List<SecKeyPair> list) {
        StringBuilder sb = new StringBuilder();
        int size = list.size();
        for (int i = 0; i < size; i++) {
            SecKeyPair pair = list.get(i);
            String s = pair.toString();
            sb.append(s);
            sb.append(";");
        }

        String s = sb.substring(0, sb.length() - 1);
        return s;
    }

    /**
     * Inverse of toString. Each ';'-separated entry is trimmed and parsed by SecKeyPair(String),
     * so one malformed entry makes the whole call throw.
     */
    public static List<SecKeyPair> fromString(String s) {
        List<SecKeyPair> list = new ArrayList<SecKeyPair>();
        String pairs[] = s.split(";");
        for (int i = 0; i < pairs.length; i++) {
            SecKeyPair pair = new SecKeyPair(pairs[i].trim());
            list.add(pair);
        }
        return list;
    }

}
