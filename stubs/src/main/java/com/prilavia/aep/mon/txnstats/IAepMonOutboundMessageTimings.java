// Stand-in for the platform's transaction stats: the times (in microseconds) an outbound message reached.
package com.prilavia.aep.mon.txnstats;

public interface IAepMonOutboundMessageTimings {

    /** The number of the inbound message whose handling sent this one. */
    int getTransactionInSequenceNumber();

    /** The message's number among the transaction's outbound messages. */
    int getTransactionOutSequenceNumber();

    long getAEPSendEnterTsMicros();

    long getAEPSendExitTsMicros();

    long getAEPSendCommitTsMicros();

    long getSMAPreSerializeTsMicros();

    long getSMAPostSerializeTsMicros();

    long getSMAPreWireTsMicros();

    long getSMAPostWireTsMicros();

    long getSMASendStartTsMicros();

    long getSMASendEndTsMicros();
}
