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

    void writeStats(ExtractedData data) throws IOException;

    /**
     * The output path, given the extension if it lacks it (AppProps is told, so that the command
     * prints the real path).
     */
    static Path outputFile(final String ext) {
        final AppProps props = AppProps.getInstance();
        if (!props.getOutputFile().toLowerCase(Locale.ROOT).endsWith(ext)) {
            props.setOutputFile(props.getOutputFile() + ext);
        }
        return Paths.get(props.getOutputFile());
    }

    /**
     * The report as named tables, in order: Summary, Stats (a row per sample, then "All"), and,
     * when they have rows, Histogram and Violations. Cells are String, Long or Double.
     */
    static Map<String, List<List<Object>>> tables(final ExtractedData data) {
        final AppProps props = AppProps.getInstance();
        final boolean stdDev = props.getOutputProps().isIncludeStdDev();
        final Map<String, List<List<Object>>> tables = new LinkedHashMap<>();
        tables.put("Summary", Arrays.asList(row("Title", props.getTitle()), row("Input", props.getInputFile()),
                row("Datapoints", data.getTotalDataPoints()), row("Skipped", data.getSkippedDataPoints()),
                row("Violation threshold", props.getInputProps().getMaxDataPointValue()),
                row("Violations", data.getOverall().getViolations())));
        final List<List<Object>> stats = new ArrayList<>();
        final List<Object> head = row("Sample", "First Idx", "Last Idx", "Count", "Min", "Max", "Mean");
        head.addAll(Arrays.asList(Stats.PERCENTILE_NAMES));
        head.addAll(stdDev ? Arrays.asList("Std Dev", "Violations") : Arrays.asList("Violations"));
        stats.add(head);
        for (Stats sample : data.getSamples()) {
            stats.add(statsRow((long) stats.size(), sample, stdDev));
        }
        stats.add(statsRow("All", data.getOverall(), stdDev));
        tables.put("Stats", stats);
        final List<List<Object>> histogram = new ArrayList<>();
        for (FreqMapBucket bucket : data.getBuckets()) {
            histogram.add(row(bucket.getTitle(), bucket.getBucketValue()));
        }
        putIfAny(tables, "Histogram", row("Range", "Count"), histogram);
        final List<List<Object>> violations = new ArrayList<>();
        for (LatencyEntry entry : data.getViolations()) {
            violations.add(row(entry.getIdx(), entry.getLatency()));
        }
        putIfAny(tables, "Violations", row("Index", "Latency"), violations);
        return tables;
    }

    private static void putIfAny(final Map<String, List<List<Object>>> tables, final String name,
                                 final List<Object> head, final List<List<Object>> rows) {
        if (!rows.isEmpty()) {
            rows.add(0, head);
            tables.put(name, rows);
        }
    }

    private static List<Object> statsRow(final Object label, final Stats s, final boolean stdDev) {
        final List<Object> row = row(label, s.getFirstIdx(), s.getLastIdx(), s.getCount(), s.getMin(), s.getMax(), s.getMean());
        Arrays.stream(s.getPercentiles()).forEach(row::add);
        if (stdDev) {
            row.add(s.getStdDev());
        }
        row.add(s.getViolations());
        return row;
    }

    private static List<Object> row(final Object... cells) {
        return new ArrayList<>(Arrays.asList(cells));
    }
}
