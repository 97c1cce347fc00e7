package com.google.zxing.maxicode.decoder;

import com.google.zxing.FormatException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;

/**
 * Part of the zalvalin.google.essczxing stand-ins: sits in ZXing's package to reach its
 * package-private MaxiCode parsers for the SDK's renamed decoder.
 */
public final class MaxiCodeParts {

    private MaxiCodeParts() {
    }

    public static byte[] readCodewords(BitMatrix bits) {
        return new BitMatrixParser(bits).readCodewords();
    }

    public static DecoderResult decode(byte[] bytes, int mode) throws FormatException {
        return DecodedBitStreamParser.decode(bytes, mode);
    }
}
