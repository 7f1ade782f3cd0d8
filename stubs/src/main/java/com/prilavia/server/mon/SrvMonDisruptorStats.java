// Stand-in for the platform's server monitoring heartbeat data (rumi stubs): a disruptor (ring buffer) of an app.
package com.prilavia.server.mon;

import lombok.Getter;

@Getter
public class SrvMonDisruptorStats {
    private int capacity, remaining;
    private String claimStrategy, waitStrategy;
    private SrvMonIntSeries offerToPollLatencies;
}
