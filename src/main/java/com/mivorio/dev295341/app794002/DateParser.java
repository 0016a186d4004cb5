/*
 * Normalises a date text's zone suffix, then returns the first pattern that reads the whole text;
 * now() formats the current UTC time.
 */
package com.mivorio.dev295341.app794002;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the dates of RSS, Atom and ID3 fields, and writes the current time as ISO-8601.
 */
public final class DateParser {

    private static final String[] PATTERNS = {
            "EEE, dd MMM yyyy HH:mm:ss Z",
            "EEE, dd MMM yyyy HH:mm:ss zzz",
            "EEE, dd MMM yyyy HH:mm Z",
            "dd MMM yyyy HH:mm:ss Z",
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd",
            "yyyy-MM",
            "yyyy",
    };

    /**
     * The date the whole text gives in one of the known formats, null when none reads it.
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String s = text.trim();
        // Z patterns read a numeric offset, not the letter, so a trailing Z becomes +0000, as in
        // ...:00Z to ...:00+0000.
        if (s.endsWith("Z")) {
            s = s.substring(0, s.length() - 1) + "+0000";
        } else if (s.indexOf('T') > 0 && s.matches(".*[+-]\\d\\d:\\d\\d$")) {
            // Only texts with a T after the first character, as ISO date-times have, lose the
            // offset's colon, so +05:30 becomes +0530; a leading Tue or Thu does not count.
            s = s.substring(0, s.length() - 3) + s.substring(s.length() - 2);
        }
        for (String pattern : PATTERNS) {
            // Locale.US lets English day and month names parse on any device; patterns without a
            // zone use the default zone.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(s, position);
            // Non-lenient parsing rejects out-of-range fields, and the index check rejects a match
            // that leaves text over.
            if (date != null && position.getIndex() == s.length()) {
                return date;
            }
        }
        return null;
    }

    public static String now() {
        // The Z is a literal here, so the zone is set to UTC to make it true.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
