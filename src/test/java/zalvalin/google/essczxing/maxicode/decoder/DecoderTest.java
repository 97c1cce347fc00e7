/*
 * Builds a MaxiCode mode 4 symbol from known text and checks that the SDK's Decoder reads it back
 * despite a few corrupted codewords and throws ChecksumException when there are too many.
 * codewords turns the 93 letters into 144 codewords using ZXing core's Reed-Solomon encoder.
 * symbol then places their bits in a BitMatrix, after learning module by module where
 * BitMatrixParser reads each bit. The tests corrupt codewords before placement, so the decoder
 * meets the damage only through the matrix.
 */
package zalvalin.google.essczxing.maxicode.decoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.ReedSolomonEncoder;

import org.junit.Test;

import zalvalin.google.essczxing.ChecksumException;
import zalvalin.google.essczxing.common.BitMatrix;

public class DecoderTest {

    /**
     * The 30-column by 33-row module grid that BitMatrixParser reads codewords from.
     */
    private static final int WIDTH = 30;
    private static final int HEIGHT = 33;
    // Mode 4 carries 93 characters; code set A has A..Z as 1..26.
    private static final String TEXT = "FOXAPPREADSAMAXICODESYMBOLBUILTBYTHETEST"
            + "THROUGHTHESDKDECODERANDZXINGCOREREEDSOLOMONCORRECTION";

    /** A mode 4 symbol of TEXT: primary 10 + 10 check words, secondary 84 + 40 interleaved. */
    private static int[] codewords() {
        int[] codewords = new int[144];
        int[] primary = new int[20];
        // The mode comes first; primary codewords 1 to 9 hold the first nine letters, for example
        // primary[1] = 'F' - 'A' + 1 = 6.
        primary[0] = 4;
        for (int i = 1; i < 10; i++) {
            primary[i] = TEXT.charAt(i - 1) - 'A' + 1;
        }
        // encode(data, ecBytes) writes its check words into the last ecBytes slots, so
        // primary[10..19] become the 10 check words over GF(64).
        ReedSolomonEncoder encoder = new ReedSolomonEncoder(GenericGF.MAXICODE_FIELD_64);
        encoder.encode(primary, 10);
        System.arraycopy(primary, 0, codewords, 0, 20);
        // The secondary message is interleaved by position: parity 0 fills codewords 20, 22, 24,
        // and parity 1 fills 21, 23, 25. Each block has 42 letters plus 20 check words; for k = 0
        // and parity 1, TEXT[10] = 'S' becomes codewords[21] = 19.
        for (int parity = 0; parity < 2; parity++) {
            int[] block = new int[62];
            for (int k = 0; k < 42; k++) {
                block[k] = TEXT.charAt(9 + 2 * k + parity) - 'A' + 1;
            }
            encoder.encode(block, 20);
            for (int k = 0; k < 62; k++) {
                codewords[20 + 2 * k + parity] = block[k];
            }
        }
        return codewords;
    }

    /** Places the codewords by inverting the parser's mapping, found by probing single modules. */
    private static BitMatrix symbol(int[] codewords) {
        // One slot per codeword bit, 144 × 6 = 864 in all; a slot left null means no module feeds
        // that bit.
        int[][] place = new int[144 * 6][];
        BitMatrix probe = new BitMatrix(WIDTH, HEIGHT);
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                // Setting one module and parsing shows which codeword and bit that module drives;
                // the second flip clears it again before the next module is probed.
                probe.flip(x, y);
                byte[] read = new BitMatrixParser(probe).readCodewords();
                for (int i = 0; i < read.length; i++) {
                    if (read[i] != 0) {
                        // Only one bit is set in read[i], so its count of trailing zeros is the
                        // bit number: read[i] = 0b000100 gives bit 2, slot i*6+2.
                        place[i * 6 + Integer.numberOfTrailingZeros(read[i])] = new int[] {x, y};
                    }
                }
                probe.flip(x, y);
            }
        }
        BitMatrix bits = new BitMatrix(WIDTH, HEIGHT);
        for (int i = 0; i < 144; i++) {
            for (int b = 0; b < 6; b++) {
                // Bit b of codeword i is drawn by flipping the module learned for slot i*6+b, the
                // same bit numbering the probe used.
                if ((codewords[i] >> b & 1) != 0) {
                    int[] xy = place[i * 6 + b];
                    assertNotNull("no module for codeword " + i + " bit " + b, xy);
                    bits.flip(xy[0], xy[1]);
                }
            }
        }
        return bits;
    }

    @Test
    public void decodesSymbolWithAFewFlippedCodewords() throws Exception {
        int[] codewords = codewords();
        // XOR with 0x15 changes each chosen value: 0 and 7 lie in the primary, 20 and 64 in the
        // even block, 33 and 121 in the odd block, so each block gets two errors.
        for (int i : new int[] {0, 7, 20, 33, 64, 121}) { // primary, even and odd secondary
            codewords[i] ^= 0x15;
        }
        // All 93 letters must come back, so a wrong correction in any of the three blocks fails
        // the assertion.
        assertEquals(TEXT, new Decoder().decode(symbol(codewords)).getText());
    }

    @Test(expected = ChecksumException.class)
    public void tooManyFlippedCodewordsThrowChecksumException() throws Exception {
        int[] codewords = codewords();
        // i takes 21, 23, up to 43.
        for (int i = 21; i < 21 + 2 * 12; i += 2) { // 12 errors in the odd block, which corrects 10
            codewords[i] ^= 0x2A;
        }
        // symbol still builds the matrix normally, so the exception has to come from decode.
        new Decoder().decode(symbol(codewords));
    }
}
