// Stand-in for the platform's time helpers (com.prilavia.util.UtlTime): the format and zone timestamps are shown in.
package com.prilavia.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public final class UtlTime {
    private static String pattern = "yyyy-MM-dd HH:mm:ss.SSS z";
    private static TimeZone zone = TimeZone.getDefault();

    private UtlTime() {
    }

    public static synchronized void setTimestampFormat(String format) {
        new SimpleDateFormat(format);
        pattern = format;
    }

    public static synchronized void setTimestampFormatTimeZone(String id) {
        zone = TimeZone.getTimeZone(id);
    }

    public static synchronized String format(Date date) {
        final SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(zone);
        return format.format(date);
    }
}
