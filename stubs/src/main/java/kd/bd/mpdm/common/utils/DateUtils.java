/*
 * Stand-in for the master-data module's kd.bd.mpdm.common.utils.DateUtils: calendar helpers on the
 * default time zone. Months are 1-based (1 = January); a week runs from Monday to Sunday.
 */
package kd.bd.mpdm.common.utils;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public class DateUtils {

    private static LocalDate day(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static Date start(LocalDate day) {
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    public static int getYear(Date date) {
        return day(date).getYear();
    }

    public static int getMonth(Date date) {
        return day(date).getMonthValue();
    }

    public static Date getFirstDayOfMonth(int year, int month) {
        return start(LocalDate.of(year, month, 1));
    }

    public static Date getLastDayOfMonth(int year, int month) {
        LocalDate first = LocalDate.of(year, month, 1);
        return start(first.withDayOfMonth(first.lengthOfMonth()));
    }

    public static Date addDay(Date date, int days) {
        return Date.from(date.toInstant().atZone(ZoneId.systemDefault()).plusDays(days).toInstant());
    }

    public static Date getWeekStart() {
        return start(LocalDate.now().with(DayOfWeek.MONDAY));
    }

    public static Date getWeekEnd() {
        return start(LocalDate.now().with(DayOfWeek.SUNDAY));
    }
}
