package com.prilavia.cli.tools.perf.latreport.types;

import java.util.List;

import lombok.Value;

/** What the extractor found in a latency file: the figures that the writers report. */
@Value
public class ExtractedData {
    long _totalDataPoints;
    /** Datapoints left out by the warmup and write-point settings. */
    long _skippedDataPoints;
    Stats _overall;
    /** One row per run of sample-size datapoints, in file order; empty without a sample size. */
    List<Stats> _samples;
    /** The non-empty frequency buckets, lowest latencies first. */
    List<FreqMapBucket> _buckets;
    /** The first violations in file order (capped). */
    List<LatencyEntry> _violations;

    /** Figures over the datapoints kept between two indices of the file. */
    @Value
    public static class Stats {
        /** Percentiles reported, in ten-thousandths, and their names. */
        public static final int[] PERCENTILES = {5000, 7500, 9000, 9900, 9990, 9999};
        public static final String[] PERCENTILE_NAMES = {"Median", "75%ile", "90%ile", "99%ile", "99.9%ile", "99.99%ile"};

        long _firstIdx;
        long _lastIdx;
        long _count;
        long _min;
        long _max;
        double _mean;
        double _stdDev;
        /** Nearest-rank values of PERCENTILES. */
        long[] _percentiles;
        long _violations;
    }
}
