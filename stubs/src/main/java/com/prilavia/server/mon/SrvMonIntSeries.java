// Stand-in for the platform's server monitoring heartbeat data (rumi stubs): a latency series: its counts and interval and running histograms.
package com.prilavia.server.mon;

import lombok.Getter;

@Getter
public class SrvMonIntSeries {
    private long lastSequenceNumber, numDataPoints, skippedDatapoints;
    private SrvMonIntHistogram intervalStats, runningStats;
}
