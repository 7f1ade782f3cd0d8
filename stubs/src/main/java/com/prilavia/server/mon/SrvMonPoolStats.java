// Stand-in for the platform's server monitoring heartbeat data (rumi stubs): one object pool's counters.
package com.prilavia.server.mon;

import lombok.Getter;

@Getter
public class SrvMonPoolStats {
    private String key;
    private long puts, gets, hits, misses, growths, evicts, detachedWashes;
    private int size, preallocated, capacity;
}
