package zalvalin.google.essczxing.common;

/**
 * Stand-in for the SDK's renamed copy of ZXing's BitMatrix: holds the modules in a
 * com.google.zxing.common.BitMatrix, which the decoders hand on to ZXing.
 */
public final class BitMatrix {

    private final com.google.zxing.common.BitMatrix bits;

    public BitMatrix(int width, int height) {
        bits = new com.google.zxing.common.BitMatrix(width, height);
    }

    public void flip(int x, int y) {
        bits.flip(x, y);
    }

    public com.google.zxing.common.BitMatrix toZXing() {
        return bits;
    }
}
