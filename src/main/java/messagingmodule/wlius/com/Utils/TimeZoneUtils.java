/*
 * Returns 1 when the date falls in daylight saving time for the zone from
 * PreferenceUtil.getTimeZone, otherwise 0.
 */
package messagingmodule.wlius.com.Utils;

import java.util.Date;
import java.util.TimeZone;

public class TimeZoneUtils {
    public static int FixDstForCurrentGroup(Date date) {
        TimeZone timeZone = PreferenceUtil.getTimeZone();
        if (timeZone.inDaylightTime(date)) {
            return 1;
        } else {
            return 0;
        }
    }
}
