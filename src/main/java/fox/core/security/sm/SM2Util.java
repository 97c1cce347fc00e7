package fox.core.security.sm;

import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PublicKeyFactory;

import java.security.SecureRandom;

/**
 * SM2 public-key encryption (GB/T 32918), cipher text in C1C3C2 order. The keys are encoded as
 * SecurityKeyHelper.generatePairKey makes them: the public key X.509, the private key PKCS#8.
 */
public class SM2Util {

    public static byte[] encrypt(byte[] publicKey, byte[] data) throws Exception {
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        // A fresh SecureRandom makes the same data encrypt differently each time.
        engine.init(true, new ParametersWithRandom(PublicKeyFactory.createKey(publicKey), new SecureRandom()));
        // All the data goes through in one call. The output is C1, then C3, then C2.
        return engine.processBlock(data, 0, data.length);
    }

    public static byte[] decrypt(byte[] privateKey, byte[] data) throws Exception {
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        // Decryption uses the same C1C3C2 order. Text in any other order fails.
        engine.init(false, PrivateKeyFactory.createKey(privateKey));
        return engine.processBlock(data, 0, data.length);
    }
}
