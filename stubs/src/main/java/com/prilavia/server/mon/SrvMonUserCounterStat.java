// Stand-in for the platform's server monitoring heartbeat data (rumi stubs): one user counter.
package com.prilavia.server.mon;

import com.prilavia.lang.XString;

import lombok.Getter;

public class SrvMonUserCounterStat {
    private String name;
    @Getter
    private long count;

    public XString getNameUnsafe() {
        return new XString(name);
    }
}
