// Stand-in for the platform's server monitoring heartbeat data (rumi stubs): an app's store binding.
package com.prilavia.server.mon;

import lombok.AccessLevel;
import lombok.Getter;

@Getter
public class SrvMonAppStoreBindingStats {
    private int size;
    private String role, state;
    private long numCommitsSent, numCommitEntriesSent, numCommitsReceived, numCommitEntriesReceived,
            numCommitCompletionsSent, numCommitCompletionsReceived;
    private SrvMonIntSeries commitLatencies, commitQueueSize, serializeLatencies, serializeToWireLatencies,
            serializeToPersistLatencies, wireLatencies, wireToDeserializeLatencies, deserializeLatencies,
            persistLatencies, icrSendLatencies, indexLatencies;
    private SrvMonAppStoreBindingPersisterStats persisterStats;
    @Getter(AccessLevel.NONE)
    private SrvMonAppStoreBindingICRSenderStats icrSenderStats;

    public SrvMonAppStoreBindingICRSenderStats getICRSenderStats() {
        return icrSenderStats;
    }
}
