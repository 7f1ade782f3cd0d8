// Stand-in for the platform's store-object packet subheader (com.prilavia.pkt): read from the packet's line (see
// PktPacket); the object factory id is the entry's simple class name.
package com.prilavia.pkt;

public final class PktSubheaderODS {
    private final PktPacket packet;

    PktSubheaderODS(PktPacket packet) {
        this.packet = packet;
    }

    public String getObjectFactoryId() {
        return packet.json().path("class").asText(null);
    }

    public long getTransactionId() {
        return packet.json().path("txn").asLong(-1);
    }

    /** A log line keeps no commit flags, so there is nothing to set. */
    public void setFlagCommitStart(boolean commitStart) {
    }

    public void setFlagCommitEnd(boolean commitEnd) {
    }

    /** The log format keeps no persister metadata, so there is nothing to copy. */
    public void copyPersisterMetadataFrom(Object other) {
    }
}
