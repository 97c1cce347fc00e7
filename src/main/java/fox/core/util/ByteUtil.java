/*
 * Converts between bytes and upper-case hex text, big-endian int and long values, and UTF-8
 * key=value text. The int and long methods share read and write, which walk the bytes most
 * significant first. bytes2Map splits lines with StringUtil.split, so empty lines never reach the
 * parser.
 */
package fox.core.util;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Hex text and big-endian numbers to and from bytes.
 */
public class ByteUtil {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static String bytes2Hex(byte[] bytes) {
        char[] cs = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The arithmetic shift copies the sign into the high bits, and the mask keeps only the
            // high nibble. For example, 0xAB (-85) >> 4 is -6, and -6 & 0xF is 0xA, giving 'A'.
            cs[2 * i] = HEX[(bytes[i] >> 4) & 0xF];
            cs[2 * i + 1] = HEX[bytes[i] & 0xF];
        }
        return new String(cs);
    }

    /** Takes either case. */
    public static byte[] hex2Bytes(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length: " + hex.length());
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            // Character.digit returns -1 for any character that is not a hex digit, so a single
            // bad character rejects the whole string.
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("not hex: " + hex);
            }
            bytes[i] = (byte) ((hi << 4) | lo);
        }
        return bytes;
    }

    public static int byteArray2Int(byte[] bytes, int off) {
        // The cast keeps the low 32 bits, so FF FF FF FF reads as -1. Reading needs off + 4 bytes
        // to exist.
        return (int) read(bytes, off, 4);
    }

    public static byte[] int2byteArray(int value) {
        return write(value, 4);
    }

    public static long byteArray2Long(byte[] bytes, int off) {
        return read(bytes, off, 8);
    }

    public static byte[] long2byteArray(long value) {
        return write(value, 8);
    }

    /** UTF-8 lines of key=value, as the socket peer sends its address metadata. */
    public static Map<String, String> bytes2Map(byte[] bytes) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (String line : StringUtil.split(new String(bytes, StandardCharsets.UTF_8), "\n")) {
            int i = line.indexOf('=');
            // An index above zero skips lines with no '=' and lines with an empty key. A later
            // duplicate key replaces the earlier value.
            if (i > 0) {
                map.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
            }
        }
        return map;
    }

    private static long read(byte[] bytes, int off, int len) {
        long v = 0;
        for (int i = 0; i < len; i++) {
            // Without the & 0xFF, a negative byte would sign-extend and set every higher bit. For
            // example, 00 00 01 02 becomes (1 << 8) | 2 = 258.
            v = (v << 8) | (bytes[off + i] & 0xFF);
        }
        return v;
    }

    private static byte[] write(long value, int len) {
        byte[] bytes = new byte[len];
        for (int i = len - 1; i >= 0; i--) {
            // The cast keeps the low byte and fills the array from the end. For example, 258 gives
            // bytes[3]=2 and bytes[2]=1.
            bytes[i] = (byte) value;
            value >>= 8;
        }
        return bytes;
    }
}
