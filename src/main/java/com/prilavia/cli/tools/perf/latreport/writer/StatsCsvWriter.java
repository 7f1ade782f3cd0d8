/*
 * Renders the report tables as comma-separated text in the file chosen by outputFile.
 */
package com.prilavia.cli.tools.perf.latreport.writer;

import com.prilavia.cli.tools.perf.latreport.types.ExtractedData;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/** Writes the report's tables as CSV (UTF-8), one blank line between tables; 2 decimals for mean and std dev. */
public class StatsCsvWriter implements IStatsWriter {
    private Writer _out;

    @Override
    public void writeStats(final ExtractedData data_) throws IOException {
        // Opened here rather than in a constructor, so the path reflects AppProps at write time;
        // buffered text is only certain to be on disk after close.
        _out = Files.newBufferedWriter(IStatsWriter.outputFile(".csv"));
        String gap = "";
        for (List<List<Object>> table : IStatsWriter.tables(data_).values()) {
            _out.write(gap);
            for (List<Object> row : table) {
                _out.write(row.stream().map(StatsCsvWriter::cell).collect(Collectors.joining(",")) + "\n");
            }
            // Set after the first table, so tables are separated by one blank line and none comes
            // before the first.
            gap = "\n";
        }
    }

    private static String cell(final Object value_) {
        final String text = value_ instanceof Double ? String.format(Locale.ROOT, "%.2f", value_) : String.valueOf(value_);
        // Text holding a comma or a quote is wrapped in quotes with inner quotes doubled, so a"b
        // becomes "a""b".
        return text.contains(",") || text.contains("\"") ? "\"" + text.replace("\"", "\"\"") + "\"" : text;
    }

    @Override
    public void close() throws IOException {
        if (_out != null) {
            _out.close();
        }
    }
}
