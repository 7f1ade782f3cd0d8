// Stand-in for the platform's transaction stats: the times (in microseconds) a transaction's commit reached.
package com.prilavia.aep.mon.txnstats;

public interface IAepMonTransactionStatsMessage {

    long getStoreCommitStartTsMicros();

    long getStoreCommitStartedTsMicros();

    long getStoreCommitCompleteTsMicros();

    long getSendCommitStartTsMicros();

    long getSendCommitStartedTsMicros();

    long getSendCommitCompleteTsMicros();

    long getCommitStartTsMicros();

    long getCommitCompleteTsMicros();
}
