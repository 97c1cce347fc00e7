/*
 * A named key stored as raw bytes. As text it reads as "name=hexkey", which SecurityKeyHelper
 * joins and splits in lists.
 */
package fox.core.security;

import fox.core.util.ByteUtil;

public class SecKeyPair {

    private String name;
    private byte[] key;

    public SecKeyPair(String name, byte[] key) {
        this.name = name;
        this.key = key;
    }

    /**
     * Expects text in the form "name=hex". Without '=' the parts[1] access throws
     * ArrayIndexOutOfBoundsException, and with extra '=' signs everything after the second part is
     * dropped.
     */
    public SecKeyPair(String pair) {
        String parts[] = pair.split("=");
        this.name = parts[0].trim();
        this.key = ByteUtil.hex2Bytes(parts[1].trim());
    }

    public String getName() {
        return name;
    }

    public byte[] getKey() {
        return key;
    }

    public String getKeyAsString() {
        String s = ByteUtil.bytes2Hex(key);
        return s;
    }

    @Override
    public String toString() {
        String str = name + "=" + ByteUtil.bytes2Hex(key);
        return str;
    }

}
