/*
 * Runs the cipher and security bridge plugins and the file accessor's encryption by calling each
 * plugin's execute directly, against an FXInterface built on a Robolectric activity.
 * SecurityManager is a singleton held in a private static "instance" field. setUp saves that field
 * and tearDown restores it and resets ConfigPreference, so state set by one test does not reach
 * the next. startSecurityManager writes the zmk preference and installs a new instance through the
 * private constructor, so the manager reads the current preferences and settings. Each reply is
 * parsed as JSON, with code 0 for success and 2 for an error.
 */
package fox.core.plugins.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;

import fox.core.preference.ConfigPreference;
import fox.core.resource.FileAccessor;
import fox.core.security.CipherFactory;
import fox.core.security.ICipher;
import fox.core.security.SecurityKeyHelper;
import fox.core.security.SecurityManager;
import fox.core.util.ByteUtil;
import fox.ninetales.FXCallbackContext;
import fox.ninetales.FXInterface;
import fox.ninetales.FXPlatform;
import fox.ninetales.FXPlugin;
import fox.ninetales.FXPluginResult;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The cipher and security plugins, and the IO scope's streams. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SecurityPluginsTest {
    /**
     * Thirty-two hex digits decode to 16 bytes, the 128-bit key size that SM4 takes.
     */
    private static final String ZMK = "00112233445566778899AABBCCDDEEFF";
    private FXInterface fxi;
    private Field instance;
    private Object original;

    @Before
    public void setUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        fxi = new FXInterface(activity, null, null);
        // The platform is initialised with this interface before any plugin is set up against it.
        FXPlatform.getInstance().privateInitialize(fxi);
        instance = SecurityManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The singleton in place before the test, put back in tearDown.
        original = instance.get(null);
    }

    @After
    public void tearDown() throws Exception {
        instance.set(null, original);
        // Clears settings such as the security scopes written during a test.
        ConfigPreference.getInstance().reset();
    }

    /** SecurityManager as a new app process makes it, from the preferences and settings now. */
    private void startSecurityManager(String zmk) throws Exception {
        if (zmk != null) {
            // commit writes synchronously, so the constructor below already finds the zmk; with a
            // null zmk, nothing is written and the manager starts without a key.
            fxi.getActivity().getSharedPreferences("fox.core.security", 0).edit().putString("zmk", zmk).commit();
        }
        Constructor<SecurityManager> c = SecurityManager.class.getDeclaredConstructor();
        c.setAccessible(true);
        // Replaces the singleton, so later getInstance calls use the manager just built.
        instance.set(null, c.newInstance());
    }

    private JSONObject call(FXPlugin plugin, String service, String action, FXCallbackContext context, Object... args) throws Exception {
        // Each helper call uses a new plugin, bound to its service name and the shared interface
        // before execute runs.
        plugin.privateInitialize(service, fxi, null, null);
        return new JSONObject(plugin.execute(action, new JSONArray(Arrays.asList(args)), context).toString());
    }

    private JSONObject cipher(String action, Object... args) throws Exception {
        // A synchronous context (second argument false), so execute itself returns the reply
        // parsed here.
        return call(new CipherProxy(), "cipher", action, new FXCallbackContext(null, false, ""), args);
    }

    private JSONObject security(String action, Object... args) throws Exception {
        return call(new SecurityProxy(), "security", action, new FXCallbackContext(null, false, ""), args);
    }

    @Test
    public void cipherEncryptsToHexThatDecryptsBack() throws Exception {
        for (String algorithm : new String[] {"SM4/ECB", "SM4/CBC", "AES"}) {
            // The arguments are algorithm, 16-character key and plain text. "hello, 你好" is 13
            // UTF-8 bytes (7 ASCII plus two 3-byte characters), which pads to one 16-byte block,
            // or 32 hex characters.
            JSONObject secret = cipher("encrypt", algorithm, "1234567890abcdef", "hello, 你好");
            assertEquals(algorithm, 0, secret.getInt("code"));
            assertEquals(algorithm, 32, secret.getString("data").length());
            JSONObject plain = cipher("decrypt", algorithm, "1234567890abcdef", secret.getString("data"));
            assertEquals(algorithm, "hello, 你好", plain.getString("data"));
        }
        // The 32-character plain text is two identical 16-byte blocks, so the first two cipher
        // blocks (hex 0–32 and 32–64) can be compared.
        String ecb = cipher("encrypt", "SM4/ECB", "1234567890abcdef", "0123456789abcdef0123456789abcdef").getString("data");
        String cbc = cipher("encrypt", "SM4/CBC", "1234567890abcdef", "0123456789abcdef0123456789abcdef").getString("data");
        assertEquals(ecb.substring(0, 32), ecb.substring(32, 64)); // equal blocks: equal cipher text
        assertNotEquals(cbc.substring(0, 32), cbc.substring(32, 64)); // chained
    }

    @Test
    public void sm4GivesTheStandardsCipherText() throws Exception {
        // GB/T 32907-2016, appendix A.1: key and plain text 0123456789ABCDEFFEDCBA9876543210
        byte[] v = ByteUtil.hex2Bytes("0123456789ABCDEFFEDCBA9876543210");
        // The same 16 bytes serve as both key and plain text; only the first block is compared
        // with the expected value.
        byte[] secret = CipherFactory.get("SM4/ECB", v).encrypt(v);
        assertEquals("681724659AD7369F15415D6FA097077E", ByteUtil.bytes2Hex(Arrays.copyOf(secret, 16)));
        assertEquals(32, secret.length); // a whole block of PKCS#7 padding follows
    }

    @Test
    public void cipherWithAKeyOfTheWrongLengthAnswersAnError() throws Exception {
        // A 5-character key is rejected before any encryption, with code 2.
        JSONObject res = cipher("encrypt", "SM4/ECB", "12345", "hello");
        assertEquals(2, res.getInt("code"));
        assertEquals("SM4 requires a 128 bit key", res.getString("message"));

        final List<Object[]> replies = new ArrayList<Object[]>();
        // An asynchronous context with id "7" whose callback records each status and data, so the
        // error must arrive through the callback rather than the return value.
        FXCallbackContext async = new FXCallbackContext(null, true, "7") {
            @Override
            public void callback(boolean keep, FXPluginResult.Status status, Object data) {
                replies.add(new Object[] {status, data});
            }
        };
        call(new CipherProxy(), "cipher", "decrypt", async, "SM4/CBC", "12345", "00");
        // Exactly one callback, with ERROR status and code 2 in its data.
        assertEquals(1, replies.size());
        assertEquals(FXPluginResult.Status.ERROR, replies.get(0)[0]);
        assertEquals(2, new JSONObject(replies.get(0)[1].toString()).getInt("code"));
    }

    @Test
    public void cipherDecryptWithAWrongKeyAnswersAnError() throws Exception {
        String secret = cipher("encrypt", "SM4/ECB", "0123456789abcdef", "hello").getString("data");
        // the last byte this key decrypts to looks like padding; the rest of the padding does not
        JSONObject res = cipher("decrypt", "SM4/ECB", "0000000000000004", secret);
        assertEquals(2, res.getInt("code"));
        assertEquals("pad block corrupted", res.getString("message"));
    }

    @Test
    public void sm2KeysThatTheAppMakesRoundTrip() throws Exception {
        Map<Integer, byte[]> pair = SecurityKeyHelper.generatePairKey("SM2", 256);
        // The map's entries 0 and 1 from the generated pair build one SM2 cipher that must decrypt
        // its own output.
        ICipher sm2 = CipherFactory.get("SM2", pair.get(0), pair.get(1));
        assertEquals("hello", new String(sm2.decrypt(sm2.encrypt("hello".getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8));
    }

    @Test
    public void securityEncryptsWithTheZmkPreference() throws Exception {
        startSecurityManager(ZMK);
        JSONObject secret = security("encrypt", "hello, 你好");
        assertEquals(0, secret.getInt("code"));
        // The expected result is SM4/ECB under the zmk's bytes, hex-encoded; the plugin's output
        // must match it exactly.
        byte[] expected = CipherFactory.get("SM4/ECB", ByteUtil.hex2Bytes(ZMK)).encrypt("hello, 你好".getBytes(StandardCharsets.UTF_8));
        assertEquals(ByteUtil.bytes2Hex(expected), secret.getString("data"));
        assertEquals("hello, 你好", security("decrypt", secret.getString("data")).getString("data"));
    }

    @Test
    public void securityWithoutAKeyAnswersAnError() throws Exception {
        // No zmk preference is written, so the manager has no key.
        startSecurityManager(null);
        JSONObject res = security("encrypt", "hello");
        assertEquals(2, res.getInt("code"));
        // Decrypting also fails with code 2 when there is no key.
        assertEquals(2, security("decrypt", "00112233445566778899AABBCCDDEEFF").getInt("code"));
    }

    @Test
    public void filesAreStoredEncryptedInTheIOScope() throws Exception {
        // The scopes are set before the manager is built, since it takes them from the settings
        // when constructed; IO among them makes file access encrypt.
        ConfigPreference.getInstance().putString("security", "scopes", "[Http,IO]");
        startSecurityManager(ZMK);
        FileAccessor files = FileAccessor.getInstance();
        File file = new File(fxi.getActivity().getFilesDir(), "secret.txt");
        // Written through the accessor, which encrypts under the IO scope.
        files.setContentAsString(file, "hello, 你好", "UTF-8");
        byte[] stored = Files.readAllBytes(file.toPath());
        // The file holds the raw SM4/ECB bytes under the zmk, not hex.
        assertArrayEquals(CipherFactory.get("SM4/ECB", ByteUtil.hex2Bytes(ZMK)).encrypt("hello, 你好".getBytes(StandardCharsets.UTF_8)), stored);
        // Reading through the accessor decrypts back to the plain text.
        assertEquals("hello, 你好", files.getContentAsString(file, "UTF-8"));
    }
}
