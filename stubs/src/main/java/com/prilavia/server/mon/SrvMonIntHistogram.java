// Stand-in for the platform's server monitoring heartbeat data (rumi stubs): a latency histogram's summary.
package com.prilavia.server.mon;

import lombok.Getter;

@Getter
public class SrvMonIntHistogram {
    private long sampleSize, minimum, maximum, median, pct75, pct90, pct99, pct999, pct9999;
    private double mean;
}
