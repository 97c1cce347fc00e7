package zalvalin.google.essczxing.common.reedsolomon;

/**
 * Stand-in for the SDK's renamed copy of ZXing's ReedSolomonDecoder: hands the correction on to
 * com.google.zxing.common.reedsolomon.ReedSolomonDecoder.
 */
public final class ReedSolomonDecoder {

    private final com.google.zxing.common.reedsolomon.ReedSolomonDecoder decoder;

    public ReedSolomonDecoder(GenericGF field) {
        decoder = new com.google.zxing.common.reedsolomon.ReedSolomonDecoder(field.field);
    }

    /** Corrects received (data then twoS check words) in place. */
    public void decode(int[] received, int twoS) throws ReedSolomonException {
        try {
            decoder.decode(received, twoS);
        } catch (com.google.zxing.common.reedsolomon.ReedSolomonException e) {
            throw new ReedSolomonException(e.getMessage());
        }
    }
}
