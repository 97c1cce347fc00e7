package zalvalin.google.essczxing.common;

/**
 * Stand-in for the SDK's renamed copy of ZXing's DecoderResult: the text a symbol decoded to.
 */
public final class DecoderResult {

    private final String text;

    public DecoderResult(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
