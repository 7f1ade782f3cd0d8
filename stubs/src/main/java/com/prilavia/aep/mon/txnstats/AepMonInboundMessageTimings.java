// Stand-in for the platform's transaction stats: an inbound message's timings, as a log holds them.
package com.prilavia.aep.mon.txnstats;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

import lombok.Getter;

@Getter
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public class AepMonInboundMessageTimings implements IAepMonInboundMessageTimings {
    private int transactionInSequenceNumber;
    private long SMAPostWireTsMicros, SMAPreDeserializeTsMicros, SMAPostDeserializeTsMicros;
    private long AEPInputQueueOfferTsMicros, AEPInputQueuePollTsMicros, AEPPreProcessingTsMicros, AEPPostProcessingTsMicros;
}
