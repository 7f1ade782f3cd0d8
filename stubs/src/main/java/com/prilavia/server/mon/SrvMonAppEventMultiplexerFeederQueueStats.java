// Stand-in for the platform's server monitoring heartbeat data (rumi stubs): one feeder queue of an event multiplexer.
package com.prilavia.server.mon;

import com.prilavia.lang.XString;

import lombok.AccessLevel;
import lombok.Getter;

@Getter
public class SrvMonAppEventMultiplexerFeederQueueStats {
    @Getter(AccessLevel.NONE)
    private String owner;
    private int size, decongestCount;
    private SrvMonIntSeries offerToPollLatencies;

    public boolean hasOwner() {
        return owner != null;
    }

    public XString getOwnerUnsafe() {
        return new XString(owner);
    }
}
