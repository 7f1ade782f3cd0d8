// Stand-in for the platform's server monitoring heartbeat data (rumi stubs): one server heartbeat, decoded from a log entry's "obj".
package com.prilavia.server.mon;

import com.prilavia.lang.XIterator;
import com.prilavia.rog.IRogMessage;

import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;

@Getter
public class SrvMonHeartbeatMessage implements IRogMessage {
    /** Epoch milliseconds. */
    private long collectionStartWallTime;
    /** Nanosecond clock readings around the collection. */
    private long collectionStartTime, collectionEndTime;
    private String serverName, serverPid, serverHostName;
    private String[] appsInfo = {};
    private SrvMonSysStats sysStats = new SrvMonSysStats();
    @Getter(AccessLevel.NONE)
    private List<SrvMonPoolStats> poolStats;
    private SrvMonAppStats[] appsStats = {};

    public XIterator<SrvMonPoolStats> getPoolStatsIterator() {
        return XIterator.of(poolStats);
    }
}
