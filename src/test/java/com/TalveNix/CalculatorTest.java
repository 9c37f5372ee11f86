/*
 * Robolectric tests of the moon calculations: MoonRiseSetTime's rise, set and transit strings for
 * a date and a place under a chosen default time zone, and MoonPositionAngle's angle across a
 * month. Results are checked against time windows rather than exact minutes. The default zone is
 * restored after each test because the results follow it.
 */
package com.TalveNix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CalculatorTest {

    private final TimeZone zone = TimeZone.getDefault();
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * Turns "HH:mm" into minutes after midnight, e.g. "16:35" gives 16*60+35 = 995; it needs
     * two-digit hours and throws NumberFormatException on "--:--".
     */
    private static int minutes(String hhmm) {
        return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3));
    }

    @Test
    public void moonRiseSetAndTransitInTokyo() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        // the day before first quarter: the moon rises before noon and sets before midnight
        String[] t = MoonRiseSetTime.getMoonRiseSetTime(app, 2026, 12, 16, 35.68, 139.77);
        // Indexes 0, 1 and 2 hold rise, set and transit. The bounds are in minutes, e.g. 10*60+30
        // = 630 stands for 10:30.
        assertTrue(t[0], minutes(t[0]) > 10 * 60 + 30 && minutes(t[0]) < 11 * 60 + 45);
        assertTrue(t[1], minutes(t[1]) > 22 * 60 + 15 && minutes(t[1]) < 23 * 60 + 40);
        assertTrue(t[2], minutes(t[2]) > 16 * 60 + 15 && minutes(t[2]) < 17 * 60 + 45);
        // two days on the set moves past midnight, so that day has none
        assertEquals("--:--", MoonRiseSetTime.getMoonRiseSetTime(app, 2026, 12, 18, 35.68, 139.77)[1]);
        // the full moon rises near sunset
        String full = MoonRiseSetTime.getMoonRiseSetTime(app, 2026, 12, 24, 35.68, 139.77)[0];
        assertTrue(full, minutes(full) > 16 * 60 && minutes(full) < 17 * 60 + 15);
    }

    @Test
    public void daylightSavingSettingShiftsTheTimesByAnHour() {
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        String[] withDst = MoonRiseSetTime.getMoonRiseSetTime(app, 2026, 7, 10, 40.7, -74.0);
        // This stored value changes how daylight saving is applied. The same July date in New York
        // is computed again, and its transit should move by about an hour.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefkey_dst", "2").commit();
        String[] without = MoonRiseSetTime.getMoonRiseSetTime(app, 2026, 7, 10, 40.7, -74.0);
        // Adding a whole day before the modulo keeps the difference positive when the two transits
        // fall on either side of midnight, e.g. 00:10 against 23:10 gives (10 - 1390 + 1440) %
        // 1440 = 60.
        int shift = (minutes(withDst[2]) - minutes(without[2]) + 24 * 60) % (24 * 60);
        assertTrue(shift + " " + withDst[2] + " " + without[2], shift >= 58 && shift <= 62);
    }

    @Test
    public void halfHourZoneShiftsTheTimesByHalfAnHour() {
        // Asia/Kolkata is five and a half hours ahead of UTC, so comparing it with a fixed
        // GMT+05:00 isolates the half hour; the transit should move by about 30 minutes.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        String[] whole = MoonRiseSetTime.getMoonRiseSetTime(app, 2026, 12, 16, 28.6, 77.2);
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        String[] half = MoonRiseSetTime.getMoonRiseSetTime(app, 2026, 12, 16, 28.6, 77.2);
        int shift = minutes(half[2]) - minutes(whole[2]);
        assertTrue(shift + " " + half[2] + " " + whole[2], shift >= 28 && shift <= 32);
    }

    @Test
    public void positionAngleStaysWithinTheAxisTiltAndSwings() {
        // The angle should swing from one side to the other between the 18th and the 30th, while
        // no day of the month reaches 25 either way.
        double before = MoonPositionAngle.getPositionAngle(2026, 12, 18);
        double after = MoonPositionAngle.getPositionAngle(2026, 12, 30);
        assertTrue(before + " " + after, before < -15 && after > 15);
        for (int d = 1; d <= 31; d++) {
            double angle = MoonPositionAngle.getPositionAngle(2026, 12, d);
            assertTrue(d + ": " + angle, Math.abs(angle) < 25);
        }
    }
}
