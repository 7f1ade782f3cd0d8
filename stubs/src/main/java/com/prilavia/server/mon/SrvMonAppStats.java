// Stand-in for the platform's server monitoring heartbeat data (rumi stubs): one app (service) of the server.
package com.prilavia.server.mon;

import com.prilavia.lang.XString;

import lombok.Getter;

@Getter
public class SrvMonAppStats {
    private String appName;
    /** Whether this is one of the platform's own administrative apps (read by SrvMonHeartbeatTracer). */
    private boolean admin;
    private SrvMonAppEngineStats engineStats;
    private SrvMonAppEventMultiplexerStats eventMultiplexerStats;
    private SrvMonAppStoreBindingStats storeBindingStats;
    private SrvMonAppBusBindingStats[] busBindingStats;
    private SrvMonUserStats userStats;

    public XString getAppNameUnsafe() {
        return new XString(appName);
    }
}
