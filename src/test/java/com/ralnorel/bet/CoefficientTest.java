/*
 * Checks that Coefficient's EU, UK and US formats turn decimal odds text into display text, and
 * that getCoef finds a format by its id and returns null for an unknown one.
 */
package com.ralnorel.bet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoefficientTest {

    @Test
    public void decimalOddsArePaddedToTwoDigits() {
        assertEquals("1.50", Coefficient.EU.getValue("1.5"));
        assertEquals("2.00", Coefficient.EU.getValue("2"));
        assertEquals("1.00", Coefficient.EU.getValue("1."));
        // Three decimals stay as given, so padding only fills up to two.
        assertEquals("1.125", Coefficient.EU.getValue("1.125"));
    }

    @Test
    public void fractionalOddsAreDecimalLessOneReduced() {
        // 2.5 less one is 1.5, written as the reduced fraction 3/2.
        assertEquals("3/2", Coefficient.UK.getValue("2.5"));
        assertEquals("1/1", Coefficient.UK.getValue("2"));
    }

    @Test
    public void americanOddsAreSignedByTheEvenLine() {
        // Below 2.0 the value is negative: 100 / (1.5 - 1) gives 200, shown as -200.
        assertEquals("-200", Coefficient.US.getValue("1.5"));
        assertEquals("-100", Coefficient.US.getValue("2.0"));
        assertEquals("+200", Coefficient.US.getValue("3.0"));
        assertEquals("0", Coefficient.US.getValue("0.5"));
    }

    @Test
    public void formatsAreFoundById() {
        assertEquals(Coefficient.UK, Coefficient.getCoef("uk"));
        assertNull(Coefficient.getCoef("hk"));
    }
}
