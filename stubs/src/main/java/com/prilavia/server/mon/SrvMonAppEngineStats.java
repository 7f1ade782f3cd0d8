// Stand-in for the platform's server monitoring heartbeat data (rumi stubs): an app engine's counters and latency series.
package com.prilavia.server.mon;

import lombok.Getter;

@Getter
public class SrvMonAppEngineStats {
    private long numMsgsRcvdBestEffort, numMsgsRcvdGuaranteed, numMsgsSentBestEffort, numMsgsSentGuaranteed,
            numEventsRcvd, numFlowEventsRcvd, numFlowEventsProcSuccess, numFlowEventsProcFail, numFlowEventsProcComplete,
            numTransactions, numCommitsStarted, numCommitsCompleted, numRollbacks, numDupMsgsRcvd,
            backupOutboundQueueSize, backupOutboundLogQueueSize, outboundSno, outboundStableSno, numMsgsResent, numFlows,
            numEventsProcessed, numSendCommitsStarted, numSendCommitsCompleted, sendCommitCompletionQueueSize,
            numStoreCommitsStarted, numStoreCommitsCompleted, storeCommitCompletionQueueSize;
    private SrvMonIntSeries msgPreProcLatencies, msgProcessingLatencies, msgSendLatencies, msgSendCoreLatencies,
            commitStartLatencies, commitSendLatencies, commitStoreLatencies, commitEpilogueLatencies, commitFullLatencies,
            transactionLeg1ProcessingTimes, transactionLeg2ProcessingTimes, transactionLeg3ProcessingTimes,
            inOutLatencies, inAckLatencies;
}
