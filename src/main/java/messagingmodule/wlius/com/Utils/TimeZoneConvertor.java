/*
 * Static table of nine time zones keyed by Olson name, each with standard and daylight
 * abbreviations and Windows names. findZoneShortName maps an Olson name to an abbreviation.
 * findZoneLongName scans the entries to map a standard abbreviation back to an Olson name, and
 * getTimeZoneByTimeZoneCode turns that result into a TimeZone.
 */
package messagingmodule.wlius.com.Utils;

import java.util.HashMap;
import java.util.TimeZone;

public class TimeZoneConvertor {
    private static final class TimeZoneMapping {
        private final String windowsStandardName;
        private final String olsonName;
        String shortName;
        String shortDstName;
        private final String windowsDisplayName;

        public TimeZoneMapping(String shortName,String shortDstName, String windowsStandardName, String olsonName, String windowsDisplayName) {
            this.windowsStandardName = windowsStandardName;
            this.olsonName = olsonName;
            this.windowsDisplayName = windowsDisplayName;
            this.shortName = shortName;
            this.shortDstName=shortDstName;

        }
    }

    /**
     * Keyed by Olson name; adding another entry with the same Olson name replaces the earlier one.
     */
    static HashMap<String, TimeZoneMapping> zoneHash = new HashMap<>();

    static {
        add("EST", "EDT", "Eastern Standard Time", "America/New_York", "(GMT -05:00) Eastern Time (US & Canada)");
        add("MST", "MDT", "Mountain Standard Time", "America/Denver", "(GMT -07:00) Mountain Time (US & Canada)");
        add("CST", "CDT", "Central Standard Time", "America/Chicago", "(GMT -06:00) Central Time (US & Canada)");
        add("PST", "PDT", "Pacific Standard Time", "America/Los_Angeles", "(GMT -08:00) Pacific Time (US & Canada)");
        add("AKST", "AKDT", "Alaskan Standard Time", "America/Anchorage", "(GMT -09:00) Alaska");
        add("AST", "ADT", "Atlantic Standard Time", "America/Halifax", "(GMT -04:00) Atlantic Time (Canada)");
        add("IST", "IDT", "Israel Standard Time", "Asia/Jerusalem", "(GMT +02:00) Jerusalem");
        add("HST", "HDT", "Hawaiian Standard Time", "Pacific/Honolulu", "(GMT -10:00) Hawaii");
        add("ACT", "ACT", "Cen. Australia Standard Time", "Australia/Adelaide", "(GMT +09:30) Adelaide");

    }

    /**
     * Unknown names come back unchanged, so "Europe/Paris" returns "Europe/Paris";
     * "America/Chicago" returns "CDT" with daylight and "CST" without.
     */
    public static String findZoneShortName(String olson, boolean daylight) {
        TimeZoneMapping m = zoneHash.get(olson);
        if (m == null) {
            return olson;
        } else {
            if (daylight) {
                return m.shortDstName;
            } else {
                return m.shortName;
            }
        }
    }
    public static TimeZone getTimeZoneByTimeZoneCode(String timeZoneCode) {
        return TimeZone.getTimeZone(findZoneLongName(timeZoneCode));
    }
    /**
     * Matches only the standard abbreviation, ignoring case, so "cst" finds America/Chicago while
     * "CDT" finds nothing and returns null. The nine standard abbreviations are distinct, so
     * HashMap iteration order does not change the result.
     */
    public static String findZoneLongName(String tzCode) {
        for(TimeZoneMapping mapping
                : zoneHash.values()) {
            if (mapping.shortName.compareToIgnoreCase(tzCode) == 0) {
                return mapping.olsonName;
            }
        }
        return null;
    }

    static void add(String shortName,String shortDstName, String windowsStandardName, String olsonName, String windowsDisplayName) {
        TimeZoneMapping m = new TimeZoneMapping(shortName,shortDstName, windowsStandardName, olsonName, windowsDisplayName);
        zoneHash.put(olsonName, m);
    }
}
