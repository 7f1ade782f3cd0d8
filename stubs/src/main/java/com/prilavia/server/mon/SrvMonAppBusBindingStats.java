// Stand-in for the platform's server monitoring heartbeat data (rumi stubs): one message bus binding of an app.
package com.prilavia.server.mon;

import lombok.Getter;

@Getter
public class SrvMonAppBusBindingStats {
    private String busBindingName;
    private long numMsgsRcvd, numMsgsInBatchesRcvd, numMsgBatchesRcvd, numMsgsEnqueued, numMsgsSent,
            numFlushesSync, numMsgsFlushedSync, numFlushesAsync, numAsyncFlushCompletions, numMsgsFlushedAsync,
            numStabilityRcvd, numStabilityInBatchesRcvd, numStabilityBatchesRcvd, numPacketsRcvd, numCommits, numRollbacks;
    private int numClients, numChannelsUp, numBindingFailures;
    private Boolean detachedCommit = false;
    private SrvMonDisruptorStats disruptorStats;
    private SrvMonIntSeries wireToWireLatencies, createToSendLatencies, sendToSerializeLatencies, serializeLatencies,
            serializeToWireLatencies, wireLatencies, wireToDeserializeLatencies, deserializeLatencies,
            deserializeToReceiveLatencies, originToReceiveLatencies;
}
