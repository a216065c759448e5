package constant;

import java.time.LocalDateTime;

/**
 * Fixed values shared across the program; the default end time lies far enough ahead to act as no
 * end.
 */
public class Constants {

    /**
     * End time of an interval task when the caller gives none.
     */
    public static final LocalDateTime DEFAULT_END_TIME = LocalDateTime.of(2099, 12, 31, 23, 59, 59);
}
