/*
 * Turns a binary latency file into report figures: overall stats over the kept datapoints,
 * per-sample stats rows, frequency buckets and a capped list of violations. extractData splits the
 * file into slices and runs read on each in a thread pool. read drops the datapoints that skipped
 * names, sorts each sample's kept values and builds its row with stats. The slices are then joined
 * in file order, sorted as a whole and passed to stats and buckets.
 */
package com.prilavia.cli.tools.perf.latreport.data;

import com.prilavia.cli.tools.perf.latreport.cfg.AppProps;
import com.prilavia.cli.tools.perf.latreport.types.BufferData;
import com.prilavia.cli.tools.perf.latreport.types.ExtractedData;
import com.prilavia.cli.tools.perf.latreport.types.ExtractedData.Stats;
import com.prilavia.cli.tools.perf.latreport.types.FreqMapBucket;
import com.prilavia.cli.tools.perf.latreport.types.LatencyEntry;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Reads a headerless run of big-endian 64-bit latencies (datapoint i at byte 8*i; a trailing
 * partial record is ignored). The file is mapped in slices, one task each, run on the configured
 * number of reader threads; slices hold whole samples.
 */
public class BinaryDataExtractor extends IDataExtractor {
    /**
     * Caps a slice at 2^27 points, or 1 GiB of mapped bytes, which stays within the int size
     * FileChannel.map accepts and the int indices that read uses.
     */
    private static final long MAX_SLICE_POINTS = 1L << 27;
    /**
     * Applied both per slice in read and to the joined list; the violation counts computed in
     * stats are not capped.
     */
    private static final int MAX_LISTED_VIOLATIONS = 1000;

    /**
     * Bound when the extractor is built, so a later AppProps.reset does not reach an existing
     * instance.
     */
    private final AppProps _props = AppProps.getInstance();
    private final AppProps.InputProps _in = _props.getInputProps();

    /** What one slice holds: its kept latencies (sorted per sample), sample rows and violations. */
    private static final class Slice {
        /**
         * Sized to the slice's full datapoint count; only the first n entries, the kept ones, are
         * meaningful.
         */
        long[] vals;
        int n;
        final List<Stats> samples = new ArrayList<>();
        final List<LatencyEntry> violations = new ArrayList<>();
    }

    @Override
    public ExtractedData extractData() {
        final List<Slice> slices = new ArrayList<>();
        final long total;
        final int threads = Math.max(1, _in.getReaderThreads());
        final ExecutorService pool = Executors.newFixedThreadPool(threads);
        try (FileChannel channel = FileChannel.open(Paths.get(_props.getInputFile()))) {
            total = channel.size() / Long.BYTES;
            final long unit = Math.max(1, _in.getSampleSize());
            // Slice length is the per-thread share, capped at MAX_SLICE_POINTS and rounded up to
            // whole samples so no sample spans two slices. For 1000 points, 4 threads and
            // samplesize 100: ceil(1000/4) = 250 rounds up to 300, giving slices at 0, 300, 600
            // and 900, the last holding 100.
            final long per = Math.max(1, (Math.min(MAX_SLICE_POINTS, (total + threads - 1) / threads) + unit - 1) / unit) * unit;
            final List<Callable<Slice>> tasks = new ArrayList<>();
            for (long start = 0; start < total; start += per) {
                final BufferData data = BufferData.of(
                        channel.map(FileChannel.MapMode.READ_ONLY, start * Long.BYTES, Math.min(per, total - start) * Long.BYTES), start);
                tasks.add(() -> read(data));
            }
            // invokeAll returns futures in task order, so slices, sample rows and violations keep
            // file order; get rethrows a task's failure as ExecutionException.
            for (Future<Slice> slice : pool.invokeAll(tasks)) {
                slices.add(slice.get());
            }
        }
        catch (IOException e) {
            throw new UncheckedIOException("Cannot read latency file '" + _props.getInputFile() + "'", e);
        }
        catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException("Reading '" + _props.getInputFile() + "' failed: " + e.getMessage(), e);
        }
        finally {
            // Runs on every exit path so the reader threads do not outlive the call.
            pool.shutdown();
        }

        final long[] all = new long[slices.stream().mapToInt(s -> s.n).sum()];
        final List<Stats> samples = new ArrayList<>();
        final List<LatencyEntry> violations = new ArrayList<>();
        int kept = 0;
        for (Slice slice : slices) {
            System.arraycopy(slice.vals, 0, all, kept, slice.n);
            kept += slice.n;
            samples.addAll(slice.samples);
            violations.addAll(slice.violations);
        }
        // With nothing kept, stats would divide by zero and index before the array, so an empty or
        // fully skipped file is rejected here.
        if (kept == 0) {
            throw new IllegalStateException("No datapoints to report in '" + _props.getInputFile() + "'");
        }
        // Slices are sorted only per sample, so the joined array needs a full sort before the
        // overall stats and buckets.
        Arrays.parallelSort(all);
        return new ExtractedData(total, total - kept, stats(all, 0, kept, 0, total - 1), samples, buckets(all),
                violations.subList(0, Math.min(violations.size(), MAX_LISTED_VIOLATIONS)));
    }

    private Slice read(final BufferData data_) {
        final ByteBuffer buffer = data_.getBuffer();
        final int count = buffer.remaining() / Long.BYTES;
        // Without a sample size the whole slice is one group; it is still sorted but gets no row.
        // With count 0 the unit is 0, but the loop never runs.
        final int unit = _in.getSampleSize() > 0 ? _in.getSampleSize() : count;
        final long max = _in.getMaxDataPointValue();
        final Slice slice = new Slice();
        slice.vals = new long[count];
        for (int from = 0; from < count; from += unit) {
            final int first = slice.n;
            final int to = Math.min(count, from + unit);
            for (int i = from; i < to; i++) {
                final long idx = data_.getStartIdx() + i;
                final long val = buffer.getLong(i * Long.BYTES);
                if (!skipped(idx)) {
                    if (max > 0 && val > max && slice.violations.size() < MAX_LISTED_VIOLATIONS) {
                        slice.violations.add(new LatencyEntry(idx, val));
                    }
                    slice.vals[slice.n++] = val;
                }
            }
            // Sorts only this sample's kept values, which stats relies on for its min, max and
            // percentiles.
            Arrays.sort(slice.vals, first, slice.n);
            if (_in.getSampleSize() > 0 && slice.n > first) {
                // The row's index range spans the whole sample in the file, skipped points
                // included, while its count holds only the kept ones.
                slice.samples.add(stats(slice.vals, first, slice.n, data_.getStartIdx() + from, data_.getStartIdx() + to - 1));
            }
        }
        return slice;
    }

    /**
     * True for the warmup datapoints and for those the write-point settings name: the recorder
     * writes every writePoint datapoints, so the file falls into periods of that length; the first
     * preWriteWarmupCount of the first period and the first postWriteWarmupCount of every later one
     * are left out.
     */
    private boolean skipped(final long idx_) {
        final long period = _in.getWritePoint();
        if (idx_ < _in.getIgnoreInitialDataPoints()) {
            return true;
        }
        // With warmup 200, writepoint 1000, prewritewarmup 50 and postwritewarmup 10: index 30 is
        // skipped as warmup, 220 is kept (220 % 1000 is not below 50), 1005 is skipped (5 < 10)
        // and 2015 is kept.
        return period > 0 && idx_ % period < (idx_ < period ? _in.getPreWriteWarmupCount() : _in.getPostWriteWarmupCount());
    }

    /** Figures over sorted[from, to), which holds the kept datapoints between two file indices. */
    private Stats stats(final long[] sorted_, final int from_, final int to_, final long firstIdx_, final long lastIdx_) {
        final int n = to_ - from_;
        final long max = _in.getMaxDataPointValue();
        double sum = 0;
        long violations = 0;
        for (int i = from_; i < to_; i++) {
            sum += sorted_[i];
            violations += max > 0 && sorted_[i] > max ? 1 : 0;
        }
        // The deviation below divides by n, giving the population form.
        final double mean = sum / n;
        double squares = 0;
        for (int i = from_; i < to_; i++) {
            squares += (sorted_[i] - mean) * (sorted_[i] - mean);
        }
        final long[] pct = new long[Stats.PERCENTILES.length];
        for (int p = 0; p < pct.length; p++) {
            // Nearest rank: the value at rank ceil(P * n / 10000), with n widened to long so the
            // product cannot overflow int. For n = 250 and P = 9900 the rank is ceil(247.5) = 248,
            // which is index from + 247.
            pct[p] = sorted_[from_ + (int) ((Stats.PERCENTILES[p] * (long) n + 9999) / 10000) - 1];
        }
        return new Stats(firstIdx_, lastIdx_, n, sorted_[from_], sorted_[to_ - 1], mean, Math.sqrt(squares / n), pct, violations);
    }

    /** Cuts [min, max] into the configured number of equal ranges; the empty ones are left out. */
    private List<FreqMapBucket> buckets(final long[] sorted_) {
        final int count = _props.getOutputProps().getNFrequencyBuckets();
        final List<FreqMapBucket> buckets = new ArrayList<>();
        if (count <= 0) {
            return buckets;
        }
        final long min = sorted_[0];
        // Width is floor((max - min) / count) + 1, at least 1, so the largest value lands in range
        // count - 1 or lower. For min 100, max 199 and 10 buckets the width is 10 and 199 falls in
        // range 9.
        final long width = (sorted_[sorted_.length - 1] - min + count) / count;
        long range = -1;
        for (int i = 0, j = 0; i < sorted_.length; i = j) {
            // Steps over each run of equal values, so a bucket gets one add per distinct value
            // along with its count.
            while (j < sorted_.length && sorted_[j] == sorted_[i]) {
                j++;
            }
            // The values are sorted, so range indices only rise; a bucket opens only when a value
            // reaches a new range, which leaves empty ranges without one.
            if ((sorted_[i] - min) / width != range) {
                range = (sorted_[i] - min) / width;
                buckets.add(new FreqMapBucket());
            }
            buckets.get(buckets.size() - 1).add(sorted_[i], j - i);
        }
        return buckets;
    }
}
