// Stand-in for the platform's transaction stats: one transaction's commit timings and those of its messages, as a
// stats log holds them (the "obj" of an AepMonTransactionStatsMessage entry).
package com.prilavia.aep.mon.txnstats;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.prilavia.lang.XIterator;
import com.prilavia.ods.IStoreObject;

import java.util.List;

import lombok.Getter;

@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public class AepMonTransactionStatsMessage implements IAepMonTransactionStatsMessage, IStoreObject {
    @Getter
    private long storeCommitStartTsMicros, storeCommitStartedTsMicros, storeCommitCompleteTsMicros;
    @Getter
    private long sendCommitStartTsMicros, sendCommitStartedTsMicros, sendCommitCompleteTsMicros;
    @Getter
    private long commitStartTsMicros, commitCompleteTsMicros;
    private List<AepMonInboundMessageTimings> inbound;
    private List<AepMonOutboundMessageTimings> outbound;

    public XIterator<AepMonInboundMessageTimings> getInboundMessageTimingsIterator() {
        return XIterator.of(inbound);
    }

    public XIterator<AepMonOutboundMessageTimings> getOutboundMessageTimingsIterator() {
        return XIterator.of(outbound);
    }
}
