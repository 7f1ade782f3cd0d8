// Stand-in for the platform's transaction stats: the times (in microseconds) an inbound message reached.
package com.prilavia.aep.mon.txnstats;

public interface IAepMonInboundMessageTimings {

    /** The message's number among the transaction's inbound messages. */
    int getTransactionInSequenceNumber();

    long getSMAPostWireTsMicros();

    long getSMAPreDeserializeTsMicros();

    long getSMAPostDeserializeTsMicros();

    long getAEPInputQueueOfferTsMicros();

    long getAEPInputQueuePollTsMicros();

    long getAEPPreProcessingTsMicros();

    long getAEPPostProcessingTsMicros();
}
