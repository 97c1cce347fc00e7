package zalvalin.google.essczxing.maxicode.decoder;

import com.google.zxing.maxicode.decoder.MaxiCodeParts;

import zalvalin.google.essczxing.common.BitMatrix;

/**
 * Stand-in for the SDK's renamed copy of ZXing's MaxiCode BitMatrixParser: reads the 144
 * codewords of a symbol through com.google.zxing.maxicode.decoder.BitMatrixParser.
 */
final class BitMatrixParser {

    private final BitMatrix bitMatrix;

    BitMatrixParser(BitMatrix bitMatrix) {
        this.bitMatrix = bitMatrix;
    }

    byte[] readCodewords() {
        return MaxiCodeParts.readCodewords(bitMatrix.toZXing());
    }
}
