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
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.prilavia.pkt.PktPacket;
import com.prilavia.util.UtlDataTypes;
import com.prilavia.util.UtlTableFormatter;
import com.prilavia.util.UtlTime;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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
                return decoded(Entry.parse(log, position++, line));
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

        /** The entry as a packet: its log line, the timestamp in epoch milliseconds. */
        public PktPacket getPacket() {
            final ObjectNode line = JSON.createObjectNode().put("ts", timestamp).put("txn", transactionId).put("type", entryType.name())
                    .put("class", simpleClassName).put("in", metadata.in).put("out", metadata.out).put("inSeq", metadata.inSeq).put("outSeq", metadata.outSeq);
            line.set("obj", obj);
            return new PktPacket(line.toString().getBytes(StandardCharsets.UTF_8));
        }

        /** The entry a packet (one log line) holds. */
        public static Entry create(final RogLog log, final PktPacket packet, final long position, final long unused) throws IOException {
            return parse(log, position, new String(packet.getBytes(), StandardCharsets.UTF_8));
        }

        public void dispose() {
        }

        public String getLogName() {
            return log == null ? null : log.getName();
        }

        private static final String ROW = "%-8s %-30s %-8s %-8s %s";

        public static String getHeaderRow(final boolean csv) {
            return csv ? "position,timestamp,transactionId,entryType,class" : String.format(ROW, "Position", "Timestamp", "Txn", "Type", "Class");
        }

        /** A row under getHeaderRow, the object's JSON at the end. */
        public String toString(final boolean csv) {
            final String ts = UtlTime.format(new Date(timestamp));
            final String object = obj == null ? "" : obj.toString();
            return csv ? position + "," + ts + "," + transactionId + "," + entryType + "," + simpleClassName + ","
                    + new UtlTableFormatter(true).formatColumn(null, String.class, object, UtlTableFormatter.Format.CSV)
                    : String.format(ROW, position, ts, transactionId, entryType, simpleClassName) + " " + object;
        }
    }

    public interface ReadCallback {
        void onRead(Entry entry);
    }

    public interface SkipCallback {
        void onSkip(Entry.Type type);
    }

    public interface TransactionSkipCallback {
        void onTransactionSkip(Transaction transaction);
    }

    /** Consecutive entries of one transaction id; an entry without one (-1) is a transaction of its own. */
    public static final class Transaction {
        private final long id;
        private final List<Entry> entries;

        Transaction(final long id, final List<Entry> entries) {
            this.id = id;
            this.entries = entries;
        }

        public long getId() {
            return id;
        }

        public List<Entry> getEntries() {
            return entries;
        }
    }

    /** Entries by type, and transactions (as nextTransaction groups them). */
    public static final class Stats {
        private static final String ROW = "%-8s %-8s %-8s %-8s %-8s %-8s %-8s";
        private int entries;
        private int transactions;
        private final int[] types = new int[Entry.Type.values().length];

        public static String getHeaderRow() {
            return String.format(ROW, "Entries", "Txns", "Puts", "Updates", "Removes", "Sends", "Msgs");
        }

        public int getNumEntries() {
            return entries;
        }

        public int getNumTransactions() {
            return transactions;
        }

        @Override
        public String toString() {
            return String.format(ROW, entries, transactions, types[0], types[1], types[2], types[3], types[4]);
        }
    }

    private boolean lazy = true;

    public RogLog log() {
        return log;
    }

    /** Eager readers decode each object as its entry is read. */
    public void setLazyDeserialization(final boolean lazy) {
        this.lazy = lazy;
    }

    private Entry decoded(final Entry entry) {
        if (!lazy) {
            entry.getObject();
        }
        return entry;
    }

    public void read(final int count, final ReadCallback callback) throws IOException {
        Entry entry;
        for (int i = 0; i < count && (entry = next()) != null; i++) {
            callback.onRead(entry);
        }
    }

    public void skip(final int count, final SkipCallback callback) throws IOException {
        Entry entry;
        for (int i = 0; i < count && (entry = next()) != null; i++) {
            if (callback != null) {
                callback.onSkip(entry.getEntryType());
            }
        }
    }

    /** The next transaction, or null at the end of the log. */
    public Transaction nextTransaction() throws IOException {
        final Entry first = next();
        if (first == null) {
            return null;
        }
        final List<Entry> entries = new ArrayList<>(List.of(first));
        while (first.getTransactionId() != -1) {
            in.mark(1 << 20);
            final long at = position;
            final Entry entry = next();
            if (entry == null || entry.getTransactionId() != first.getTransactionId()) {
                in.reset();
                position = at;
                break;
            }
            entries.add(entry);
        }
        return new Transaction(first.getTransactionId(), entries);
    }

    public void skipTransaction(final int count, final TransactionSkipCallback callback) throws IOException {
        Transaction transaction;
        for (int i = 0; i < count && (transaction = nextTransaction()) != null; i++) {
            if (callback != null) {
                callback.onTransactionSkip(transaction);
            }
        }
    }

    public void rewind() throws IOException {
        close();
        in = null;
        position = 0;
    }

    /** The stats of the whole log; the reader is left at its end. */
    public Stats computeStats() throws IOException {
        skip(Integer.MAX_VALUE, null);
        return getStats();
    }

    /** The stats of the entries read so far. */
    public Stats getStats() throws IOException {
        final Stats stats = new Stats();
        try (RogLogReader counter = new RogLogReader(log)) {
            long txn = -1;
            for (Entry entry; counter.position < position && (entry = counter.next()) != null; txn = entry.getTransactionId()) {
                if (stats.entries++ == 0 || entry.getTransactionId() == -1 || entry.getTransactionId() != txn) {
                    stats.transactions++;
                }
                stats.types[entry.getEntryType().ordinal()]++;
            }
        }
        return stats;
    }
}
