/*
 * Turns a MaxiCode bit matrix into a DecoderResult. BitMatrixParser reads the raw codewords,
 * Reed-Solomon over the 64-element MaxiCode field corrects them in place, and
 * DecodedBitStreamParser interprets the corrected bytes. The primary message (codewords 0–19) is
 * corrected first, because its first codeword's low four bits give the mode. The mode decides how
 * the secondary message splits into data and error correction. The secondary message is then
 * corrected as two interleaved halves.
 */
package zalvalin.google.essczxing.maxicode.decoder;

import zalvalin.google.essczxing.ChecksumException;
import zalvalin.google.essczxing.DecodeHintType;
import zalvalin.google.essczxing.FormatException;
import zalvalin.google.essczxing.common.BitMatrix;
import zalvalin.google.essczxing.common.DecoderResult;
import zalvalin.google.essczxing.common.reedsolomon.GenericGF;
import zalvalin.google.essczxing.common.reedsolomon.ReedSolomonDecoder;
import zalvalin.google.essczxing.common.reedsolomon.ReedSolomonException;

import java.util.Map;

/**
 * The main class which implements MaxiCode decoding -- as opposed to locating and extracting
 * the MaxiCode from an image.
 */
public final class Decoder {

    /**
     * Selectors for correctErrors. ALL uses every codeword. EVEN and ODD use offsets 0, 2, 4… or
     * 1, 3, 5… from start, via i % 2 == mode - 1.
     */
    private static final int ALL = 0;
    private static final int EVEN = 1;
    private static final int ODD = 2;

    private final ReedSolomonDecoder rsDecoder;

    public Decoder() {
        rsDecoder = new ReedSolomonDecoder(GenericGF.MAXICODE_FIELD_64);
    }

    private void correctErrors(byte[] codewordBytes,
                               int start,
                               int dataCodewords,
                               int ecCodewords,
                               int mode) throws ChecksumException {
        int codewords = dataCodewords + ecCodewords;

        // in EEC mode check only even or odd numbers of codewords
        int divisor = mode == ALL ? 1 : 2;
        // Example: 84 data + 40 EC in EVEN mode packs 124 / 2 = 62 symbols with 40 / 2 = 20 EC
        // symbols, so each half can correct up to 10 symbol errors.
        int[] codewordsInts = new int[codewords / divisor];
        for (int i = 0; i < codewords; i++) {
            if (mode == ALL || i % 2 == mode - 1) {
                codewordsInts[i / divisor] = codewordBytes[i + start] & 0xFF;
            }
        }

        try {
            // Corrects codewordsInts in place. An uncorrectable block surfaces as
            // ChecksumException.
            rsDecoder.decode(codewordsInts, ecCodewords / divisor);
        } catch (ReedSolomonException ignored) {
            throw ChecksumException.getChecksumInstance();
        }
        // Copy back into array of bytes -- only need to worry about the bytes that were data
        // We don't care about errors in the error-correction codewords
        for (int i = 0; i < dataCodewords; i++) {
            if (mode == ALL || i % 2 == mode - 1) {
                codewordBytes[i + start] = (byte) codewordsInts[i / divisor];
            }
        }
    }

    public DecoderResult decode(BitMatrix bits) throws ChecksumException, FormatException {
        return decode(bits, null);
    }

    public DecoderResult decode(BitMatrix bits, Map<DecodeHintType, ?> hints) throws ChecksumException, FormatException {
        BitMatrixParser parser = new BitMatrixParser(bits);
        byte[] codewords = parser.readCodewords();

        // Mode Message Error Correction
        correctErrors(codewords, 0, 10, 10, ALL);

        // Mode 字符
        int mode = codewords[0] & 0x0F;
        int totalBytes;

        // Modes 2, 3 and 4 split the secondary message into 84 data + 40 EC codewords, and mode 5
        // into 68 + 56. Any other mode throws FormatException.
        switch (mode) {
            case 2:
            case 3:
            case 4:
                correctErrors(codewords, 20, 84, 40, EVEN);
                correctErrors(codewords, 20, 84, 40, ODD);
                // Primary data (10) plus secondary data: 10 + 84 = 94, or 10 + 68 = 78 in mode 5.
                totalBytes = 94;
                break;
            case 5:
                correctErrors(codewords, 20, 68, 56, EVEN);
                correctErrors(codewords, 20, 68, 56, ODD);
                totalBytes = 78;
                break;
            default:
                throw FormatException.getFormatInstance();
        }

        byte resultBytes[] = new byte[totalBytes];

        // 解码后所有的字节都复制到一个 byte 数组里面
        System.arraycopy(codewords, 0, resultBytes, 0, 10);
        // Skips primary EC codewords 10–19, so resultBytes is primary data followed by secondary
        // data from codeword 20 onward.
        System.arraycopy(codewords, 20, resultBytes, 10, resultBytes.length - 10);

        return DecodedBitStreamParser.decode(resultBytes, mode);
    }

}
