// Stand-in for the platform's server monitoring heartbeat data (rumi stubs): a store binding's inter-cluster replication sender.
package com.prilavia.server.mon;

import lombok.Getter;

@Getter
public class SrvMonAppStoreBindingICRSenderStats {
    private long numPutsRecorded, numUpdatesRecorded, numRemovesRecorded, numSendsRecorded, numCommits;
    private Boolean detachedSend = false;
    private SrvMonDisruptorStats disruptorStats;
}
