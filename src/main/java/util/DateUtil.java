/*
 * Converts LocalDateTime to a Date in the system default zone, or to a "yyyy-MM-dd HH:mm:ss"
 * string.
 */
package util;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public class DateUtil {

    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public static Date formatLocalDateTimeToDate(LocalDateTime localDateTime) {
        // In a daylight-saving gap atZone moves the time forward.
        return Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
    }

    public static String formatLocalDateTimeToString(LocalDateTime localDateTime) {
        return localDateTime.format(FORMATTER);
    }
}
