package zalvalin.google.essczxing;

/**
 * Stand-in for the SDK's renamed copy of ZXing's DecodeHintType. The MaxiCode decoder takes a
 * hint map but reads no hint, so no hint is defined.
 */
public enum DecodeHintType {
}
