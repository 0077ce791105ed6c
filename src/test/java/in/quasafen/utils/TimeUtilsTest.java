/*
 * Checks how TimeUtils cuts a time down to its local day and writes day separators, message times
 * and day counts. setUp fixes the default time zone and a US locale so the texts can be compared,
 * and tearDown restores the zone. at builds times in that default zone; the relative texts are
 * checked against the current clock.
 */
package in.quasafen.utils;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Day grouping and the texts of day separators, message times and days together.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeUtilsTest {
    private static final long HOUR = 3600000L;
    /**
     * Holds the zone found before the test, which tearDown puts back.
     */
    private TimeZone savedZone;
    private Context context;

    @Before
    public void setUp() {
        savedZone = TimeZone.getDefault();
        // Asia/Kolkata is UTC+5:30, so local midnight does not fall on a whole hour of UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        Locale.setDefault(Locale.US);
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(savedZone);
    }

    /**
     * Month is zero-based, as the Calendar constants are; clear() zeroes seconds and milliseconds,
     * so results compare exactly.
     */
    private static long at(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day, hour, minute);
        return c.getTimeInMillis();
    }

    @Test
    public void daysAreLocalAndSeparatorsNameThem() {
        long evening = at(2014, Calendar.MARCH, 5, 23, 30);
        // 23:30 truncates to midnight of the same day, and midnight maps to itself.
        assertEquals(at(2014, Calendar.MARCH, 5, 0, 0), TimeUtils.returnDateOnlyTimeStamp(context, evening));
        assertEquals(at(2014, Calendar.MARCH, 5, 0, 0),
                TimeUtils.returnDateOnlyTimeStamp(context, at(2014, Calendar.MARCH, 5, 0, 0)));

        long now = System.currentTimeMillis();
        long today = TimeUtils.returnDateOnlyTimeStamp(context, now);
        assertEquals("Today", TimeUtils.formatHumanFriendlyDateWeekHavingOffset(context, today));
        // Twelve hours before today's midnight is noon of the day before.
        assertEquals("Yesterday", TimeUtils.formatHumanFriendlyDateWeekHavingOffset(context, today - 12 * HOUR));
        Calendar threeDaysAgo = Calendar.getInstance();
        threeDaysAgo.add(Calendar.DAY_OF_YEAR, -3);
        // Three days back is expected to show as the weekday name in US English.
        assertEquals(threeDaysAgo.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US),
                TimeUtils.formatHumanFriendlyDateWeekHavingOffset(context, threeDaysAgo.getTimeInMillis()));
        // Older dates get the month name and the year.
        String old = TimeUtils.formatHumanFriendlyDateWeekHavingOffset(context, evening);
        assertTrue(old, old.contains("March 5") && old.contains("2014"));
    }

    @Test
    public void messageTimesAndDaysTogether() {
        // Only a 12-hour clock puts "3:05" in the text for 15:05; "15:05" does not contain it.
        assertTrue(TimeUtils.formatHumanFriendlyTime(context, at(2014, Calendar.MARCH, 5, 15, 5)).contains("3:05"));
        String older = TimeUtils.formatHumanFriendlyDateTime(context, at(2014, Calendar.MARCH, 5, 15, 5));
        assertTrue(older, older.contains("Mar 5") && older.contains("3:05"));

        // the server gives the start in seconds; its own day is day 1
        long nowSeconds = System.currentTimeMillis() / 1000;
        assertEquals("1 day together", TimeUtils.getDaysTogetherTimeWithoutEnter(context, nowSeconds));
        Calendar tenDaysAgo = Calendar.getInstance();
        tenDaysAgo.add(Calendar.DAY_OF_YEAR, -10);
        // Ten days back counts as 11 days, since the start day is day 1. This variant breaks the
        // line, and its result is turned into a string before comparing.
        assertEquals("11 days\ntogether",
                TimeUtils.getDaysTogetherTime(context, tenDaysAgo.getTimeInMillis() / 1000).toString());
    }
}
