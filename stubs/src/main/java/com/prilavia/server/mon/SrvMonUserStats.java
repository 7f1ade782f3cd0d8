// Stand-in for the platform's server monitoring heartbeat data (rumi stubs): an app's own counters, gauges and series.
package com.prilavia.server.mon;

import com.prilavia.lang.XIterator;

import java.util.List;

public class SrvMonUserStats {
    private List<SrvMonUserCounterStat> counters;
    private List<SrvMonUserGaugeStat> gauges;
    private List<SrvMonUserSeriesStat> series;

    public XIterator<SrvMonUserCounterStat> getCountersIterator() {
        return XIterator.of(counters);
    }

    public XIterator<SrvMonUserGaugeStat> getGaugesIterator() {
        return XIterator.of(gauges);
    }

    public XIterator<SrvMonUserSeriesStat> getSeriesIterator() {
        return XIterator.of(series);
    }
}
