package com.prilavia.cli.tools.perf.latreport.cfg;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import lombok.Data;

/**
 * The report's settings, one set per process. First built from the properties file that the
 * REPORTER_CFG system property (else environment variable) names, if any; the command line then
 * overrides them. Keys are the long option names (warmup, maxval, samplesize, bucketcnt, stddev,
 * processors, writepoint, prewritewarmup, postwritewarmup, format), plus graph.N.title and
 * graph.N.columns (comma-separated 0-based columns of the stats table) for N = 1, 2, ...
 */
@Data
public class AppProps {
    private static AppProps _instance;

    private String _inputFile;
    private String _outputFile;
    private String _title;
    private final InputProps _inputProps = new InputProps();
    private final OutputProps _outputProps = new OutputProps();

    @Data
    public static class InputProps {
        private long _ignoreInitialDataPoints;
        /** Latencies above this count as violations; 0 or less means none do. */
        private long _maxDataPointValue;
        /** Datapoints per row of sample stats; 0 or less means no sample rows. */
        private int _sampleSize;
        private int _readerThreads = 1;
        /** Period of the recorder's writes, in datapoints; 0 or less means no write-point skips. */
        private long _writePoint;
        private long _preWriteWarmupCount;
        private long _postWriteWarmupCount;
    }

    @Data
    public static class OutputProps {
        private String _format;
        /** 0 or less means no frequency buckets. */
        private int _nFrequencyBuckets;
        private boolean _includeStdDev;
        private final List<GraphProps> _graphs = new ArrayList<>();
    }

    public static synchronized AppProps getInstance() {
        if (_instance == null) {
            _instance = load(System.getProperty("REPORTER_CFG", System.getenv("REPORTER_CFG")));
        }
        return _instance;
    }

    /** Forgets the settings, so that a second run in the same process (tests) starts afresh. */
    public static synchronized void reset() {
        _instance = null;
    }

    private static AppProps load(final String cfg_) {
        final AppProps props = new AppProps();
        if (cfg_ == null) {
            return props;
        }
        final Properties file = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get(cfg_))) {
            file.load(reader);
        }
        catch (IOException e) {
            throw new UncheckedIOException("Cannot read config file '" + cfg_ + "'", e);
        }
        final InputProps in = props._inputProps;
        in.setIgnoreInitialDataPoints(num(file, "warmup", 0));
        in.setMaxDataPointValue(num(file, "maxval", 0));
        in.setSampleSize((int) num(file, "samplesize", 0));
        in.setReaderThreads((int) num(file, "processors", 1));
        in.setWritePoint(num(file, "writepoint", 0));
        in.setPreWriteWarmupCount(num(file, "prewritewarmup", 0));
        in.setPostWriteWarmupCount(num(file, "postwritewarmup", 0));
        final OutputProps out = props._outputProps;
        out.setFormat(file.getProperty("format"));
        out.setNFrequencyBuckets((int) num(file, "bucketcnt", 0));
        out.setIncludeStdDev(Boolean.parseBoolean(file.getProperty("stddev", "false").trim()));
        for (int n = 1; file.getProperty("graph." + n + ".title") != null; n++) {
            final GraphProps graph = new GraphProps(file.getProperty("graph." + n + ".title"));
            graph.addFrom(Arrays.stream(file.getProperty("graph." + n + ".columns", "").split(","))
                    .map(String::trim).filter(s -> !s.isEmpty()).map(Integer::valueOf).collect(Collectors.toList()));
            out.getGraphs().add(graph);
        }
        return props;
    }

    private static long num(final Properties file_, final String key_, final long dflt_) {
        return Long.parseLong(file_.getProperty(key_, String.valueOf(dflt_)).trim());
    }
}
