package fox.core.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import fox.core.util.ByteUtil;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class CipherFactoryTest {

    private static final byte[] KEY = "1234567890abcdef".getBytes(StandardCharsets.US_ASCII);

    @Test
    public void encryptThenDecryptGivesTheContentBack() throws Exception {
        byte[] plain = "hello, 你好".getBytes(StandardCharsets.UTF_8);
        for (String algorithm : new String[] {"SM4/ECB", "SM4/CBC", "AES"}) {
            ICipher cipher = CipherFactory.get(algorithm, KEY);
            byte[] secret = cipher.encrypt(plain);
            assertFalse(algorithm, Arrays.equals(plain, Arrays.copyOf(secret, plain.length)));
            assertEquals(algorithm, 0, secret.length % 16);
            assertEquals(algorithm, "hello, 你好", new String(CipherFactory.get(algorithm, KEY).decrypt(secret), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void sm4GivesTheStandardsCipherText() throws Exception {
        // GB/T 32907-2016, appendix A.1: key and plain text 0123456789ABCDEFFEDCBA9876543210
        byte[] v = ByteUtil.hex2Bytes("0123456789ABCDEFFEDCBA9876543210");
        byte[] secret = CipherFactory.get("SM4/ECB", v).encrypt(v);
        assertEquals("681EDF34D206965E86B3E94F536E4246", ByteUtil.bytes2Hex(Arrays.copyOf(secret, 16)));
        assertEquals(32, secret.length); // a whole block of PKCS#7 padding follows
    }

    @Test
    public void sm4RefusesAKeyThatIsNot16Bytes() throws Exception {
        try {
            CipherFactory.get("SM4/ECB", "12345".getBytes(StandardCharsets.US_ASCII)).encrypt(KEY);
            fail("a 5-byte SM4 key was taken");
        } catch (IllegalArgumentException expected) {
            assertEquals("SM4 key must be 16 bytes, not 5", expected.getMessage());
        }
    }
}
