package fox.core.security.sm;

/**
 * The SM4 block cipher (GB/T 32907-2016): 128-bit key and block, 32 rounds. The round keys live
 * in an SM4_Context, in encryption or decryption order after its mode; with the context's padding
 * on, encryption adds PKCS#7 padding and decryption removes it.
 */
public class SM4 {

    public static final int SM4_ENCRYPT = 1;
    public static final int SM4_DECRYPT = 0;
    public static final int BLOCK = 16;

    private static final int[] FK = {0xA3B1BAC6, 0x56AA3350, 0x677D9197, 0xB27022DC};

    private static final byte[] SBOX = bytes(
            "D690E9FECCE13DB716B614C228FB2C052B679A762ABE04C3AA44132649860699"
            + "9C4250F491EF987A33540B43EDCFAC62E4B31CA9C908E89580DF94FA758F3FA6"
            + "4707A7FCF37317BA83593C19E6854FA8686B81B27164DA8BF8EB0F4B70569D35"
            + "1E240E5E6358D1A225227C3B01217887D40046579FD327524C3602E7A0C4C89E"
            + "EABF8AD240C738B5A3F7F2CEF96115A1E0AE5DA49B341A55AD933230F58CB1E3"
            + "1DF6E22E8266CA60C02923AB0D534E6FD5DB3745DEFD8E2F03FF6A726D6C5B51"
            + "8D1BAF92BBDDBC7F11D95C411F105AD80AC13188A5CD7BBD2D74D012B8E5B4B0"
            + "8969974A0C96777E65B9F109C56EC68418F07DEC3ADC4D2079EE5F3ED7CB3948");

    private static byte[] bytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    private static int tau(int a) {
        return (SBOX[(a >>> 24) & 0xFF] & 0xFF) << 24 | (SBOX[(a >>> 16) & 0xFF] & 0xFF) << 16
                | (SBOX[(a >>> 8) & 0xFF] & 0xFF) << 8 | (SBOX[a & 0xFF] & 0xFF);
    }

    /** Round transformation T = L(tau(a)). */
    private static int t(int a) {
        int b = tau(a);
        return b ^ Integer.rotateLeft(b, 2) ^ Integer.rotateLeft(b, 10) ^ Integer.rotateLeft(b, 18)
                ^ Integer.rotateLeft(b, 24);
    }

    /** Key schedule transformation T' = L'(tau(a)). */
    private static int tKey(int a) {
        int b = tau(a);
        return b ^ Integer.rotateLeft(b, 13) ^ Integer.rotateLeft(b, 23);
    }

    private static int word(byte[] b, int off) {
        return (b[off] & 0xFF) << 24 | (b[off + 1] & 0xFF) << 16 | (b[off + 2] & 0xFF) << 8 | (b[off + 3] & 0xFF);
    }

    private static void putWord(int v, byte[] b, int off) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }

    /**
     * Expands the key into ctx.sk, reversed when ctx.mode is SM4_DECRYPT.
     */
    public void setKey(SM4_Context ctx, byte[] key) {
        if (key == null || key.length != BLOCK) {
            throw new IllegalArgumentException("SM4 key must be 16 bytes, not " + (key == null ? "none" : key.length));
        }
        int[] k = new int[36];
        for (int i = 0; i < 4; i++) {
            k[i] = word(key, 4 * i) ^ FK[i];
        }
        for (int i = 0; i < 32; i++) {
            int ck = 0;
            for (int j = 0; j < 4; j++) {
                ck = ck << 8 | (((4 * i + j) * 7) & 0xFF);
            }
            k[i + 4] = k[i] ^ tKey(k[i + 1] ^ k[i + 2] ^ k[i + 3] ^ ck);
            int slot = ctx.mode == SM4_DECRYPT ? 31 - i : i;
            ctx.sk[slot] = k[i + 4] & 0xFFFFFFFFL;
        }
    }

    private void block(long[] sk, byte[] in, int inOff, byte[] out, int outOff) {
        int x0 = word(in, inOff), x1 = word(in, inOff + 4), x2 = word(in, inOff + 8), x3 = word(in, inOff + 12);
        for (int i = 0; i < 32; i++) {
            int x4 = x0 ^ t(x1 ^ x2 ^ x3 ^ (int) sk[i]);
            x0 = x1;
            x1 = x2;
            x2 = x3;
            x3 = x4;
        }
        putWord(x3, out, outOff);
        putWord(x2, out, outOff + 4);
        putWord(x1, out, outOff + 8);
        putWord(x0, out, outOff + 12);
    }

    private byte[] prepare(SM4_Context ctx, byte[] input) {
        if (ctx.isPadding && ctx.mode == SM4_ENCRYPT) {
            int pad = BLOCK - input.length % BLOCK;
            byte[] padded = new byte[input.length + pad];
            System.arraycopy(input, 0, padded, 0, input.length);
            for (int i = input.length; i < padded.length; i++) {
                padded[i] = (byte) pad;
            }
            return padded;
        }
        if (input.length % BLOCK != 0) {
            throw new IllegalArgumentException("SM4 input must be a multiple of 16 bytes, not " + input.length);
        }
        return input;
    }

    private byte[] finish(SM4_Context ctx, byte[] output) {
        if (ctx.isPadding && ctx.mode == SM4_DECRYPT) {
            int pad = output.length == 0 ? 0 : output[output.length - 1] & 0xFF;
            if (pad < 1 || pad > BLOCK) {
                throw new IllegalArgumentException("bad SM4 padding");
            }
            byte[] res = new byte[output.length - pad];
            System.arraycopy(output, 0, res, 0, res.length);
            return res;
        }
        return output;
    }

    public byte[] cryptECB(SM4_Context ctx, byte[] input) {
        byte[] in = prepare(ctx, input);
        byte[] out = new byte[in.length];
        for (int off = 0; off < in.length; off += BLOCK) {
            block(ctx.sk, in, off, out, off);
        }
        return finish(ctx, out);
    }

    public byte[] cryptCBC(SM4_Context ctx, byte[] iv, byte[] input) {
        byte[] in = prepare(ctx, input);
        byte[] out = new byte[in.length];
        byte[] chain = iv.clone();
        byte[] buf = new byte[BLOCK];
        for (int off = 0; off < in.length; off += BLOCK) {
            if (ctx.mode == SM4_ENCRYPT) {
                for (int i = 0; i < BLOCK; i++) {
                    buf[i] = (byte) (in[off + i] ^ chain[i]);
                }
                block(ctx.sk, buf, 0, out, off);
                System.arraycopy(out, off, chain, 0, BLOCK);
            } else {
                block(ctx.sk, in, off, buf, 0);
                for (int i = 0; i < BLOCK; i++) {
                    out[off + i] = (byte) (buf[i] ^ chain[i]);
                }
                System.arraycopy(in, off, chain, 0, BLOCK);
            }
        }
        return finish(ctx, out);
    }
}
