// Stand-in for the platform's transaction stats: an outbound message's timings, as a log holds them.
package com.prilavia.aep.mon.txnstats;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

import lombok.Getter;

@Getter
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public class AepMonOutboundMessageTimings implements IAepMonOutboundMessageTimings {
    private int transactionInSequenceNumber, transactionOutSequenceNumber;
    private long AEPSendEnterTsMicros, AEPSendExitTsMicros, AEPSendCommitTsMicros;
    private long SMAPreSerializeTsMicros, SMAPostSerializeTsMicros, SMAPreWireTsMicros, SMAPostWireTsMicros;
    private long SMASendStartTsMicros, SMASendEndTsMicros;
}
