/*
 * Checks Utils' date helpers in the server's yyyy-MM-dd form: parsing and formatting round-trip, a
 * one-day Calendar step crosses into the next year, getDate matches today's formatted date, and a
 * date in another form parses to null instead of throwing.
 */
package nordadex.cloudio.droid100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;

import nordadex.cloudio.droid100.utils.Utils;

/** The dates that EpgFragment and EpgProgramFragment send, key and label the week with. */
public class UtilsTest {

    @Test
    public void datesRoundTripInTheServersFormat() {
        Date date = Utils.stringToDate("2026-12-31");
        assertEquals("2026-12-31", Utils.dateToString(date));
        Calendar calendar = Utils.DateToCalendar(date);
        calendar.add(Calendar.DATE, 1);
        // Adding one day to 31 December rolls the month and the year together.
        assertEquals("2027-01-01", Utils.CalendarToString(calendar));
        assertEquals(Utils.dateToString(new Date()), Utils.getDate());
        assertNull(Utils.stringToDate("31.12.2026"));
    }

    @Test
    public void dateDayIsTheFullWeekdayName() {
        // dateDay follows the default locale, so it is set to US to get English weekday names.
        Locale.setDefault(Locale.US);
        assertEquals("Wednesday", Utils.dateDay(Utils.stringToDate("2026-12-16")));
        assertEquals("Sunday", Utils.dateDay(Utils.stringToDate("2026-12-20")));
    }
}
