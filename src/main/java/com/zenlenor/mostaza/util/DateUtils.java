package com.zenlenor.mostaza.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DateUtils {

    /**
     * A server date (yyyy-MM-dd) moved on by the given days, as the screens show and read it
     * back: dd/MM/yyyy. A text that is not such a date is returned as it came.
     */
    public static String expireDate(String date, int days) {
        try {
            Calendar cal = Calendar.getInstance();
            // Parsed in Locale.US so the server's digits read the same on any device. A null date
            // is not caught here.
            cal.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date));
            // Days roll over months and years: the 30th of a 31-day month plus 3 gives the 2nd of
            // the next.
            cal.add(Calendar.DAY_OF_MONTH, days);
            return new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(cal.getTime());
        } catch (ParseException e) {
            return date;
        }
    }
}
