// Stand-in for the platform's packets (com.prilavia.pkt): a packet is one line of a log, its bytes in UTF-8 (see
// RogLog); the header is the line without its "obj", the body the "obj".
package com.prilavia.pkt;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.prilavia.util.UtlBuffer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

public final class PktPacket {
    static final ObjectMapper MAPPER = new ObjectMapper();

    /** A part of a packet that can be dumped as hex. */
    public final class Part {
        private final boolean header;

        Part(boolean header) {
            this.header = header;
        }

        public String dump(String prefix) {
            final ObjectNode part = json().deepCopy();
            if (header) {
                part.remove("obj");
            }
            final Object value = header ? part : part.get("obj");
            return value == null ? null : UtlBuffer.dump(value.toString().getBytes(StandardCharsets.UTF_8), prefix);
        }

        public PktSubheaderODS getODSSubheader() {
            return subheader;
        }
    }

    private final byte[] bytes;
    private ObjectNode json;
    private final PktSubheaderODS subheader = new PktSubheaderODS(this);

    public PktPacket(byte[] bytes) {
        this.bytes = bytes;
    }

    /** The line, as written to a log. */
    public byte[] getBytes() {
        return bytes;
    }

    /** The line parsed. */
    public ObjectNode json() {
        if (json == null) {
            try {
                json = (ObjectNode) MAPPER.readTree(bytes);
            } catch (IOException e) {
                throw new UncheckedIOException("Not a log entry: " + e.getMessage(), e);
            }
        }
        return json;
    }

    public Part getHeader() {
        return new Part(true);
    }

    public Part getBody() {
        return new Part(false);
    }

    /** The line's bytes and its line break. */
    public int getSerializedLength() {
        return bytes.length + 1;
    }

    public void acquire() {
    }

    public void dispose() {
    }

    @Override
    public String toString() {
        return "PktPacket[length=" + getSerializedLength() + ", txn=" + subheader.getTransactionId() + ", class=" + subheader.getObjectFactoryId() + "]";
    }
}
