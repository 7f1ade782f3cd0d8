// Stand-in for the platform's server monitoring heartbeat data (rumi stubs): one garbage collector's figures.
package com.prilavia.server.mon;

import lombok.Getter;

@Getter
public class SrvMonSysGCCollectorStats {
    private long collectionCount;
    /** Milliseconds. */
    private long collectionTime;
}
