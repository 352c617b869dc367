/*
 * Tests SeasonHelper.seasonOf at each boundary of its three seasons, and parseVersion's acceptance
 * of dotted numbers.
 */
package app.runtime2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigInteger;
import java.util.GregorianCalendar;

import org.junit.Test;

public class SeasonHelperTest {
    /**
     * GregorianCalendar months count from 0, so 7 is August, 8 September, 10 November and 11
     * December.
     */
    private static String season(int year, int month, int day) {
        return SeasonHelper.seasonOf(new GregorianCalendar(year, month, day));
    }

    @Test
    public void seasonSwitchesOnSeptemberFirstAndTheThirdMondayOfNovember() {
        // August 31 is still "default"; September 1 starts "halloween".
        assertEquals("default", season(2026, 7, 31));
        assertEquals("halloween", season(2026, 8, 1));
        // November 1, 2026 is a Sunday, so the third Monday is the 16th.
        assertEquals(16, SeasonHelper.winterStartDay(new GregorianCalendar(2026, 10, 20)));
        assertEquals("halloween", season(2026, 10, 15));
        assertEquals("winter", season(2026, 10, 16));
        // "winter" lasts through December 31, and January 1 goes back to "default".
        assertEquals("winter", season(2026, 11, 31));
        assertEquals("default", season(2027, 0, 1));
    }

    @Test
    public void versionsParseOnlyAsDottedNonZeroNumbers() {
        // Leading zeros are allowed: "1.02" parses to 1 and 2.
        assertArrayEquals(new BigInteger[]{BigInteger.ONE, BigInteger.valueOf(2)}, SeasonHelper.parseVersion("1.02"));
        // A trailing dot, an all-zero version and a non-numeric suffix each give null.
        assertNull(SeasonHelper.parseVersion("1."));
        assertNull(SeasonHelper.parseVersion("0.0"));
        assertNull(SeasonHelper.parseVersion("1.2-beta"));
    }
}
