// Stand-in for the platform's table formatter: renders values as cells of a table.
package com.prilavia.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UtlTableFormatter {

    public enum Format {
        CSV, TABULAR, HTML
    }

    private final boolean quoteAll;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /** quoteAll: CSV cells are always quoted, not only those holding a comma, quote or line break. */
    public UtlTableFormatter(final boolean quoteAll) {
        this.quoteAll = quoteAll;
    }

    /** The cell for a value of the named column of the given type: empty for null, dates as yyyy-MM-dd HH:mm:ss.SSS; HTML escaped. */
    public String formatColumn(final String name, final Class<?> type, final Object value, final Format format) {
        final String text = value == null ? "" : value instanceof Date ? dateFormat.format((Date)value) : value.toString();
        if (format == Format.HTML) {
            return text.replace("&", "&amp;").replace("<", "&lt;");
        }
        if (format == Format.CSV && (quoteAll || text.matches("(?s).*[,\"\r\n].*"))) {
            return '"' + text.replace("\"", "\"\"") + '"';
        }
        return text;
    }
}
