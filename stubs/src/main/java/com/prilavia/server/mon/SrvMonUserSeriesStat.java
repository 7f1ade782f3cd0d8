// Stand-in for the platform's server monitoring heartbeat data (rumi stubs): one user series.
package com.prilavia.server.mon;

import com.prilavia.lang.XString;

import lombok.Getter;

@Getter
public class SrvMonUserSeriesStat {
    private String name;
    private SrvMonIntSeries intSeries;

    public XString getNameUnsafe() {
        return new XString(name);
    }
}
