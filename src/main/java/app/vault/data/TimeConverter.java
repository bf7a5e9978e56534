/*
 * Stateless conversions between clock readings and hand angles: 30 degrees per hour and 6 per
 * minute or second.
 */
package app.vault.data;

/**
 * Converts clock values to hand angles and back. 0 degrees is 12 o'clock, clockwise.
 */
public final class TimeConverter {

    private TimeConverter() {
    }

    public static float toDegrees(float hour) {
        return hour * 30;
    }

    public static float toDegreesWithOffset(float hour, float minute) {
        // The hour hand moves within the hour: 3 h 30 min gives 90 + 15 = 105 degrees.
        return hour * 30 + minute / 60 * 30;
    }

    public static float toDegreesFromMinutes(float minute) {
        return minute * 6;
    }

    public static float toDegreesFromMinutesWithOffset(float minute, float second) {
        // 15 min 30 s gives 90 + 3 = 93 degrees.
        return minute * 6 + second / 60 * 6;
    }

    public static float toDegreesFromSeconds(float second) {
        return second * 6;
    }

    public static float toHours(float angle) {
        // Inverse of toDegrees; 105 degrees gives 3.5 hours.
        return angle / 30;
    }

    public static float toMinutes(float angle) {
        return angle / 6;
    }
}
