/*
 * Mutable pair of a long index and its latency, with Lombok-generated accessors, equality and
 * toString.
 */
package com.prilavia.cli.tools.perf.latreport.types;

import lombok.Data;

@Data
public class LatencyEntry {
    private long _idx;
    private long _latency;

    public LatencyEntry(final long idx_, final long latency_) {
        _idx = idx_;
        _latency = latency_;
    }

    public LatencyEntry() {}
}
