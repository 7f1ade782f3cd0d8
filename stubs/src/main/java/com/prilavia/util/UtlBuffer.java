// Stand-in for the platform's buffer helpers (com.prilavia.util.UtlBuffer): hex dumps of bytes and back.
package com.prilavia.util;

import java.nio.ByteBuffer;

public final class UtlBuffer {
    private UtlBuffer() {
    }

    /** Bytes as hex pairs, 32 a line, each line starting with prefix. */
    public static String dump(byte[] bytes, String prefix) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            sb.append(i % 32 == 0 ? (i > 0 ? "\n" : "") + prefix : " ").append(String.format("%02x", bytes[i] & 0xff));
        }
        return sb.toString();
    }

    /** The bytes of a hex dump such as dump() makes; blanks and line breaks are skipped. */
    public static ByteBuffer fromDump(String dump) {
        final String hex = dump.replaceAll("\\s", "");
        final ByteBuffer buffer = ByteBuffer.allocate(hex.length() / 2);
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            buffer.put((byte) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        buffer.flip();
        return buffer;
    }
}
