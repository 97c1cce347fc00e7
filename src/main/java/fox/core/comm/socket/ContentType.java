/*
 * Maps each wire token, such as "t/utf8" or "b/array", to a content kind: text in a named charset,
 * or a raw byte array.
 */
package fox.core.comm.socket;

public enum ContentType {
    String_UTF8("t/utf8"),
    String_GBK("t/gbk"),
    String_GB2312("t/gb2312"),
    String_GB18030("t/gb18030"),
    String_ISO_8859_1("t/ISO-8859-1"),

    Binary_Array("b/array")

    ;
    private final String val;

    ContentType(String val) {
        this.val = val;
    }

    public String value() {
        return val;
    }

    /**
     * Compares exactly and case-sensitively against each token. A null or unmatched token throws
     * IllegalArgumentException instead of returning null.
     */
    public static ContentType parse(String val) {
        if (String_UTF8.val.equals(val)) {
            return String_UTF8;
        }
        if (String_GBK.val.equals(val)) {
            return String_GBK;
        }
        if (String_GB2312.val.equals(val)) {
            return String_GB2312;
        }
        if (String_GB18030.val.equals(val)) {
            return String_GB18030;
        }
        if (String_ISO_8859_1.val.equals(val)) {
            return String_ISO_8859_1;
        }
        if (Binary_Array.val.equals(val)) {
            return Binary_Array;
        }
        throw new IllegalArgumentException("unknow contentType[" + val + "]");
    }
}
