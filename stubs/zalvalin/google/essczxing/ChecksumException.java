package zalvalin.google.essczxing;

/**
 * Stand-in for the SDK's renamed copy of ZXing's ChecksumException: a symbol's error correction
 * failed.
 */
public final class ChecksumException extends Exception {

    /**
     * Always new; ZXing reuses one shared instance unless stack traces are on.
     */
    public static ChecksumException getChecksumInstance() {
        return new ChecksumException();
    }
}
