// Stand-in for the platform's packet factory (com.prilavia.pkt): reads the packet (one log line, see PktPacket)
// that starts at an offset of a buffer.
package com.prilavia.pkt;

import java.nio.ByteBuffer;

public final class PktFactory {
    private static final PktFactory INSTANCE = new PktFactory();

    public static PktFactory getInstance() {
        return INSTANCE;
    }

    /** The packet at offset, up to its line break or length bytes; null when only blanks are left. */
    public PktPacket createPacket(ByteBuffer buffer, int offset, int length) {
        int start = offset;
        final int end = Math.min(buffer.limit(), offset + length);
        while (start < end && Character.isWhitespace(buffer.get(start)) && buffer.get(start) != '\n') {
            start++;
        }
        int stop = start;
        while (stop < end && buffer.get(stop) != '\n') {
            stop++;
        }
        if (stop == start) {
            return null;
        }
        final byte[] bytes = new byte[stop - start];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = buffer.get(start + i);
        }
        final PktPacket packet = new PktPacket(bytes);
        packet.json();
        return packet;
    }
}
