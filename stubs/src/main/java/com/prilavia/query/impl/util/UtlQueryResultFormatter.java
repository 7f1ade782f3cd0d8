// Stand-in for the platform's result formatter (com.prilavia.query.impl.util.UtlQueryResultFormatter): a result
// set's selected fields as a table (columns sized from all its rows), CSV or HTML.
package com.prilavia.query.impl.util;

import com.prilavia.rog.log.RogLogQueryResultSet;
import com.prilavia.util.UtlTableFormatter;
import com.prilavia.util.UtlTableFormatter.Format;
import com.prilavia.util.UtlTime;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class UtlQueryResultFormatter {
    private static final String NL = System.lineSeparator();

    private UtlQueryResultFormatter() {
    }

    private static String text(Object value) {
        return value == null ? "" : value instanceof Date ? UtlTime.format((Date) value) : value.toString();
    }

    private static List<String> names(RogLogQueryResultSet rs) {
        return rs.getSelectedFieldNames();
    }

    private static int width(RogLogQueryResultSet rs, int column) {
        int width = names(rs).get(column - 1).length();
        for (int row = 0; row < rs.getCount(); row++) {
            width = Math.max(width, text(rs.getObject(row, column)).length());
        }
        return width;
    }

    public static String getHeader(RogLogQueryResultSet rs, Format format) {
        final List<String> cells = new ArrayList<>();
        for (int c = 1; c <= names(rs).size(); c++) {
            final String name = names(rs).get(c - 1);
            cells.add(format == Format.TABULAR ? String.format("%-" + width(rs, c) + "s", name) : format == Format.HTML ? "<th>" + name + "</th>" : name);
        }
        switch (format) {
            case HTML :
                return "<html><body><table border=\"1\">" + NL + "<tr>" + String.join("", cells) + "</tr>" + NL;
            case CSV :
                return String.join(",", cells) + NL;
            default :
                final String header = String.join(" | ", cells);
                return header + NL + "-".repeat(header.length()) + NL;
        }
    }

    /** For TABULAR, a format string with a column width each; for the others the cell separator. */
    public static String getRowFormatString(RogLogQueryResultSet rs, Format format) {
        if (format != Format.TABULAR) {
            return format == Format.CSV ? "," : "";
        }
        final List<String> columns = new ArrayList<>();
        for (int c = 1; c <= names(rs).size(); c++) {
            columns.add("%-" + width(rs, c) + "s");
        }
        return String.join(" | ", columns) + "%n";
    }

    public static String formatRow(RogLogQueryResultSet rs, String rowFormat, Format format) {
        final UtlTableFormatter formatter = new UtlTableFormatter(false);
        final List<String> cells = new ArrayList<>();
        for (int c = 1; c <= names(rs).size(); c++) {
            final String cell = formatter.formatColumn(names(rs).get(c - 1), String.class, text(rs.getObject(c)), format);
            cells.add(format == Format.HTML ? "<td>" + cell + "</td>" : cell);
        }
        switch (format) {
            case HTML :
                return "<tr>" + String.join("", cells) + "</tr>" + NL;
            case CSV :
                return String.join(rowFormat, cells) + NL;
            default :
                return String.format(rowFormat, cells.toArray());
        }
    }

    public static String getFooter(RogLogQueryResultSet rs, Format format) {
        return format == Format.HTML ? "</table></body></html>" + NL : format == Format.CSV ? "" : "(" + rs.getCount() + " results)" + NL;
    }
}
