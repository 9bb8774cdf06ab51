/*
 * Converts between epoch milliseconds, Date objects and strings in one ISO 8601-style pattern or
 * several display patterns, and computes timestamps in seconds anchored to noon (or 04:00) of days
 * relative to now or to a given instant. Each formatter getter builds a new SimpleDateFormat on
 * every call, so callers never share a formatter instance. toMillis and the String overload of
 * toFormat both go through toDate, so they share its input check and parse rules. The day helpers
 * return seconds, while getLastMonday and nDaysBeforeDate take milliseconds, so a result from one
 * must be multiplied by 1000 before it is passed to the other.
 */
package com.example.federico.myapplication;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DateUtils {

    /**
     * ZZ writes the zone offset without a colon, so formatting in a UTC+1 zone gives something
     * like 2020-03-01T10:15:00.000+0100.
     */
    private  static final String ISO_8601 = "yyyy-MM-dd'T'HH:mm:ss.SSSZZ";
    private  static final String DAY_OF_WEEK_DAY_MONTH = "EEEE d LLLL";
    private  static final String DAY_MONTH_YEAR =  "dd/MM/yyyy";
    private  static final String YEAR_MONTH_DAY_HOURS_MINUTES = "yyyy/MM/dd  HH:mm";
    private  static final String YEAR_MONTH_DAY = "yyyy/MM/dd";
    private  static final String DAY_OF_WEEK_DAY_MONTH_YEAR_HOURS_MINUTES = "EEE, d MMM yyyy HH:mm";

    /**
     * Uses the default locale, and a fresh instance is returned on each call, so no formatter is
     * shared between threads.
     */
    public static final DateFormat getISO8601DateFormat() {
        return new SimpleDateFormat(ISO_8601);
    }

    /**
     * For example, 0 formatted in a UTC+1 zone gives 1970-01-01T01:00:00.000+0100.
     */
    public static final String toISO8601(long millis) {
        return getISO8601DateFormat().format(new Date(millis));
    }

    /**
     * Null or empty input throws IllegalArgumentException before any parsing; text that does not
     * match the pattern throws ParseException from toDate.
     */
    public static final long toMillis(String iso8601FormattedDate) throws ParseException {
        if (iso8601FormattedDate == null || "".equals(iso8601FormattedDate))
            throw  new IllegalArgumentException("invalid string");
        return toDate(iso8601FormattedDate).getTime();
    }

    public static final Date toDate(String iso8601FormattedDate) throws ParseException {
        if (iso8601FormattedDate == null || "".equals(iso8601FormattedDate))
            throw  new IllegalArgumentException("invalid string");
        return getISO8601DateFormat().parse(iso8601FormattedDate);
    }

    public static final String toISO8601(Date date) {
        if (date == null )
            throw new IllegalArgumentException("null parameter");
        return getISO8601DateFormat().format(date);
    }

    public static final DateFormat getDayOfWeekDayMonthFormat() {
        return new SimpleDateFormat(DAY_OF_WEEK_DAY_MONTH,Locale.getDefault());
    }

    public static final DateFormat getDayMonthYearFormat() {
        return new SimpleDateFormat(DAY_MONTH_YEAR,Locale.getDefault());
    }

    public static final DateFormat getYearMonthDayHoursMinutesFormat() {
        return new SimpleDateFormat(YEAR_MONTH_DAY_HOURS_MINUTES,Locale.getDefault());
    }

    public static final DateFormat getYearMonthDayFormat() {
        return new SimpleDateFormat(YEAR_MONTH_DAY,Locale.getDefault());
    }

    public static final DateFormat getDayOfWeekDayMonthYearHoursMinutesFormat() {
        return new SimpleDateFormat(DAY_OF_WEEK_DAY_MONTH_YEAR_HOURS_MINUTES,Locale.getDefault());
    }

    /**
     * Only the date is checked; the format must be non-null.
     */
    public static final String toFormat(Date date,DateFormat format) {
        if (date == null )
            throw new IllegalArgumentException("null parameter");
        return format.format(date);
    }

    /**
     * A parse failure prints the stack trace and returns an empty string, but null or empty input
     * still throws IllegalArgumentException from toDate, which is not caught here.
     */
    public static final String toFormat(String date,DateFormat format) {
        String string;
        try {
            string = format.format(DateUtils.toDate(date));
        } catch (ParseException e) {
            string = "";
            e.printStackTrace();
        }
        return string;
    }

    /**
     * Noon yesterday in local time, in seconds. Fixing the hour at noon before stepping back a day
     * keeps the result inside the target day even when a daylight-saving change makes a day 23 or
     * 25 hours long.
     */
    public static long yesterday() {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTimeInMillis(System.currentTimeMillis());
        gc.set(gc.HOUR_OF_DAY,12);
        gc.set(gc.MINUTE,0);
        gc.set(gc.SECOND,0);
        gc.set(gc.MILLISECOND,0);
        gc.add(gc.DAY_OF_MONTH,-1);
        return gc.getTimeInMillis()/1000;
    }

    public static long today() {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTimeInMillis(System.currentTimeMillis());
        gc.set(gc.HOUR_OF_DAY,12);
        gc.set(gc.MINUTE,0);
        gc.set(gc.SECOND,0);
        gc.set(gc.MILLISECOND,0);
        return gc.getTimeInMillis()/1000;
    }

    /**
     * Returns 04:00 of today in local time, so a call made between midnight and 04:00 returns a
     * moment later than now.
     */
    public static long today_start() {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTimeInMillis(System.currentTimeMillis());
        gc.set(gc.HOUR_OF_DAY,4);
        gc.set(gc.MINUTE,0);
        gc.set(gc.SECOND,0);
        gc.set(gc.MILLISECOND,0);
        return gc.getTimeInMillis()/1000;
    }

    /**
     * With n = 7 this returns noon one week ago; a negative n moves forward instead.
     */
    public static long nDaysAgo(int n) {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTimeInMillis(System.currentTimeMillis());
        gc.set(gc.HOUR_OF_DAY,12);
        gc.set(gc.MINUTE,0);
        gc.set(gc.SECOND,0);
        gc.set(gc.MILLISECOND,0);
        gc.add(gc.DAY_OF_MONTH,-n);
        return gc.getTimeInMillis()/1000;
    }

    /**
     * Takes milliseconds and returns seconds. A Wednesday input steps back twice and returns the
     * preceding Monday at noon; a Monday input returns that same day at noon, so the loop runs at
     * most six times.
     */
    public static long getLastMonday(long dayInMillisec) {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTimeInMillis(dayInMillisec);
        gc.set(gc.HOUR_OF_DAY,12);
        gc.set(gc.MINUTE,0);
        gc.set(gc.SECOND,0);
        gc.set(gc.MILLISECOND,0);
        int nDay = gc.get(gc.DAY_OF_WEEK);
        // step back one day at a time until a Monday is reached
        while (nDay != Calendar.MONDAY) {
            gc.add(gc.DAY_OF_MONTH,-1);
            nDay = gc.get(gc.DAY_OF_WEEK);
        }
        return gc.getTimeInMillis()/1000;
    }

    /**
     * nADay is in milliseconds; the result is noon n days earlier, in seconds.
     */
    public static long nDaysBeforeDate(int n,long nADay) {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTimeInMillis(nADay);
        gc.set(gc.HOUR_OF_DAY,12);
        gc.set(gc.MINUTE,0);
        gc.set(gc.SECOND,0);
        gc.set(gc.MILLISECOND,0);
        gc.add(gc.DAY_OF_MONTH,-n);
        return gc.getTimeInMillis()/1000;
    }

    /**
     * Both calendars are cut to local midnight, and the earlier one is stepped forward a day at a
     * time until it reaches the later one, counting down for past dates and up for future ones. A
     * date two days ago gives -2, today gives 0 and tomorrow gives 1. A null argument fails when
     * it is unboxed.
     */
    public static int daysDiffernceFromToday(Long dateInMilliseconds) {
        Calendar aDate = Calendar.getInstance();
        aDate.setTimeInMillis(dateInMilliseconds);
        aDate.set(Calendar.HOUR_OF_DAY,0);
        aDate.set(Calendar.MINUTE,0);
        aDate.set(Calendar.SECOND,0);
        aDate.set(Calendar.MILLISECOND,0);
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY,0);
        today.set(Calendar.MINUTE,0);
        today.set(Calendar.SECOND,0);
        today.set(Calendar.MILLISECOND,0);
        int nDiff = 0;
        if (aDate.before(today)) {
            // c is the same object as aDate, so the loop advances aDate itself.
            Calendar c = aDate;
            while (c.before(today)) {
                nDiff--;
                c.add(Calendar.DAY_OF_MONTH,1);
            }
        }
        else {
            Calendar c = today;
            while (c.before(aDate)) {
                nDiff++;
                c.add(Calendar.DAY_OF_MONTH,1);
            }
        }
        return nDiff;
    }
}
