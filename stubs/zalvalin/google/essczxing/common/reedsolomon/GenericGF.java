package zalvalin.google.essczxing.common.reedsolomon;

/**
 * Stand-in for the SDK's renamed copy of ZXing's GenericGF: names the Galois field of
 * com.google.zxing.common.reedsolomon.GenericGF.
 */
public final class GenericGF {

    public static final GenericGF MAXICODE_FIELD_64 =
            new GenericGF(com.google.zxing.common.reedsolomon.GenericGF.MAXICODE_FIELD_64);

    final com.google.zxing.common.reedsolomon.GenericGF field;

    private GenericGF(com.google.zxing.common.reedsolomon.GenericGF field) {
        this.field = field;
    }
}
