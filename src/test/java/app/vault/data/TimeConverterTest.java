/*
 * Checks TimeConverter's angle conversions with worked values. Each hour is 30 degrees, each
 * minute or second is 6 degrees, and the offset variants add the matching share of the next unit.
 */
package app.vault.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The hand angles the clock code expects: 0 degrees at 12 o'clock, clockwise. */
public class TimeConverterTest {

    @Test
    public void handAnglesAndTheirTicksBack() {
        assertEquals(90f, TimeConverter.toDegrees(3), 0f);
        // 3 hours plus 30 minutes is 90 + 30 × 30/60 = 105; 45 minutes plus 30 seconds is 270 + 6
        // × 30/60 = 273.
        assertEquals(105f, TimeConverter.toDegreesWithOffset(3, 30), 0.001f);
        assertEquals(270f, TimeConverter.toDegreesFromMinutes(45), 0f);
        assertEquals(273f, TimeConverter.toDegreesFromMinutesWithOffset(45, 30), 0.001f);
        assertEquals(120f, TimeConverter.toDegreesFromSeconds(20), 0f);
        // Converting an angle back recovers the original hour or minute.
        assertEquals(7f, TimeConverter.toHours(TimeConverter.toDegrees(7)), 0f);
        assertEquals(38f, TimeConverter.toMinutes(TimeConverter.toDegreesFromMinutes(38)), 0f);
    }
}
