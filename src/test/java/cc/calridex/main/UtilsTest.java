/*
 * Pins Utils.f: numbers are padded to at least two decimals, a comma is read as a point, and
 * longer fractions and text stay as they are. f0 leaves 0 and 1 as they are but pads 1.5 to 1.50.
 */
package cc.calridex.main;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void numbersArePaddedToTwoDecimalsWithADecimalPoint() {
        assertEquals("23.50", Utils.f("23.5"));
        assertEquals("23.00", Utils.f("23"));
        assertEquals("1.00", Utils.f("1."));
        assertEquals("23.50", Utils.f("23,5"));
        assertEquals("23.456", Utils.f("23.456"));
    }

    @Test
    public void textAndBinaryValuesStayAsTheyAre() {
        assertEquals("OPEN", Utils.f("OPEN"));
        assertEquals("1", Utils.f0("1"));
        assertEquals("0", Utils.f0("0"));
        assertEquals("1.50", Utils.f0("1.5"));
    }
}
