/*
 * Process-wide holder of the cipher settings. The single instance is built eagerly and reads the
 * algorithm name and master key (zmk) from private preferences, falling back to a key from native
 * code. It also reads a set of scope names from configuration. Setters change the in-memory values
 * and persist them, and each getCipher call builds a new cipher with the algorithm current at that
 * moment.
 */
package fox.core.security;

import android.content.SharedPreferences;
import android.content.res.Resources;

import fox.core.R;
import fox.core.preference.ConfigPreference;
import fox.core.util.ByteUtil;
import fox.core.util.StringUtil;
import fox.ninetales.FXPlatform;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityManager {

    static {
        System.loadLibrary("native-security-lib");
    }

    /**
     * Used as the name of the SharedPreferences file.
     */
    private final static String mark = "fox.core.security";
    private static Logger logger = LoggerFactory.getLogger(SecurityManager.class);
    private static SecurityManager instance = new SecurityManager();

    /**
     * This initial value is always replaced in the constructor, where the default becomes SM4 ECB.
     */
    private String algorithm = Algorithms.AES_ALGORITHM_CBC;
    private Set<String> scopes = new HashSet<String>();

    private byte[] zmk;

    private SecurityManager() {
        SharedPreferences pref = this.getPreferences();

        this.algorithm = pref.getString("algorithm", Algorithms.SM4_ALGORITHM_ECB);
        try {
            // The native key is only a default, and a stored "zmk" hex string takes precedence
            // over it.
            String defaultZMK = keyFromJNI();
            String zmk = pref.getString("zmk", defaultZMK);
            this.zmk = ByteUtil.hex2Bytes(zmk);

            FXPlatform platform = FXPlatform.getInstance();
            Resources res = platform.getMainActivity().getResources();
            String defaultScope = res.getString(R.string.fox_core_security_scopes);

            // The value may be wrapped in brackets: "[local,cache]" becomes "local,cache" and then
            // {"LOCAL", "CACHE"}. An empty string makes charAt(0) throw, which lands in the catch
            // below.
            String s = ConfigPreference.getInstance().getString("security", "scopes", defaultScope);
            int len = s.length();
            if (s.charAt(0) == '[' && s.charAt(len - 1) == ']') {
                s = s.substring(1, len - 1);
            }
            String scopeNames[] = StringUtil.split(s, ",");
            for (int i = 0; i < scopeNames.length; i++) {
                scopes.add(scopeNames[i].toUpperCase());
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    private SharedPreferences getPreferences() {
        FXPlatform platform = FXPlatform.getInstance();
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences pref = platform.getMainActivity().getSharedPreferences(mark, 0);
        return pref;
    }

    public static SecurityManager getInstance() {
        return instance;
    }

    /**
     * The new value takes effect immediately in memory, while apply() writes the preference
     * asynchronously.
     */
    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;

        SharedPreferences pref = this.getPreferences();
        pref.edit().putString("algorithm", algorithm).apply();
    }

    /**
     * The preference is written only after the hex parses, so an invalid string leaves the stored
     * key unchanged.
     */
    public void setZMK(String zmk) throws IllegalPasswordException {
        try {
            this.zmk = ByteUtil.hex2Bytes(zmk);
        } catch (Exception e) {
            throw new IllegalPasswordException(e.getMessage(), e);
        }

        SharedPreferences pref = this.getPreferences();
        pref.edit().putString("zmk", zmk).apply();
    }

    public ICipher getPublicCipher() throws Exception {
        ICipher cipher = CipherFactory.get(this.algorithm, this.zmk);
        return cipher;
    }

    public ICipher getCipher(String zpk) throws Exception {
        byte[] zpkBytes = ByteUtil.hex2Bytes(zpk);
        ICipher cipher = this.getCipher(zpkBytes);
        return cipher;
    }

    public ICipher getCipher(SecKeyPair pair) throws Exception {
        ICipher cipher = this.getCipher(pair.getKey());
        return cipher;
    }

    /**
     * The algorithm is read at call time, so the same key bytes give a different cipher after
     * setAlgorithm.
     */
    public ICipher getCipher(byte[] zpk) throws Exception {
        ICipher cipher = CipherFactory.get(this.algorithm, zpk);
        return cipher;
    }

    /**
     * Scopes are stored in upper case, so this lookup ignores case; for example "local" matches
     * "LOCAL". A null scope throws.
     */
    public boolean contains(String scope) {
        scope = scope.toUpperCase();
        return this.scopes.contains(scope);
    }

    /**
     * Uses the enum constant's name(), so the configured scope names must match those constant
     * names, ignoring case.
     */
    public boolean contains(SecurityScope scope) {
        String s = scope.name();
        return this.contains(s);
    }

    public native String keyFromJNI();

}
