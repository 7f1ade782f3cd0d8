// Stand-in for the platform's server monitoring heartbeat data (rumi stubs): one user gauge; SrvMonUtil.getGaugeValue reads its value.
package com.prilavia.server.mon;

import com.prilavia.lang.XString;

public class SrvMonUserGaugeStat {
    private String name;
    Number value;

    public XString getNameUnsafe() {
        return new XString(name);
    }
}
