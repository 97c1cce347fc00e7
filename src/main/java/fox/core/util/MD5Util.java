/*
 * Hashes bytes, streams or files with MD5 and lower-cases ByteUtil's upper-case hex output.
 */
package fox.core.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as 32 lower-case hex digits.
 */
public class MD5Util {

    /**
     * Each call returns a fresh MessageDigest, so separate calls share no digest state. A missing
     * algorithm becomes an unchecked exception.
     */
    private static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String digestMD5(byte[] bytes) {
        return ByteUtil.bytes2Hex(md5().digest(bytes)).toLowerCase();
    }

    /**
     * Reads the stream to its end in 8 KB chunks but leaves it open, so the caller still owns it.
     */
    public static String digestMD5(InputStream in) throws IOException {
        MessageDigest md = md5();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            md.update(buf, 0, n);
        }
        return ByteUtil.bytes2Hex(md.digest()).toLowerCase();
    }

    public static String digestMD5(File file) throws Exception {
        // This overload opens the file itself, so it closes the stream in finally even when
        // hashing fails.
        InputStream in = new FileInputStream(file);
        try {
            return digestMD5(in);
        } finally {
            in.close();
        }
    }
}
