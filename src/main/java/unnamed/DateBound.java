package unnamed;

import java.util.Calendar;

/**
 * An instant split into the calendar fields the picker wheels show, in the default time zone.
 * month is 1-based.
 */
public class DateBound {
    public final int year;
    public final int month;
    public final int day;

    public DateBound(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH) + 1;
        day = calendar.get(Calendar.DAY_OF_MONTH);
    }
}
