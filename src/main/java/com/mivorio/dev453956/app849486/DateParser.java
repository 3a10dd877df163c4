/*
 * Turns a feed's date text into a Date by trying a short list of strict RFC-822 patterns in turn.
 * The first pattern that reads the whole trimmed text wins; anything else yields null.
 */
package com.mivorio.dev453956.app849486;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the RFC-822 dates that podcast feeds carry, such as "Tue, 10 Jun 2003 04:00:00 GMT" or
 * "10 Jun 2003 04:00 +0200".
 */
public final class DateParser {

    /**
     * Tried in order. The day name and the seconds are optional in RFC-822, and the zone may be
     * a name ("GMT", "EST") or an offset ("+0200"); for parsing, "z" accepts both forms.
     * "yy" reads a four-digit year as written and a two-digit one as within 80 years before and 20
     * after today.
     */
    private static final String[] RFC822_PATTERNS = {
            "EEE, d MMM yy HH:mm:ss z",
            "EEE, d MMM yy HH:mm z",
            "d MMM yy HH:mm:ss z",
            "d MMM yy HH:mm z",
    };

    private DateParser() {
    }

    /**
     * Returns the date, or null when text is null or matches none of the RFC-822 forms.
     */
    public static Date parseRfc822Date(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        if (trimmed.length() == 0) {
            return null;
        }

        // A form without the day name fails the two EEE patterns at once and is read by a later
        // one.
        for (String pattern : RFC822_PATTERNS) {
            // SimpleDateFormat is not thread-safe, so each attempt gets its own instance.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Strict parsing rejects out-of-range fields such as "32 Jun" instead of rolling them
            // into the next month.
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(trimmed, position);
            // The index check refuses a partial match: "10 Jun 2003 04:00 GMT extra" parses up to
            // GMT but leaves text over, so it is rejected.
            if (date != null && position.getIndex() == trimmed.length()) {
                return date;
            }
        }
        return null;
    }
}
