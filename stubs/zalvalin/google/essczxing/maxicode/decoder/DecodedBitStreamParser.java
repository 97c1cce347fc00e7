package zalvalin.google.essczxing.maxicode.decoder;

import com.google.zxing.maxicode.decoder.MaxiCodeParts;

import zalvalin.google.essczxing.FormatException;
import zalvalin.google.essczxing.common.DecoderResult;

/**
 * Stand-in for the SDK's renamed copy of ZXing's MaxiCode DecodedBitStreamParser: turns the
 * corrected data bytes of a mode into text through
 * com.google.zxing.maxicode.decoder.DecodedBitStreamParser.
 */
final class DecodedBitStreamParser {

    private DecodedBitStreamParser() {
    }

    static DecoderResult decode(byte[] bytes, int mode) throws FormatException {
        try {
            return new DecoderResult(MaxiCodeParts.decode(bytes, mode).getText());
        } catch (com.google.zxing.FormatException e) {
            throw FormatException.getFormatInstance();
        }
    }
}
