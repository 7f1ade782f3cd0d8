// Stand-in for the platform's server monitoring heartbeat data (rumi stubs): an app's event multiplexer.
package com.prilavia.server.mon;

import lombok.Getter;

@Getter
public class SrvMonAppEventMultiplexerStats {
    private SrvMonDisruptorStats disruptorStats;
    private SrvMonAppEventMultiplexerFeederQueueStats[] feederQueueStats;
}
