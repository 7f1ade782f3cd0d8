// Stand-in for the platform's server monitoring heartbeat data (rumi stubs): helpers over heartbeat data.
package com.prilavia.server.mon;

public final class SrvMonUtil {

    private SrvMonUtil() {
    }

    public static Number getGaugeValue(final SrvMonUserGaugeStat gauge) {
        return gauge.value;
    }
}
