package zalvalin.google.essczxing;

/**
 * Stand-in for the SDK's renamed copy of ZXing's FormatException: a symbol's content does not
 * follow its format.
 */
public final class FormatException extends Exception {

    /**
     * Always new; ZXing reuses one shared instance unless stack traces are on.
     */
    public static FormatException getFormatInstance() {
        return new FormatException();
    }
}
