// Stand-in for the platform's transaction log reader (rumi stubs). Each line of <name>.log is one entry:
// {"ts": "yyyy-MM-dd HH:mm:ss[.SSS]" or epoch ms, "txn": id (-1 = none), "type": "Put|Update|Remove|Send|Message",
//  "class": simple class name, "in": bool, "out": bool, "inSeq": n, "outSeq": n, "obj": {bean fields}};
// an entry's position is its index in the file. Objects decode through the registered factories.
package com.prilavia.rog.log;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.prilavia.ods.IStoreObject;
import com.prilavia.ods.IStoreObjectFactory;
import com.prilavia.ods.StoreObjectFactoryRegistry;
import com.prilavia.util.UtlDataTypes;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class RogLogReader implements Closeable {

    /** Binds entry objects field by field onto the stand-in classes, ignoring fields they lack. */
    static final ObjectMapper JSON = new ObjectMapper()
            .setVisibility(PropertyAccessor.ALL, Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, Visibility.ANY)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final RogLog log;
    private BufferedReader in;
    private long position;

    RogLogReader(final RogLog log) {
        this.log = log;
    }

    public static void registerFactory(final IStoreObjectFactory factory) {
        StoreObjectFactoryRegistry.getInstance().registerObjectFactory(factory);
    }

    /** The next entry, or null at the end of the log. Blank lines are skipped. */
    public Entry next() throws IOException {
        if (in == null) {
            in = Files.newBufferedReader(log.getLogFile().toPath(), StandardCharsets.UTF_8);
        }
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) {
                return Entry.parse(log, position++, line);
            }
        }
        return null;
    }

    @Override
    public void close() throws IOException {
        if (in != null) {
            in.close();
        }
    }

    public static final class Entry {

        public enum Type { Put, Update, Remove, Send, Message }

        /** Where an entry stands in its transaction's message flow. */
        public static final class Metadata {
            private final boolean in, out;
            private final int inSeq, outSeq;

            Metadata(final boolean in, final boolean out, final int inSeq, final int outSeq) {
                this.in = in;
                this.out = out;
                this.inSeq = inSeq;
                this.outSeq = outSeq;
            }

            public boolean getIsInboundMessage() {
                return in;
            }

            public boolean getIsOutboundMessage() {
                return out;
            }

            public int getTransactionInSequenceNumber() {
                return inSeq;
            }

            public int getTransactionOutSequenceNumber() {
                return outSeq;
            }
        }

        private final RogLog log;
        private final long position;
        private final long timestamp;
        private final long transactionId;
        private final Type entryType;
        private final String simpleClassName;
        private final Metadata metadata;
        /** The entry's object as read, decoded on first use. */
        final JsonNode obj;
        private IStoreObject object;

        private Entry(final RogLog log, final long position, final JsonNode node) {
            this.log = log;
            this.position = position;
            final JsonNode ts = node.path("ts");
            this.timestamp = ts.isNumber() ? ts.asLong() : UtlDataTypes.parseAsDate(ts.asText()).getTime();
            this.transactionId = node.path("txn").asLong(-1);
            this.entryType = Type.valueOf(node.path("type").asText("Message"));
            this.simpleClassName = node.path("class").asText(null);
            this.metadata = new Metadata(node.path("in").asBoolean(), node.path("out").asBoolean(), node.path("inSeq").asInt(), node.path("outSeq").asInt());
            this.obj = node.get("obj");
        }

        /** The one place a log line becomes an entry. */
        static Entry parse(final RogLog log, final long position, final String line) throws IOException {
            try {
                return new Entry(log, position, JSON.readTree(line));
            } catch (IOException | RuntimeException e) {
                throw new IOException("log '" + log.getLogFile() + "' entry " + position + ": " + e.getMessage(), e);
            }
        }

        public RogLog getLog() {
            return log;
        }

        public long getPosition() {
            return position;
        }

        /** Epoch milliseconds. */
        public long getTimestamp() {
            return timestamp;
        }

        public long getTransactionId() {
            return transactionId;
        }

        public Type getEntryType() {
            return entryType;
        }

        public String getSimpleClassName() {
            return simpleClassName;
        }

        public Metadata getMetadata() {
            return metadata;
        }

        /** The decoded object; null when the entry has none or no registered factory knows its class. */
        public IStoreObject getObject() {
            if (object == null && obj != null) {
                final Class<? extends IStoreObject> type = StoreObjectFactoryRegistry.getInstance().getObjectClass(simpleClassName);
                if (type != null) {
                    try {
                        object = JSON.treeToValue(obj, type);
                    } catch (IOException e) {
                        throw new IllegalStateException("log '" + log.getLogFile() + "' entry " + position + ": " + e.getMessage(), e);
                    }
                }
            }
            return object;
        }
    }
}
