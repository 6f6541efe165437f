package nordadex.cloudio.droid100.utils;

import android.content.Context;
import android.content.res.Configuration;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Utils {

    /** The date format of the API, e.g. 2026-12-16. */
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    /** Large screens and up, the same test that picks the layout-large resources. */
    public static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static String getDate() {
        return dateToString(new Date());
    }

    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    /** Returns null when the text is not a date in the API's format. */
    public static Date stringToDate(String date) {
        try {
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String dateToString(Date date) {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
    }

    public static Calendar DateToCalendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    public static String CalendarToString(Calendar calendar) {
        return dateToString(calendar.getTime());
    }

    /** The full name of the date's weekday, e.g. Monday. */
    public static String dateDay(Date date) {
        return new SimpleDateFormat("EEEE", Locale.getDefault()).format(date);
    }
}
