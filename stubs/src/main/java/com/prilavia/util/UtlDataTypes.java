// Stand-in for the platform's data type helpers (rumi stubs): reads the dates that the tools' usage texts promise.
package com.prilavia.util;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UtlDataTypes {

    private static final Pattern ABSOLUTE = Pattern.compile(
            "(\\d{4}-\\d{2}-\\d{2})(?:[ T](\\d{1,2}):(\\d{2})(?::(\\d{2})(?:\\.(\\d{1,9}))?)?)?(?:\\s*(Z|[+-]\\d{2}:?\\d{2}|[A-Za-z][\\w/+-]*))?");
    private static final Pattern AGO = Pattern.compile("(\\w+)\\s+(second|minute|hour|day|week)s?\\s+ago");
    private static final Pattern DAY = Pattern.compile("(today|yesterday|tomorrow)(?:\\s+at\\s+(.+))?");
    private static final Pattern TIME = Pattern.compile("(\\d{1,2})(?::(\\d{2}))?(?::(\\d{2}))?\\s*(am|pm)?");
    private static final List<String> NUMBERS = Arrays.asList("zero", "one", "two", "three", "four", "five", "six",
            "seven", "eight", "nine", "ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen",
            "seventeen", "eighteen", "nineteen", "twenty");

    private UtlDataTypes() {
    }

    /**
     * Reads "yyyy-MM-dd[ HH:mm[:ss[.f...]]][ zone]" (local time without a zone), "now",
     * "&lt;n&gt; seconds|minutes|hours|days|weeks ago" (n in digits, "a"/"an" or a word up to twenty),
     * and "today|yesterday|tomorrow [at H[:mm[:ss]][am|pm] | noon | midnight]".
     */
    public static Date parseAsDate(final String text) {
        try {
            return parse(text);
        } catch (DateTimeException e) {
            throw new IllegalArgumentException("cannot read date '" + text + "': " + e.getMessage(), e);
        }
    }

    private static Date parse(final String text) {
        final String s = text.trim().toLowerCase();
        final ZoneId zone = ZoneId.systemDefault();
        Matcher m = ABSOLUTE.matcher(text.trim());
        if (m.matches()) {
            final String fraction = m.group(5) == null ? "0" : (m.group(5) + "00000000").substring(0, 9);
            final LocalDateTime time = LocalDate.parse(m.group(1)).atTime(m.group(2) == null ? 0 : Integer.parseInt(m.group(2)),
                    m.group(3) == null ? 0 : Integer.parseInt(m.group(3)), m.group(4) == null ? 0 : Integer.parseInt(m.group(4)),
                    Integer.parseInt(fraction));
            final String z = m.group(6);
            final ZoneId at = z == null ? zone : z.matches("[+-]\\d{4}") ? ZoneOffset.of(z.substring(0, 3) + ":" + z.substring(3)) : ZoneId.of(z, ZoneId.SHORT_IDS);
            return Date.from(time.atZone(at).toInstant());
        }
        if (s.equals("now")) {
            return new Date();
        }
        if ((m = AGO.matcher(s)).matches()) {
            final String n = m.group(1);
            final long count = n.matches("\\d+") ? Long.parseLong(n) : n.equals("a") || n.equals("an") ? 1 : NUMBERS.indexOf(n);
            if (count >= 0) {
                final ChronoUnit unit = ChronoUnit.valueOf(m.group(2).toUpperCase() + "S");
                return Date.from(LocalDateTime.now().minus(count, unit).atZone(zone).toInstant());
            }
        }
        if ((m = DAY.matcher(s)).matches()) {
            final LocalDate day = LocalDate.now().plusDays(m.group(1).equals("today") ? 0 : m.group(1).equals("yesterday") ? -1 : 1);
            final LocalTime time = m.group(2) == null ? LocalTime.MIDNIGHT : parseTimeOfDay(m.group(2), text);
            return Date.from(day.atTime(time).atZone(zone).toInstant());
        }
        throw new IllegalArgumentException("cannot read date '" + text + "'");
    }

    private static LocalTime parseTimeOfDay(final String s, final String text) {
        if (s.equals("noon") || s.equals("midnight")) {
            return s.equals("noon") ? LocalTime.NOON : LocalTime.MIDNIGHT;
        }
        final Matcher m = TIME.matcher(s);
        if (!m.matches()) {
            throw new IllegalArgumentException("cannot read date '" + text + "'");
        }
        int hour = Integer.parseInt(m.group(1));
        if (m.group(4) != null) {
            hour = hour > 12 ? -1 : hour % 12 + (m.group(4).equals("pm") ? 12 : 0);
        }
        return LocalTime.of(hour, m.group(2) == null ? 0 : Integer.parseInt(m.group(2)), m.group(3) == null ? 0 : Integer.parseInt(m.group(3)));
    }
}
