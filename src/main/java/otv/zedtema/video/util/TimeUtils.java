/*
 * Derives the current day and the current Monday-to-Monday week, each from a fresh Calendar in the
 * server's zone.
 */
package otv.zedtema.video.util;

import java.util.Calendar;

/**
 * Calendars in the server's time zone, so days and weeks begin when the server's guide days do.
 * Every call returns a new Calendar that the caller may change.
 */
public class TimeUtils {

    public static Calendar getNow() {
        return Calendar.getInstance(OtvServerValues.serverTimeZone);
    }

    /**
     * Today at 00:00.
     */
    public static Calendar getToday() {
        Calendar calendar = getNow();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * The start of the current guide day, which is today at 00:00.
     */
    public static Calendar getCurrentCalendar() {
        return getToday();
    }

    /**
     * Monday 00:00 of the current week: the start of the default sync interval.
     */
    public static Calendar getSyncIntervalStart() {
        Calendar calendar = getToday();
        // DAY_OF_WEEK runs from Sunday 1 to Saturday 7, and MONDAY is 2: Sunday gives (1-2+7)%7 =
        // 6 days back, Monday 0, Saturday 5.
        int daysSinceMonday = (calendar.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY + 7) % 7;
        // add rolls across month and year boundaries, so a Monday in the previous month comes out
        // right.
        calendar.add(Calendar.DAY_OF_MONTH, -daysSinceMonday);
        return calendar;
    }

    /**
     * Seven days after the interval start.
     */
    public static Calendar getSyncIntervalEnd() {
        Calendar calendar = getSyncIntervalStart();
        // The end is the next Monday at 00:00.
        calendar.add(Calendar.DAY_OF_MONTH, 7);
        return calendar;
    }
}
