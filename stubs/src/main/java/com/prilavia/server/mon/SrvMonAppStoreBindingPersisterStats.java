// Stand-in for the platform's server monitoring heartbeat data (rumi stubs): a store binding's persister.
package com.prilavia.server.mon;

import lombok.Getter;

@Getter
public class SrvMonAppStoreBindingPersisterStats {
    private long numPutsRecorded, numUpdatesRecorded, numRemovesRecorded, numSendsRecorded, numCommits;
    private Boolean detachedPersist = false;
    private SrvMonDisruptorStats disruptorStats;
}
