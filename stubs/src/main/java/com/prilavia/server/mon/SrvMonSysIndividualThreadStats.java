// Stand-in for the platform's server monitoring heartbeat data (rumi stubs): one thread's CPU figures.
package com.prilavia.server.mon;

import lombok.Getter;

@Getter
public class SrvMonSysIndividualThreadStats {
    private long id;
    private String name, state;
    /** Nanoseconds. */
    private long cpuTime, usrTime;
}
