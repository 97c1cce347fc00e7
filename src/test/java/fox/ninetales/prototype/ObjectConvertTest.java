/*
 * Checks ObjectConvert on numbers and dates. Tiny doubles come out of objectToStr as plain decimal
 * digits with their minus sign kept, a float converts to a close Double, and a java.util.Date
 * converts to Timestamp and to java.sql.Date holding the same millisecond value.
 */
package fox.ninetales.prototype;

import static org.junit.Assert.assertEquals;

import java.sql.Timestamp;
import java.util.Date;

import org.junit.Test;

/** Values converted to the types that settings and bridge arguments are read as. */
public class ObjectConvertTest {

    @Test
    public void smallNumbersKeepTheirSignInPlainDigits() throws Exception {
        assertEquals("-0.00015", ObjectConvert.objectToStr(-1.5E-4));
        assertEquals("0.00015", ObjectConvert.objectToStr(1.5E-4));
        assertEquals(-2.5E-5, (Double) ObjectConvert.convert(-2.5E-5f, Double.class), 1E-12);
    }

    @Test
    public void aDateConvertsToTheOtherDateTypesAtTheSameTime() throws Exception {
        Date date = new Date(1765584000000L);
        assertEquals(new Timestamp(1765584000000L), ObjectConvert.convert(date, Timestamp.class));
        assertEquals(new java.sql.Date(1765584000000L), ObjectConvert.convert(date, java.sql.Date.class));
    }
}
