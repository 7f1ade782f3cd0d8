/*
 * Builds the latency report as ordered tables of plain cells and fixes the output path, so each
 * writer only has to render them in its own format. tables turns ExtractedData plus AppProps
 * settings into named tables whose first row is a header. outputFile appends the writer's
 * extension and stores the result back into AppProps, so later readers of that setting see the
 * final name. Both read the AppProps singleton, so its settings must be in place before writeStats
 * runs.
 */
package com.prilavia.cli.tools.perf.latreport.writer;

import com.prilavia.cli.tools.perf.latreport.cfg.AppProps;
import com.prilavia.cli.tools.perf.latreport.types.ExtractedData;
import com.prilavia.cli.tools.perf.latreport.types.ExtractedData.Stats;
import com.prilavia.cli.tools.perf.latreport.types.FreqMapBucket;
import com.prilavia.cli.tools.perf.latreport.types.LatencyEntry;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Writes a report to the output file that AppProps names. */
public interface IStatsWriter extends Closeable {

    /**
     * Implementations open the file named by outputFile, write every table from tables, and
     * release the file in close.
     */
    void writeStats(ExtractedData data_) throws IOException;

    /**
     * The output path, given the extension if it lacks it (AppProps is told, so that the command
     * prints the real path).
     */
    static Path outputFile(final String ext_) {
        final AppProps props = AppProps.getInstance();
        // The test is on the lower-cased name, so 'out.CSV' is kept as is while 'out' becomes
        // 'out.csv'; a second call adds nothing more.
        if (!props.getOutputFile().toLowerCase(Locale.ROOT).endsWith(ext_)) {
            props.setOutputFile(props.getOutputFile() + ext_);
        }
        return Paths.get(props.getOutputFile());
    }

    /**
     * The report as named tables, in order: Summary, Stats (a row per sample, then "All"), and,
     * when they have rows, Histogram and Violations. Cells are String, Long or Double.
     */
    static Map<String, List<List<Object>>> tables(final ExtractedData data_) {
        final AppProps props = AppProps.getInstance();
        final boolean stdDev = props.getOutputProps().isIncludeStdDev();
        final Map<String, List<List<Object>>> tables = new LinkedHashMap<>();
        tables.put("Summary", Arrays.asList(row("Title", props.getTitle()), row("Input", props.getInputFile()),
                row("Datapoints", data_.getTotalDataPoints()), row("Skipped", data_.getSkippedDataPoints()),
                row("Violation threshold", props.getInputProps().getMaxDataPointValue()),
                row("Violations", data_.getOverall().getViolations())));
        final List<List<Object>> stats = new ArrayList<>();
        final List<Object> head = row("Sample", "First Idx", "Last Idx", "Count", "Min", "Max", "Mean");
        head.addAll(Arrays.asList(Stats.PERCENTILE_NAMES));
        head.addAll(stdDev ? Arrays.asList("Std Dev", "Violations") : Arrays.asList("Violations"));
        stats.add(head);
        for (Stats sample : data_.getSamples()) {
            // The label is the row count before adding, which the header has already raised to 1,
            // so samples are numbered 1, 2, 3 as Long cells.
            stats.add(statsRow((long) stats.size(), sample, stdDev));
        }
        stats.add(statsRow("All", data_.getOverall(), stdDev));
        tables.put("Stats", stats);
        final List<List<Object>> histogram = new ArrayList<>();
        for (FreqMapBucket bucket : data_.getBuckets()) {
            histogram.add(row(bucket.getTitle(), bucket.getBucketValue()));
        }
        putIfAny(tables, "Histogram", row("Range", "Count"), histogram);
        final List<List<Object>> violations = new ArrayList<>();
        for (LatencyEntry entry : data_.getViolations()) {
            violations.add(row(entry.getIdx(), entry.getLatency()));
        }
        putIfAny(tables, "Violations", row("Index", "Latency"), violations);
        return tables;
    }

    private static void putIfAny(final Map<String, List<List<Object>>> tables_, final String name_,
                                 final List<Object> head_, final List<List<Object>> rows_) {
        // An empty list is left out of the map, so a report has two to four tables, and the header
        // is added only when there are rows under it.
        if (!rows_.isEmpty()) {
            rows_.add(0, head_);
            tables_.put(name_, rows_);
        }
    }

    private static List<Object> statsRow(final Object label_, final Stats s_, final boolean stdDev_) {
        final List<Object> row = row(label_, s_.getFirstIdx(), s_.getLastIdx(), s_.getCount(), s_.getMin(), s_.getMax(), s_.getMean());
        // The long values box to Long, and their order must match PERCENTILE_NAMES in the header
        // row.
        Arrays.stream(s_.getPercentiles()).forEach(row::add);
        if (stdDev_) {
            row.add(s_.getStdDev());
        }
        row.add(s_.getViolations());
        return row;
    }

    private static List<Object> row(final Object... cells_) {
        // Copied into an ArrayList because the fixed-size list from Arrays.asList would throw on
        // the add calls that follow.
        return new ArrayList<>(Arrays.asList(cells_));
    }
}
