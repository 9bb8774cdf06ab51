/*
 * Checks DateUtils with plain JUnit and no Android runtime: refusal of null or empty input, the
 * ISO 8601 round trip, finding the week's Monday, and signed day differences. Dates come from
 * noon() in the JVM's default time zone, so the cases follow local calendar days rather than UTC.
 */
package com.example.federico.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.util.Calendar;
import java.util.GregorianCalendar;

/** The date rules that the events, windows and week bars rest on. */
public class DateUtilsTest {

    /**
     * Noon keeps the instant well inside its calendar day, so an hour of daylight-saving shift
     * can't move it into the next or previous day. Months are the zero-based Calendar constants.
     */
    private static long noon(int year, int month, int day) {
        return new GregorianCalendar(year, month, day, 12, 0, 0).getTimeInMillis();
    }

    @Test
    public void toMillisAndToDateRefuseNullAndEmpty() {
        assertThrows(IllegalArgumentException.class, () -> DateUtils.toMillis(null));
        assertThrows(IllegalArgumentException.class, () -> DateUtils.toMillis(""));
        assertThrows(IllegalArgumentException.class, () -> DateUtils.toDate(null));
        assertThrows(IllegalArgumentException.class, () -> DateUtils.toDate(""));
    }

    @Test
    public void iso8601RoundTripKeepsTheMillisecond() throws Exception {
        // The second check pins the text format: milliseconds after the seconds, and a +0000
        // offset with no colon.
        assertEquals(1500000000123L, DateUtils.toMillis(DateUtils.toISO8601(1500000000123L)));
        assertEquals(1500000000123L, DateUtils.toMillis("2017-07-14T02:40:00.123+0000"));
    }

    @Test
    public void lastMondayIsTheDayItselfOrUpToSixDaysBack() {
        // getLastMonday answers in seconds, hence the division. 14 December 2026 is a Monday, and
        // the Monday itself, Wednesday at 21:00 and the following Sunday must all give that
        // Monday's noon.
        long monday = noon(2026, Calendar.DECEMBER, 14) / 1000;
        assertEquals(monday, DateUtils.getLastMonday(noon(2026, Calendar.DECEMBER, 14)));
        assertEquals(monday, DateUtils.getLastMonday(noon(2026, Calendar.DECEMBER, 16) + 9 * 3600000L));
        assertEquals(monday, DateUtils.getLastMonday(noon(2026, Calendar.DECEMBER, 20)));
    }

    @Test
    public void daysDifferenceCountsCalendarDays() {
        Calendar day = Calendar.getInstance();
        // The count is signed: minus for past days. Going back 2 days gives -2, and then going
        // forward 5 days lands 3 days ahead.
        assertEquals(0, DateUtils.daysDiffernceFromToday(day.getTimeInMillis()));
        day.add(Calendar.DAY_OF_MONTH, -2);
        assertEquals(-2, DateUtils.daysDiffernceFromToday(day.getTimeInMillis()));
        day.add(Calendar.DAY_OF_MONTH, 5);
        assertEquals(3, DateUtils.daysDiffernceFromToday(day.getTimeInMillis()));
    }
}
