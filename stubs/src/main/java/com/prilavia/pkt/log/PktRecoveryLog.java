// Stand-in for the platform's packet file (com.prilavia.pkt.log.PktRecoveryLog): the packets of a log file (one a
// line, see PktPacket), dumped with their positions as hex.
package com.prilavia.pkt.log;

import com.prilavia.util.UtlBuffer;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;

public final class PktRecoveryLog {
    public enum FileOpenMode {
        rw
    }

    private final File file;
    private byte[] content;

    private PktRecoveryLog(File file) {
        this.file = file;
    }

    public static PktRecoveryLog create(String dir, String name) {
        return new PktRecoveryLog(new File(dir, name));
    }

    public PktRecoveryLog setOpenMode(FileOpenMode mode) {
        return this;
    }

    public PktRecoveryLog setInitialLength(long length) {
        return this;
    }

    public PktRecoveryLog setPageSize(int size) {
        return this;
    }

    public PktRecoveryLog setReadBufferSize(int size) {
        return this;
    }

    public PktRecoveryLog setWriteBufferSize(int size) {
        return this;
    }

    public void open(long position, long length) throws IOException {
        content = Files.readAllBytes(file.toPath());
    }

    /** Each packet: its number, byte offset and length, then its bytes in hex. */
    public void dump(Writer out) throws IOException {
        int n = 0;
        for (int start = 0, end; start < content.length; start = end + 1) {
            end = start;
            while (end < content.length && content[end] != '\n') {
                end++;
            }
            if (end > start) {
                out.write("[PACKET " + n++ + "] offset=" + start + " length=" + (end - start + 1) + System.lineSeparator());
                out.write(UtlBuffer.dump(java.util.Arrays.copyOfRange(content, start, end + (end < content.length ? 1 : 0)), "  ") + System.lineSeparator());
            }
        }
    }

    public void close() {
        content = null;
    }
}
