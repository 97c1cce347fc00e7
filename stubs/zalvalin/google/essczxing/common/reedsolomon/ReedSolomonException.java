package zalvalin.google.essczxing.common.reedsolomon;

/**
 * Stand-in for the SDK's renamed copy of ZXing's ReedSolomonException: too many errors to
 * correct.
 */
public final class ReedSolomonException extends Exception {

    public ReedSolomonException(String message) {
        super(message);
    }
}
