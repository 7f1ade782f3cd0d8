/*
 * Runs an interactive console tool over transaction logs: execute parses the command line, init
 * builds an InteractiveTool and registers the inner AnnotatedCommand classes, and each command
 * then works on state held by this outer instance. That shared state is the map of open logs keyed
 * by canonical main log file, one RogLogReader used for browsing, and a query engine created on
 * first need together with its current result set and per-format header, row-format and footer
 * caches. In browse mode navigation commands move the reader through the current log; in query
 * mode, entered by 'switch query' or by SELECT, next, skip, rewind and dump work on the result set
 * instead. Opening a log registers it with the query engine when one exists, and closing one
 * removes its repository and may clear the reader, so commands check state through the assert
 * helpers before touching either.
 */
package com.prilavia.cli.tools.tlt;

import com.eaio.uuid.UUID;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.prilavia.ci.ManifestProductInfo;
import com.prilavia.cli.AbstractCommand;
import com.prilavia.config.Config;
import com.prilavia.lang.XLinkedHashMap;
import com.prilavia.ods.IStoreBinding;
import com.prilavia.ods.IStoreObjectFactory;
import com.prilavia.ods.OdsException;
import com.prilavia.ods.StoreDescriptor;
import com.prilavia.ods.StoreObjectFactoryRegistry;
import com.prilavia.pkt.PktFactory;
import com.prilavia.pkt.PktPacket;
import com.prilavia.pkt.PktSubheaderODS;
import com.prilavia.pkt.log.PktRecoveryLog;
import com.prilavia.query.QueryEngine;
import com.prilavia.query.QueryException;
import com.prilavia.query.QueryRepository;
import com.prilavia.query.impl.QueryIndexableRepository;
import com.prilavia.query.impl.util.UtlQueryResultFormatter;
import com.prilavia.query.index.IdxField;
import com.prilavia.query.index.IdxIndex;
import com.prilavia.rog.IRogChangeDataCaptureHandler;
import com.prilavia.rog.IRogNode;
import com.prilavia.rog.impl.RogGraphCollection;
import com.prilavia.rog.impl.log.RogLogQueryEngineImpl;
import com.prilavia.rog.impl.log.RogLogQueryFieldResolver;
import com.prilavia.rog.log.RogLog;
import com.prilavia.rog.log.RogLogCdcProcessor;
import com.prilavia.rog.log.RogLogCompactor;
import com.prilavia.rog.log.RogLogFactory;
import com.prilavia.rog.log.RogLogMetadata;
import com.prilavia.rog.log.RogLogQueryEngine;
import com.prilavia.rog.log.RogLogQueryRepository;
import com.prilavia.rog.log.RogLogQueryResultSet;
import com.prilavia.rog.log.RogLogReader;
import com.prilavia.rog.log.RogLogReader.Entry;
import com.prilavia.rog.log.RogLogReader.ReadCallback;
import com.prilavia.rog.log.RogLogReader.SkipCallback;
import com.prilavia.rog.log.RogLogReader.Transaction;
import com.prilavia.rog.log.RogLogReader.TransactionSkipCallback;
import com.prilavia.rog.log.RogLogUtil;
import com.prilavia.tools.interactive.InteractiveTool;
import com.prilavia.tools.interactive.InteractiveTool.BooleanPropertyParser;
import com.prilavia.tools.interactive.InteractiveTool.ConfigProperty;
import com.prilavia.tools.interactive.InteractiveTool.PropertyChangeHandler;
import com.prilavia.tools.interactive.commands.AnnotatedCommand;
import com.prilavia.tools.interactive.commands.AnnotatedCommand.Argument;
import com.prilavia.tools.interactive.commands.AnnotatedCommand.Command;
import com.prilavia.tools.interactive.commands.AnnotatedCommand.Option;
import com.prilavia.tools.interactive.commands.AnnotatedCommand.RemainingArgs;
import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlBuffer;
import com.prilavia.util.UtlFile;
import com.prilavia.util.UtlReflection;
import com.prilavia.util.UtlTableFormatter.Format;
import com.prilavia.util.UtlTime;

import jargs.gnu.CmdLineParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Transaction log viewer/dumper.
 */
public final class TltCommand extends AbstractCommand {
    /**
     * Decides where navigation commands are routed. inQueryMode also requires a query engine, so
     * QUERY alone does not route commands to results.
     */
    enum Mode {
        QUERY, BROWSE
    }

    /**
     * Maps onto the two flags that writeEntry and writeResultSetRow pass to the JSON dumpers: On
     * shows metadata and object, Off shows only the object, Only shows only the metadata.
     */
    enum MetadataPolicy {
        On, Off, Only
    }

    /**
     * Lazy becomes setLazyDeserialization(true) on each reader created by switchTo or openLog, and
     * on the current reader when the lazyDeserialization property changes.
     */
    enum DeserializationPolicy {
        Lazy, Eager
    }

    /**
     * Parses the fullscanThreshold property into a Double, or null when neither a value nor a
     * default is given; a null result leaves the engine's threshold untouched when switchTo
     * creates the engine.
     */
    public final static class FullscanThresholdParser implements InteractiveTool.PropertyParser {
        /**
         * Falls back to the default when no value is supplied. For example "0.25" yields 0.25,
         * "1.5" is rejected below, and a non-numeric string fails in Double.valueOf with a
         * NumberFormatException, which is itself an IllegalArgumentException.
         */
        public Double parse(String threshold, String defaultValue) throws IllegalArgumentException {
            if (threshold == null) {
                threshold = defaultValue;
            }
            if (threshold == null) {
                return null;
            }

            Double value = Double.valueOf(threshold);

            // Both bounds are inclusive, so 0.0 and 1.0 are accepted.
            if (value < 0d || value > 1d) {
                throw new IllegalArgumentException("The threshold must be between 0.0 and 1.0");
            }

            return value;
        }
    }

    /**
     * Opens one log, every log in a directory, or several of each, and in browse mode makes one of
     * them the browsed log.
     */
    @SuppressWarnings("unused")
    @Command(keywords = "open", description = "This command opens a transaction log or a set of transaction logs.")
    public final class Open extends AnnotatedCommand {
        /**
         * Repair needs a writeable mode; execute rejects it with the default "r" before anything
         * is opened.
         */
        @Option(shortForm = 'r', longForm = "repair", required = false, defaultValue = "false", description = "May be specified to indicate that the log should be repaired. Repair required that the file be opened in a writeable mode.")
        boolean repair;

        /**
         * Passed through openLog to createLog, which stores it as the logMode open property.
         */
        @Option(shortForm = 'm', longForm = "mode", required = false, defaultValue = "r", validOptions = {
                "r", "rw", "rws", "rwd"}, description = "Indicate the mode in which the log should be opened")
        String openMode;

        /**
         * Parsed in execute into Properties; createLog applies them after its own defaults, so a
         * user value such as logMode=rw overrides the -m option.
         */
        @Option(shortForm = 'p', longForm = "properties", required = false, defaultValue = "", description = "A comma separated list of key=value log open properties")
        String openProperties;

        /**
         * Resolved through mainLogFile, so "orders", "orders.log" and a versioned "orders.3.log"
         * all lead to the same main log when orders.metadata exists.
         */
        @Argument(position = 1, name = "log", required = true, description = "The name of a log or directory containing log(s). When a directory is specified all logs in the directory are added. When the name of a log is specified, then the name can be a versioned or non-versioned named of the log with or without the ..log suffix")
        File log;

        @RemainingArgs(name = "additionalLogs", required = false, description = "Additional logs or directories to add")
        String[] logs;

        /**
         * Validates the options, turns the property string into Properties, opens the first path
         * and then each additional one, and finally, unless in query mode, moves the reader onto
         * the newly opened log.
         */
        public final void execute() throws Exception {

            if (this.repair && this.openMode.equals("r")) {
                throw new IllegalArgumentException("The repair flag can't be used in read only mode. Use the -m flag to specify a writeable mode.");
            }

            Properties properties = new Properties();
            // The empty default means no properties are added.
            if (this.openProperties != null && this.openProperties.length() > 0) {
                StringTokenizer tok = new StringTokenizer(this.openProperties, ",");
                while (tok.hasMoreTokens()) {
                    String keyValue = tok.nextToken();
                    // Each token must split into exactly two parts: "a=b" is accepted, "a=b=c"
                    // gives three parts and "a=" gives one (String.split drops the trailing empty
                    // part), and both are rejected.
                    String[] split = keyValue.split("=");
                    if (split.length != 2) {
                        throw new IllegalArgumentException("Invalid open property '" + keyValue + "' expected propName=propValue");
                    }
                    // A key repeated later in the list overwrites the earlier value.
                    properties.put(split[0], split[1]);
                }
            }

            // Inside a directory each failing log is reported and skipped; for a single path a
            // failure thrown by openLog ends the command before the additional paths are tried.
            openLogOrDirectory(this.log, this.repair, this.openMode, properties);
            // Additional paths go through UtlFile.expandPath here, while the first path arrives
            // already converted to a File by the argument parser.
            for (String additional : logs) {
                openLogOrDirectory(new File(UtlFile.expandPath(additional)), this.repair, this.openMode, properties);
            }
            // In query mode the reader is left as it was so the result set stays the focus.
            if (!inQueryMode()) {
                // For a single log the switch targets its main log file; if openLog only reported
                // an error (for example missing metadata) the log is absent from openLogs and
                // switchTo lists the open logs instead.
                if (!this.log.isDirectory()) {
                    switchTo(mainLogFile(this.log));
                } else if (!openLogs.isEmpty()) {
                    // For a directory the first key of the HashMap is taken, so the browsed log is
                    // whichever open log the map yields first, which need not be one from this
                    // directory.
                    switchTo(openLogs.keySet().iterator().next());
                }
            }
        }
    }

    /**
     * Reads entries from the browsed log only to count them by type, then prints the totals
     * without dumping any entry.
     */
    @SuppressWarnings("unused")
    @Command(keywords = "read", description = "Read a number of log entries.")
    public final class Read extends AnnotatedCommand {
        /**
         * Chooses between pulling entries with reader.next() in a loop and handing the count and a
         * callback to reader.read().
         */
        @Option(shortForm = 'i', longForm = "iterator", defaultValue = "false", description = "Whether to do a read using RogLogReader.next() to iterate over the entries. Otherwise, RogLogReader.read() would be used")
        boolean iterate;

        /**
         * Zero is translated to Integer.MAX_VALUE in execute, so reading stops only at the end of
         * the log.
         */
        @Argument(name = "count", defaultValue = "1", required = false, position = 1, description = "The number of entries to read. A value of 0 will cause the log to be read to the end")
        int count;

        /**
         * Tallies entries per entry type; any type not listed in the switch is read but not
         * counted.
         */
        private final class ReadReceiver implements ReadCallback {
            int numPuts;
            int numUpdates;
            int numRemoves;
            int numSends;
            int numMessages;

            public void onRead(Entry entry) {
                switch (entry.getEntryType()) {
                    case Put :
                        ++numPuts;
                        break;
                    case Update :
                        ++numUpdates;
                        break;
                    case Remove :
                        ++numRemoves;
                        break;
                    case Send :
                        ++numSends;
                        break;
                    case Message :
                        ++numMessages;
                        break;
                }
            }
        }

        /**
         * Formats counts with the default locale's grouping, e.g. 1234567 prints as 1,234,567 in
         * an English locale; the constructor limits fractional digits to two.
         */
        private final NumberFormat format = NumberFormat.getInstance();
        /**
         * Written by interrupt from another thread, hence volatile; execute resets it at the start
         * of each run.
         */
        private volatile boolean interrupted = false;

        public Read() {
            this.format.setMaximumFractionDigits(2);
        }

        /**
         * Requires browse mode and an open log, reads up to count entries through one of two paths
         * that share the same ReadReceiver, and prints the per-type totals.
         */
        public final void execute() throws Exception {
            interrupted = false;
            assertBrowseMode();
            assertOpen();

            if (count > 0) {
                console().info("Reading (" + (iterate ? "iter" : "async") + ") " + count + " entries...");
            } else {
                console().info("Reading (" + (iterate ? "iter" : "async") + ") " + count + " to end of log...");
            }

            ReadReceiver receiver = new ReadReceiver();

            // These scenarios differ only in how we invoke next versus read, the logic for dealing
            // with the returned entries is the same.
            int resolvedCount = count == 0 ? Integer.MAX_VALUE : count;
            // Each entry is disposed in a finally block after it is counted, so a failure in
            // onRead still releases it; a null entry means the end of the log and ends the loop
            // early.
            if (iterate) {
                for (int i = 0; i < resolvedCount; ++i) {
                    Entry entry = reader.next();
                    if (entry == null) {
                        break;
                    }
                    try {
                        receiver.onRead(entry);
                    } finally {
                        entry.dispose();
                    }
                }
            } else {
                // Here the reader drives the callback itself for up to resolvedCount entries; the
                // loop above does the same thing by hand.
                reader.read(resolvedCount, receiver);
            }

            // Reports message, send, put, update and remove counts from the receiver in that
            // order.
            console().info(
                    "Read " + format.format(receiver.numMessages) + " Msgs, " + format.format(receiver.numSends) + " Sends, " + format.format(receiver.numPuts) + " Puts, " + format.format(receiver.numUpdates) + " Updates, "
                            + format.format(receiver.numRemoves) + " Removes");
        }

        public void interrupt(Thread commandThread) {
            interrupted = true;
        }
    }

    /**
     * Prints the next count entries of the browsed log, or the next count rows of the current
     * query result, in brief (tabular or CSV) or detailed JSON form, optionally followed by the
     * raw packet dump.
     */
    @SuppressWarnings("unused")
    @Command(keywords = "next", description = "Dump the contents of a number of the next entries in the log or query result to the console.")
    public final class Next extends AnnotatedCommand {
        /**
         * In browse mode both header and body are dumped; in query mode only the body of the row's
         * entry is available.
         */
        @Option(shortForm = 'r', longForm = "raw", defaultValue = "false", description = "writes out the raw body")
        boolean raw;

        @Option(shortForm = 'd', longForm = "detailed", defaultValue = "false", description = "displays detailed dump of each entry (as opposed to a tabular format")
        boolean detailed;

        @Option(shortForm = 'c', longForm = "csv", defaultValue = "false", description = "indicates that csv mode should be used for brief format, otherwise a tabular format will be used")
        boolean csv;

        @Argument(position = 1, name = "count", defaultValue = "1", required = false, description = "Number of entries to display")
        int count;

        /**
         * Checked before every iteration so an interrupt stops between entries.
         */
        private volatile boolean interrupted = false;

        /**
         * The mode is re-tested on every iteration, so each pass either consumes one reader entry
         * or advances the result set by one row.
         */
        public final void execute() throws Exception {
            interrupted = false;
            for (int i = 0; i < count && !interrupted; ++i) {

                if (!inQueryMode()) {
                    assertOpen();
                    // A null entry ends the command at once with EOF; the query-mode footer below
                    // is not reached.
                    Entry entry = reader.next();
                    if (entry == null) {
                        console().info("EOF");
                        return;
                    }

                    try {
                        // The raw dumps are taken before writing so they can still be printed in
                        // the finally block if writeEntry fails.
                        String rawHeader = "Unavailable";
                        String rawBody = null;
                        if (raw) {
                            rawHeader = entry.getPacket().getHeader().dump("");
                            rawBody = entry.getPacket().getBody().dump("");
                        }

                        try {
                            // In brief mode the column header is written once, before the first
                            // entry of this call only.
                            if (!detailed && i == 0) {
                                console().info(Entry.getHeaderRow(csv));
                            }
                            writeEntry(entry, detailed, csv, false, console().out());
                        } finally {
                            if (raw) {
                                console().info("[RAW HEADER]");
                                console().info(rawHeader);
                                console().info("[RAW BODY]");
                                console().info(rawBody);
                            }
                        }
                    } finally {
                        // The entry is disposed after both the formatted and the raw output,
                        // including on failure.
                        entry.dispose();
                    }
                } else {
                    // Query mode needs a result set; the check runs on each iteration.
                    assertResultSet();
                    // When the result set is exhausted the command returns without printing the
                    // footer.
                    if (!queryResults.next()) {
                        console().info("No more results");
                        return;
                    }

                    // The raw result is cast to Entry; when it is null the detailed branch writes
                    // the row from the result-set columns instead of as an entry.
                    Entry entry = (Entry) queryResults.getRawResult();
                    String rawStr = null;
                    if (this.raw && entry != null) {
                        rawStr = entry.getPacket().getBody().dump("");
                    }
                    try {
                        // Brief mode goes through writeQueryResult, which builds and caches the
                        // header, row format and footer for the chosen format on first use; the
                        // header is written only for the first row of this call.
                        if (!detailed) {
                            writeQueryResult(console().out(), i == 0, this.csv ? Format.CSV : Format.TABULAR);
                        } else {
                            boolean showLog = openLogs.size() > 1;
                            PrintStream out = console().out();
                            if (entry == null) {
                                writeResultSetRow(queryResults, this.detailed, this.csv, showLog, out);
                            } else {
                                writeEntry((Entry) queryResults.getRawResult(), this.detailed, this.csv, showLog, out);
                            }
                        }
                    } finally {
                        // Printed in finally so the raw body appears even when formatting the row
                        // throws; "Unavailable" marks a row without an entry.
                        if (this.raw) {
                            console().info("");
                            console().info("[RAW BODY]");
                            if (rawStr == null) {
                                console().info("Unavailable");
                            } else {
                                console().info(rawStr);
                            }
                        }
                    }
                }
            }

            // The footer cached by writeQueryResult closes the brief table; detailed output and
            // browse mode have no footer.
            if (!this.detailed && inQueryMode()) {
                console().out().println(resultFooters.get(this.csv ? Format.CSV : Format.TABULAR));
            }
        }

        public void interrupt(Thread commandThread) {
            interrupted = true;
        }
    }

    /**
     * Reads one application transaction from the browsed log and prints all of its entries between
     * a "Transaction #id {" line and a closing brace.
     */
    @SuppressWarnings("unused")
    @Command(keywords = "nexttxn", description = "This command reads the next application transaction from the log and dumps its contents to the console. An application transaction is a set of log entries grouped by the same.application transaction id. (browse mode only)")
    public final class NextTransaction extends AnnotatedCommand {
        @Option(shortForm = 'd', longForm = "detailed", defaultValue = "false", description = "displays detailed dump of each entry (as opposed to default brief tabular format")
        boolean detailed;

        @Option(shortForm = 'c', longForm = "csv", defaultValue = "false", description = "indicates that csv mode should be used for brief format, otherwise a tabular format will be used")
        boolean csv;

        @Option(shortForm = 'o', longForm = "sorted", defaultValue = "false", description = "DEPRECATED sorts transaction entries by placing replicated entries first followed by message entries")
        boolean sorted;

        private volatile boolean interrupted = false;

        public final void execute() throws Exception {
            interrupted = false;
            assertBrowseMode();
            assertOpen();
            // A null transaction means there are no more transactions, reported as EOF.
            Transaction transaction = reader.nextTransaction();
            if (transaction != null) {
                List<Entry> entries = transaction.getEntries();
                console().info("Transaction #" + transaction.getId() + " {");
                if (!detailed) {
                    console().info(Entry.getHeaderRow(csv));
                }

                // The interrupt flag is checked between entries, so an interrupted transaction is
                // printed only partially but still closed with "}".
                for (Entry entry : entries) {
                    if (interrupted) {
                        break;
                    }
                    writeEntry(entry, detailed, csv, false, console().out());
                }
                console().info("}");
            } else {
                console().info("EOF");
            }
        }

        public void interrupt(Thread commandThread) {
            interrupted = true;
        }
    }

    /**
     * Skips forward over log entries, printing per-type totals, or over query result rows,
     * printing how many were passed.
     */
    @SuppressWarnings("unused")
    @Command(keywords = "skip", description = "Skip over a number of log entries or query results.")
    public final class Skip extends AnnotatedCommand {
        @Argument(name = "count", defaultValue = "1", required = false, position = 1, description = "The number of entries to skip. A value of 0 will cause the log to be skipped to the end")
        int count;
        private final NumberFormat format = NumberFormat.getInstance();

        /**
         * Counts skipped entries by the type the reader reports for each one; unlisted types are
         * not counted.
         */
        private final class SkipStatsCollector implements SkipCallback {
            int numPuts;
            int numUpdates;
            int numRemoves;
            int numSends;
            int numMessages;

            public void onSkip(Entry.Type type) {
                switch (type) {
                    case Put :
                        ++numPuts;
                        break;
                    case Update :
                        ++numUpdates;
                        break;
                    case Remove :
                        ++numRemoves;
                        break;
                    case Send :
                        ++numSends;
                        break;
                    case Message :
                        ++numMessages;
                        break;
                }
            }
        }

        private volatile boolean interrupted = false;

        public Skip() {
            this.format.setMaximumFractionDigits(2);
        }

        public final void execute() throws Exception {
            interrupted = false;
            // In query mode rows are stepped one at a time; i ends as the number of rows actually
            // passed. For example count 5 with 3 rows left: next succeeds for i = 0, 1, 2, fails
            // at i = 3, prints "No more results." and then "Skipped 3 results". A count of 0 skips
            // nothing here, unlike browse mode.
            if (inQueryMode()) {
                assertResultSet();
                int i = 0;
                for (i = 0; i < count & !interrupted; ++i) {
                    if (!queryResults.next()) {
                        console().info("No more results.");
                        break;
                    }
                }
                console().info("Skipped " + i + " results");
            } else {
                // Browse mode needs an open log but, unlike Read, does not call assertBrowseMode,
                // because the branch is already decided by inQueryMode.
                assertOpen();
                if (count > 0) {
                    console().info("Skipping " + count + " entries...");
                } else {
                    console().info("Skipping to end of log...");
                }
                SkipStatsCollector collector = new SkipStatsCollector();
                // A count of 0 becomes Integer.MAX_VALUE so the reader skips to the end of the
                // log.
                reader.skip(count == 0 ? Integer.MAX_VALUE : count, collector);

                console().info(
                        "Skipped " + format.format(collector.numMessages) + " Msgs, " + format.format(collector.numSends) + " Sends, " + format.format(collector.numPuts) + " Puts, " + format.format(collector.numUpdates)
                                + " Updates, " + format.format(collector.numRemoves) + " Removes");
            }
        }

        public void interrupt(Thread commandThread) {
            interrupted = true;
        }
    }

    /**
     * Skips whole application transactions in the browsed log and reports how many the reader
     * passed over.
     */
    @SuppressWarnings("unused")
    @Command(keywords = "skiptxn", description = "Skip over a set of log transactions. (browse mode only)")
    public final class SkipTransaction extends AnnotatedCommand {
        @Argument(name = "count", defaultValue = "1", required = false, position = 1, description = "The number of transactions to skip")
        int count;

        private final class SkipStatsCollector implements TransactionSkipCallback {
            int numTransactions;

            public void onTransactionSkip(Transaction transaction) {
                ++numTransactions;
            }
        }

        private volatile boolean interrupted = false;

        public final void execute() throws Exception {
            interrupted = false;
            assertBrowseMode();
            assertOpen();

            // The collector counts only transactions the reader reports through the callback, so
            // the printed total can fall short of count when the log ends first.
            SkipStatsCollector collector = new SkipStatsCollector();
            // Transactions are skipped one per call so the interrupt flag can stop the loop
            // between transactions.
            for (int i = 0; i < count && !interrupted; ++i) {
                reader.skipTransaction(1, collector);
            }
            console().info("Skipped " + collector.numTransactions + " Transactions");
        }

        public void interrupt(Thread commandThread) {
            interrupted = true;
        }
    }

    /**
     * Resets the position: the reader goes back to the first log entry, or the result set cursor
     * goes before the first row so the next 'next' shows row one.
     */
    @SuppressWarnings("unused")
    @Command(keywords = "rewind", description = "In browse mode rewinds the browser to the start of the log. In query mode rewinde the query results to the beginning")
    public final class Rewind extends AnnotatedCommand {
        /**
         * Rewinding is treated as a quick step that is not worth interrupting.
         */
        public final boolean interruptable() {
            return false;
        }

        public final void execute() throws Exception {
            if (!inQueryMode()) {
                assertOpen();
                reader.rewind();
            } else {
                assertResultSet();
                queryResults.beforeFirst();
            }
        }
    }

    /**
     * Shows the last numEntries entries or transactions of the browsed log, like Unix tail, and
     * with --follow keeps polling for new ones until interrupted.
     */
    @SuppressWarnings("unused")
    @Command(keywords = "tail", description = "Tails entries in a current log (browse mode only)")
    public final class Tail extends AnnotatedCommand {
        @Option(shortForm = 't', longForm = "transactions", defaultValue = "false", required = false, description = "Indicates that the log should tail completed transactions rather than entries")
        boolean transactions;

        @Option(shortForm = 's', longForm = "stats", defaultValue = "false", required = false, description = "Indicates that aggregate log stats should be displayed rather than entries")
        boolean stats;

        @Option(shortForm = 'o', longForm = "sorted", defaultValue = "false", description = "DEPRECATED: sorts transaction entries by placing replicated entries first followed by message entries")
        boolean sorted;

        @Option(shortForm = 'd', longForm = "detailed", defaultValue = "false", description = "displays detailed dump of each entry (as opposed to default brief tabular format")
        boolean detailed;

        @Option(shortForm = 'f', longForm = "follow", defaultValue = "false", description = "Continually follows the log file")
        boolean follow;

        /**
         * Converted to milliseconds in execute; sleeps never go below 100 ms.
         */
        @Option(shortForm = 'i', longForm = "interval", defaultValue = "1.0", description = "with --follow the interval to check for new entries in seconds")
        float intervalSeconds;

        /**
         * Orphans are transactions whose id is -1; with this flag they are skipped silently.
         */
        @Option(shortForm = 'p', longForm = "noorphan", defaultValue = "false", description = "Skips orphans")
        boolean noOrphan;

        @Option(shortForm = 'c', longForm = "csv", defaultValue = "false", description = "indicates that csv mode should be used for brief format, otherwise a tabular format will be used")
        boolean csv;

        /**
         * The number of entries or transactions to show before following; when the log holds
         * fewer, everything is shown.
         */
        @Option(shortForm = 'n', longForm = "count", defaultValue = "10", description = "output the last N lines, instead of the last 10")
        int numEntries;

        private volatile boolean interrupted = false;

        /**
         * The reader is rewound, the log's size is measured once on the first pass, the reader is
         * positioned so that only the last numEntries remain, and then entries or transactions are
         * printed until the log ends or, with follow, until interrupted.
         */
        public final void execute() throws Exception {
            interrupted = false;
            assertBrowseMode();
            assertOpen();
            reader.rewind();
            // For example 1.0 seconds gives 1000 ms and 0.05 gives 50 ms, which the sleeps below
            // raise to 100 ms.
            long interval = (long) (intervalSeconds * 1000l);
            // The column header belongs only to brief entry output; the stats mode prints its own
            // header instead.
            if (!stats && !detailed) {
                console().info(Entry.getHeaderRow(csv));
            }

            if (stats) {
                console().info(RogLogReader.Stats.getHeaderRow());
            }

            // Positioning is done once, inside the loop, so later polls in follow mode continue
            // from where reading stopped.
            boolean first = true;
            while (!interrupted) {
                if (transactions) {
                    if (first) {
                        // Inside this block the local named stats shadows the boolean stats
                        // option; after the block the option is visible again.
                        RogLogReader.Stats stats = reader.computeStats();
                        first = false;
                        int numTxns = stats.getNumTransactions();
                        // computeStats is followed by a rewind so the skip below counts from the
                        // start of the log.
                        reader.rewind();
                        // For example 25 transactions with numEntries 10 skips 15, leaving the
                        // last 10 to print; with 8 transactions nothing is skipped.
                        if (numTxns > numEntries) {
                            reader.skipTransaction(numTxns - numEntries, null);
                        }
                    }
                    Transaction transaction = reader.nextTransaction();
                    if (transaction != null) {
                        // An id of -1 marks entries that do not belong to any transaction.
                        if (transaction.getId() != -1l) {
                            console().info("Transaction id=" + transaction.getId());
                        } else if (noOrphan) {
                            // Continuing goes straight to the next transaction without sleeping.
                            continue;
                        } else {
                            console().info("Orphaned Entry:");
                        }
                        if (!stats) {
                            List<Entry> entries = transaction.getEntries();
                            for (Entry entry : entries) {
                                writeEntry(entry, detailed, csv, false, console().out());
                            }
                        } else {
                            // In stats mode the reader's running statistics are printed for each
                            // transaction instead of its entries.
                            console().info(reader.getStats().toString());
                        }
                    } else {
                        // No transaction available: stop, or with follow wait and poll again.
                        if (!follow) {
                            break;
                        }
                        Thread.sleep(Math.max(100, interval));
                    }
                } else {
                    if (first) {
                        RogLogReader.Stats stats = reader.computeStats();
                        first = false;
                        // Same positioning as for transactions, counted in entries: 1000 entries
                        // with numEntries 10 skips 990.
                        int count = stats.getNumEntries();
                        reader.rewind();
                        if (count > numEntries) {
                            reader.skip(count - numEntries, null);
                        }
                    }

                    Entry entry = reader.next();
                    if (entry != null) {
                        if (!stats) {
                            writeEntry(entry, detailed, csv, false, console().out());
                        } else {
                            console().info(reader.getStats().toString());
                        }
                        // Disposal runs only after successful output; the entry is not disposed
                        // when writeEntry throws.
                        entry.dispose();
                    } else {
                        if (!follow) {
                            break;
                        }
                        Thread.sleep(Math.max(100, interval));
                    }
                }
            }
        }

        public void interrupt(Thread commandThread) {
            interrupted = true;
        }
    }

    /**
     * Prints the reader's statistics as a header row and one data row.
     */
    @SuppressWarnings("unused")
    @Command(keywords = "stats", description = "Displays log file stats for the entries read so far. (browse mode only)")
    public final class Stats extends AnnotatedCommand {
        @Option(shortForm = 'a', longForm = "all", defaultValue = "false", description = "Reads to the end of the log and display all stats")
        boolean all;

        public final boolean interruptable() {
            return false;
        }

        public final void execute() throws Exception {
            assertBrowseMode();
            assertOpen();

            console().info(RogLogReader.Stats.getHeaderRow());
            // With --all computeStats covers the entire log; otherwise getStats covers only the
            // entries read so far.
            if (all) {
                console().info(reader.computeStats().toString());
            } else {
                console().info(reader.getStats().toString());
            }
        }
    }

    /**
     * Lists the open logs and/or changes mode or browsed log; 'query', 'browse' and any log name
     * are all handled by switchTo(String).
     */
    @SuppressWarnings("unused")
    @Command(keywords = "switch", description = "Switches between browse and query modes. Query mode allows queries against the open logs, whilst browse mode allows you to browse through the current log.")
    public final class Switch extends AnnotatedCommand {

        @Option(shortForm = 'l', longForm = "list", defaultValue = "false", description = "Indicates the list of options should be displayed")
        boolean list = false;

        @Argument(position = 1, name = "target", required = false, description = "The name of the log to switch to in browse mode, 'query' to switch to query mode or 'browse' to switch to browse mode.")
        String target;

        public final boolean interruptable() {
            return false;
        }

        public final void execute() throws Exception {
            if (list) {
                listOpen();
                console().info("You can use 'switch <logname>' to browse or 'switch query' to issue queries and/or view results");
            }
            if (target != null) {
                switchTo(target);
            }
        }
    }

    /**
     * Registers a store object factory class with RogLogReader so that entries of its objects can
     * be deserialized; also used by Factories and openLog for .factories files.
     */
    @Command(keywords = "factory", description = "Register a factory with the X runtime")
    public final class Factory extends AnnotatedCommand {
        @Argument(name = "factoryClass", position = 1, description = "The fully qualified factory class name")
        String factoryClass;

        /**
         * Replaces two known factory class names with their replacements and returns every other
         * name unchanged.
         */
        private final String normalizeForV3(String className) {
            if (className.equals("com.prilavia.server.mon.SrvMonFactory")) {
                return "com.prilavia.server.mon.SrvMonHeartbeatFactory";
            } else if (className.equals("com.prilavia.rog.impl.RogRawMessageFactory")) {
                return "com.prilavia.rog.impl.RogPacketMessageFactory";
            } else {
                return className;
            }
        }

        /**
         * Loads the class, finds its public create(Properties) method, invokes it statically with
         * a null Properties and registers the returned factory. Any Exception raised along the way
         * is printed to standard error and swallowed, so a caller such as Factories carries on
         * with the next name.
         */
        public final void doFactory(String className) throws Exception {
            IStoreObjectFactory factory = null;
            try {
                Class<?> clazz = Class.forName(normalizeForV3(className));
                Method createMethod = null;
                try {
                    Class<?>[] parameterTypes = new Class<?>[1];
                    // The parameter type for the create(Properties) lookup.
                    parameterTypes[0] = Class.forName("java.util.Properties");
                    createMethod = clazz.getMethod("create", parameterTypes);
                } catch (ClassNotFoundException e) {
                    throw new InternalError("Failed to load java.util.Properties during instantiation of factory class");
                } catch (SecurityException e) {
                    throw new Exception("Invalid factory class [Access to instantiation method is denied]");
                } catch (NoSuchMethodException e) {
                    throw new Exception("Invalid factory class [Instantiation method could not be found]");
                }
                try {
                    try {
                        // A null target makes invoke call create as a static method; the single
                        // argument is a null Properties.
                        factory = (IStoreObjectFactory) createMethod.invoke(null, new Object[] {null});
                        // A factory that returns null is reported as invalid rather than
                        // registered.
                        if (factory == null)
                            throw new Exception("Invalid factory class [Instantiation method returned a null object]");
                        RogLogReader.registerFactory(factory);
                    } catch (ClassCastException e) {
                        throw new Exception("Invalid factory class [Instantiation method did not return a valid factory");
                    }
                } catch (IllegalAccessException e) {
                    throw new Exception("Invalid factory class [Access to instantiation method is denied]");
                }

            } catch (Exception e1) {
                System.err.println("Failed to load factory '" + className + "' [" + e1.toString() + "]");
            }
        }

        public final void execute() throws Exception {
            doFactory(factoryClass);
        }

        public final boolean interruptable() {
            return false;
        }
    }

    /**
     * Registers every factory class named in a file, one fully qualified class name per line.
     */
    @Command(keywords = "factories", description = "Register a set of factories with the X runtime")
    public final class Factories extends AnnotatedCommand {
        @Argument(name = "factoryFile", description = "The name of file containing factories", required = true, position = 1)
        File file;

        public final void execute() throws Exception {
            doFactories(file);
        }

        /**
         * Expands the path first and delegates to the File overload; openLog calls this for a
         * log's name.factories file.
         */
        public void doFactories(String factoriesFilename) throws Exception {
            doFactories(new File(UtlFile.expandPath(factoriesFilename)));
        }

        /**
         * Each line is trimmed and passed to doFactory, which reports a bad class and continues,
         * so one unloadable line does not stop the rest; an empty line simply produces one
         * reported failure.
         */
        public void doFactories(File file) throws Exception {
            Factory factory = new Factory();
            // A missing file is an error, unlike a bad line inside an existing file.
            if (file.exists()) {
                String line;
                BufferedReader br = new BufferedReader(new FileReader(file));
                try {
                    while ((line = br.readLine()) != null) {
                        factory.doFactory(line.trim());
                    }
                } finally {
                    br.close();
                }
            } else {
                throw new Exception("File not found: " + file);
            }
        }

        public final boolean interruptable() {
            return false;
        }
    }

    /**
     * Steps through every remaining row of the current result set and fetches each raw result
     * without printing, to measure retrieval cost. Outside query mode it does nothing.
     */
    @Command(keywords = "consume", description = "Consume the current query. Primarily used for performance testing.", hidden = true)
    public final class Consume extends AnnotatedCommand {
        private volatile boolean interrupted = false;

        public void execute() throws Exception {
            interrupted = false;
            if (inQueryMode()) {
                assertResultSet();
                // next() is evaluated before the interrupt flag, so one extra row may be advanced
                // after an interrupt.
                while (queryResults.next() && !interrupted) {
                    queryResults.getRawResult();
                }
            }
        }

        public void interrupt(Thread commandThread) {
            interrupted = true;
        }
    }

    /**
     * Switches to query mode and turns type inference or static fields on or off in the query
     * engine.
     */
    @Command(keywords = "diag", description = "Sets diagnostic parameters.", hidden = true)
    public final class Diag extends AnnotatedCommand {
        @Argument(position = 1, name = "parameter", required = false, validOptions = {
                "typeInference", "staticTypes"}, description = "The parameter to set")
        String parameter;
        @Argument(position = 2, name = "parameter", required = false, description = "The parameter value")
        String value;

        public void execute() throws Exception {
            if (parameter != null) {
                // Any parameter other than typeInference is treated as staticTypes; the
                // validOptions list limits it to these two.
                if (this.parameter.equals("typeInference")) {
                    switchTo("query");
                    // A missing value parses as the default "false", turning the feature off.
                    queryEngine.enableTypeInference(new BooleanPropertyParser().parse(this.value, "false"));
                } else {
                    switchTo("query");
                    queryEngine.enableStaticFields(new BooleanPropertyParser().parse(this.value, "false"));
                }
                console().info("Set " + this.parameter + " to " + this.value);
            }
        }
    }

    /**
     * Decodes a hex dump produced by UtlBuffer.dump and tries to deserialize a packet at the given
     * offset, and optionally every following packet, printing each and optionally dumping it as a
     * log entry.
     */
    @Command(keywords = "pktdiag", description = "Test packet deserialization.", hidden = true)
    public final class PktDiag extends AnnotatedCommand {
        @Option(shortForm = 'v', longForm = "verbose", defaultValue = "false", description = "Whether to trace deserialization details.")
        boolean verbose = false;
        @Option(shortForm = 'o', longForm = "offset", defaultValue = "0", description = "The offset into the dump.")
        int offset = 0;
        @Option(shortForm = 'a', longForm = "all", defaultValue = "false", description = "Read all packets that can be read from the given offset.")
        boolean all = false;
        @Option(shortForm = 'e', longForm = "dumpEntry", defaultValue = "false", description = "Dumps the packet as a log entry (requires 'factories' to be registered ... see 'factories -h').")
        boolean dumpEntry = false;
        @RemainingArgs(name = "pktDumpHex", required = true, description = "The packet in hex form as dumped by UtlBuffer.dump.")
        String pktDump;

        public void execute() throws Exception {
            ByteBuffer buffer = UtlBuffer.fromDump(pktDump);
            console().info("Decoded " + buffer.remaining() + " hex bytes. Attempting to deserialize packet at offset: " + offset);

            // The tracer level follows the verbose option: DEBUG when set, INFO otherwise.
            final Tracer tracer = Tracer.create(verbose ? Tracer.Level.DEBUG : Tracer.Level.INFO);
            tracer.bind("pkt.diag");

            // The packet may use at most the bytes from offset to the buffer limit; for a 100-byte
            // dump with offset 10 that is 90 bytes.
            PktPacket packet = PktFactory.getInstance().createPacket(buffer, offset, buffer.limit() - offset);
            // Advancing by the serialized length makes the next read start right after this
            // packet.
            offset += packet.getSerializedLength();
            console().info("Successfully deserialized packet: " + packet);
            if (dumpEntry) {
                dumpStoreObject(packet);
            }
            // A disposal failure of the first packet is ignored; in the loop below it is reported
            // instead.
            try {
                packet.dispose();
            } catch (Throwable t) {
                // Disposal failures are ignored here.
            }

            if (all) {
                // The loop ends when createPacket returns null; any exception from deserialization
                // ends the command.
                while (true) {
                    packet = PktFactory.getInstance().createPacket(buffer, offset, buffer.limit() - offset);
                    if (packet == null) {
                        break;
                    }
                    offset += packet.getSerializedLength();
                    console().info("Successfully deserialized packet: " + packet);
                    if (dumpEntry) {
                        dumpStoreObject(packet);
                    }
                    try {
                        packet.dispose();
                    } catch (Throwable t) {
                        error("Error disposing packet: " + t.getMessage(), t);
                        console().info("Continuing...");
                    }
                }
            }
        }

        /**
         * Dumps a packet as JSON only when it carries an ODS subheader; the packet is wrapped in
         * an Entry created with a null log and zeros for its remaining arguments.
         */
        private void dumpStoreObject(PktPacket packet) throws Exception {
            PktSubheaderODS odsHeader = packet.getHeader().getODSSubheader();
            if (odsHeader == null) {
                console().info("...not an ods object.");
                return;
            }

            Entry entry = Entry.create(null, packet, 0, 0);
            StringWriter sw = new StringWriter();
            sw.flush();

            // The factory is looked up by the object factory id from the subheader; it is found
            // only if it has been registered, for example with the 'factories' command.
            IStoreObjectFactory factory = StoreObjectFactoryRegistry.getInstance().getObjectFactory(odsHeader.getObjectFactoryId());
            if (factory == null) {
                console().info("Factory for object with ofid=" + odsHeader.getObjectFactoryId() + " not found (did you register factories with 'factories' command?");
            }

            // Metadata is always dumped; the object itself is included only when its factory was
            // found, so an unregistered factory still yields the metadata.
            RogLogUtil.dumpLogEntryJson(entry, true, factory != null, filterUnsetFields, jsonPrettyPrintStyle, sw);
            console().info("Entry:\n" + sw.toString());
            entry.dispose();
        }
    }

    /**
     * Writes the browsed log or the current query results to the console or to a file, in tabular,
     * CSV or (for query results) HTML form, optionally grouped by transaction, with raw bodies, as
     * raw packets, or followed by a rebuilt application state graph.
     */
    @SuppressWarnings("unused")
    @Command(keywords = "dump", description = "Dump contents of the current log or query results")
    public final class Dump extends AnnotatedCommand {
        @Option(shortForm = 'd', longForm = "detailed", defaultValue = "false", description = "displays detailed dump of each entry (as opposed to default brief tabular format")
        boolean detailed;

        @Option(shortForm = 'r', longForm = "raw", defaultValue = "false", description = "writes out the entry in raw format")
        boolean raw;

        @Option(shortForm = 'g', longForm = "group", defaultValue = "false", description = "groups dumped entries by transaction")
        boolean group;

        @Option(shortForm = 'o', longForm = "sorted", defaultValue = "false", description = "DEPRECATED -sorts transaction entries by placing replicated entries first followed by message entries")
        boolean sorted;

        @Option(shortForm = 's', longForm = "state", defaultValue = "false", description = "build and dumps the application state graph")
        boolean state;

        @Option(shortForm = 'x', longForm = "skipEntries", defaultValue = "false", description = "skips displaying entries")
        boolean skipEntries;

        @Option(shortForm = 'n', longForm = "noOrphan", defaultValue = "false", description = "skips displaying entries without a transaction id")
        boolean noOrphan;

        @Option(shortForm = 'f', longForm = "force", defaultValue = "false", description = "when dumping to a file that already exists, forces overwrite of the file.")
        boolean force;

        @Option(shortForm = 'p', longForm = "packets", defaultValue = "false", description = "Indicates whether or not packets should be dumped instead of entries (browse mode only).")
        boolean packets;

        /**
         * The suffix picks the format: .csv gives CSV, .html gives HTML in query mode and is
         * rejected in browse mode, anything else is tabular.
         */
        @Argument(name = "dumpFile", position = 1, required = false, description = "The output file to which to dump. Suffixing with .csv results in csv output and with .html result in html")
        File dumpFile;

        /**
         * Store and graph collection built only for the --state dump; they are replaced on each
         * such run.
         */
        IStoreBinding store = null;

        RogGraphCollection collection = null;
        private volatile boolean interrupted = false;

        /**
         * Browse mode and query mode are handled separately, each choosing a writer, writing its
         * content and flushing in a finally block.
         */
        public final void execute() throws Exception {
            interrupted = false;
            if (!inQueryMode()) {
                assertOpen();

                Format format = Format.TABULAR;
                BufferedWriter bw;
                if (this.dumpFile != null) {
                    // An existing non-HTML file is deleted only with --force; an existing .html
                    // file falls through to the HTML rejection below.
                    if (this.dumpFile.exists() && !this.dumpFile.getName().endsWith(".html")) {
                        if (!this.force) {
                            throw new Exception("File '" + dumpFile.getName() + "' already exists. Use '-f' to force overwrite.");
                        }
                        this.dumpFile.delete();
                    }
                    if (this.dumpFile.getName().endsWith(".html")) {
                        throw new Exception("HTML dump is only supported for query results");
                    } else if (this.dumpFile.getName().endsWith(".csv")) {
                        format = Format.CSV;
                    }
                    bw = new BufferedWriter(new FileWriter(this.dumpFile));
                } else {
                    // The console stream is wrapped but never closed, only flushed, so the console
                    // stays usable after the dump.
                    bw = new BufferedWriter(new PrintWriter(console().out()));
                }

                try {
                    // Packet mode reopens the current log file directly as a PktRecoveryLog, in rw
                    // mode with 8192-byte page and buffer sizes, dumps its packets and returns;
                    // entries and state are not dumped and the outer finally still flushes the
                    // writer.
                    if (this.packets) {
                        File logFile = reader.log().getLogFile();
                        PktRecoveryLog pktlog = PktRecoveryLog.create(logFile.getParent(), logFile.getName()).setOpenMode(PktRecoveryLog.FileOpenMode.rw).setInitialLength(0).setPageSize(8192).setReadBufferSize(8192)
                                .setWriteBufferSize(8192);
                        pktlog.open(0, 0);
                        try {
                            pktlog.dump(bw);
                        } finally {
                            pktlog.close();
                        }
                        return;
                    }

                    if (!this.skipEntries) {
                        // The dump always starts from the first entry, whatever the reader
                        // position, and leaves the reader at the end of the log.
                        reader.rewind();
                        bw.write("[LOG ENTRIES]");
                        bw.newLine();

                        // Grouped output reads whole transactions; the header row is followed by a
                        // blank line.
                        if (this.group) {
                            if (!this.detailed) {
                                bw.append(Entry.getHeaderRow(format == Format.CSV));
                                bw.newLine();
                                bw.newLine();
                            }
                            Transaction transaction;

                            // nextTransaction is called before the interrupt flag is checked, so
                            // one more transaction is read after an interrupt but not written.
                            while ((transaction = reader.nextTransaction()) != null && !interrupted) {
                                // An id of -1 marks entries that belong to no transaction.
                                if (this.noOrphan && transaction.getId() == -1l) {
                                    continue;
                                }
                                List<Entry> entries = transaction.getEntries();
                                for (Entry entry : entries) {
                                    // The raw body is captured before writing so the finally block
                                    // can still emit it if writeEntry fails.
                                    String rawStr = null;
                                    if (this.raw) {
                                        rawStr = entry.getPacket().getBody().dump("");
                                    }
                                    try {
                                        writeEntry(entry, this.detailed, format == Format.CSV, false, bw);
                                    } finally {
                                        if (this.raw) {
                                            // Raw bodies follow the chosen format: inside one
                                            // quoted cell for CSV, a preformatted table row for
                                            // HTML, or an indented block for tabular output.
                                            switch (format) {
                                                case CSV :
                                                    bw.append("\"[RAW BODY]: ");
                                                    if (rawStr == null) {
                                                        bw.append("Unavailable");
                                                    } else {
                                                        bw.append(rawStr);
                                                    }
                                                    bw.append("\"");
                                                    bw.newLine();
                                                    break;
                                                case HTML :
                                                    bw.append("<tr><td colspan=\"100\"><pre style=\"white-space: pre-wrap;\">");
                                                    bw.append("[RAW BODY]");
                                                    bw.newLine();
                                                    if (rawStr == null) {
                                                        bw.append("Unavailable");
                                                    } else {
                                                        bw.append(rawStr);
                                                    }
                                                    bw.append("</pre></td></tr>");
                                                    break;
                                                case TABULAR :
                                                    bw.append("  [RAW BODY]");
                                                    bw.newLine();
                                                    if (rawStr == null) {
                                                        bw.append("Unavailable");
                                                    } else {
                                                        bw.append(rawStr);
                                                    }
                                                    bw.newLine();
                                                    break;
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // Ungrouped output reads entry by entry and, unlike the grouped
                            // branch, disposes each entry itself.
                            if (!detailed) {
                                bw.append(Entry.getHeaderRow(format == Format.CSV));
                                bw.newLine();
                            }
                            Entry entry;
                            while ((entry = reader.next()) != null && !interrupted) {
                                // Skipped orphans are disposed before moving on.
                                if (noOrphan && entry.getTransactionId() == -1l) {
                                    entry.dispose();
                                    continue;
                                }
                                String rawStr = null;
                                if (raw) {
                                    rawStr = entry.getPacket().getBody().dump("");
                                }
                                try {
                                    writeEntry(entry, detailed, format == Format.CSV, false, bw);
                                } finally {
                                    // In this branch the raw body block has the same layout
                                    // whatever the format.
                                    if (raw) {
                                        bw.append("[RAW BODY]");
                                        bw.newLine();
                                        if (rawStr == null) {
                                            bw.append("Unavailable");
                                        } else {
                                            bw.append(rawStr);
                                        }
                                        bw.newLine();
                                    }
                                    entry.dispose();
                                }
                            }
                        }
                    }

                    // The state dump is skipped if the entry dump was interrupted.
                    if (state && !interrupted) {
                        // The collection name includes the current time in milliseconds so
                        // repeated dumps get distinct names.
                        String name = "LogReaderTool" + System.currentTimeMillis();
                        StoreDescriptor descriptor = StoreDescriptor.create("store");
                        collection = RogGraphCollection.create(name, descriptor, null, 0, 0);
                        store = collection.getStore();

                        // The entry dump leaves the reader at the end, so it is rewound before the
                        // whole log is replayed into the graph collection.
                        reader.rewind();
                        store.open();
                        collection.replay(reader);
                        try {
                            bw.newLine();
                            bw.newLine();
                            bw.write("[STATE DUMP]");
                            collection.dump(bw);
                        } finally {
                            // The store is closed after the dump even when writing fails.
                            store.close(0);
                        }
                    }
                } finally {
                    // The writer is always flushed, but closed only when it wraps a dump file, so
                    // the console stream stays open.
                    bw.flush();
                    if (this.dumpFile != null) {
                        bw.close();
                    }
                }
            } else {
                // Browse-only options are rejected before any output is written or any file is
                // created.
                if (this.skipEntries) {
                    throw new Exception("skipEntries flag doesn't apply to query results");
                }
                if (this.noOrphan) {
                    throw new Exception("noOrphan flag doesn't apply to query results");
                }
                if (state) {
                    throw new Exception("state flag doesn't apply to query results");
                }
                if (sorted) {
                    throw new Exception("sorted flag doesn't apply to query results");
                }
                if (group) {
                    throw new Exception("group flag doesn't apply to query results");
                }
                if (packets) {
                    throw new Exception("packet dump is not a valid option in query mode");
                }

                assertResultSet();
                // The query dump always covers the full result set from its first row and leaves
                // the cursor after the last row.
                queryResults.beforeFirst();

                Format format = Format.TABULAR;
                BufferedWriter bw;

                if (this.dumpFile != null) {
                    // Here --force deletes any existing file, including .html, since HTML output
                    // is allowed for query results.
                    if (this.dumpFile.exists()) {
                        if (this.force) {
                            this.dumpFile.delete();
                        } else {
                            throw new Exception("File '" + dumpFile.getName() + "' already exists. Use '-f' to force overwrite");
                        }
                    }

                    if (this.dumpFile.getName().endsWith(".html")) {
                        format = Format.HTML;
                    } else if (this.dumpFile.getName().endsWith(".csv")) {
                        format = Format.CSV;
                    }
                    bw = new BufferedWriter(new FileWriter(this.dumpFile));
                } else {
                    bw = new BufferedWriter(new PrintWriter(console().out()));
                }

                String rawStr;
                try {
                    // Controls whether writeQueryResult writes the header; it is cleared only
                    // after a row has been written successfully.
                    boolean first = true;
                    while (queryResults.next() && !interrupted) {
                        rawStr = null;
                        if (this.raw) {
                            Entry entry = (Entry) queryResults.getRawResult();
                            if (entry != null) {
                                rawStr = entry.getPacket().getBody().dump("");
                            }
                        }
                        // On failure the raw body of the failing row is written before the error
                        // is rethrown, so the output shows which row broke; on success it is
                        // written after the row below.
                        try {
                            if (!this.detailed) {
                                writeQueryResult(bw, first, format);
                            } else {
                                Entry entry = (Entry) queryResults.getRawResult();
                                boolean csv = (format == Format.CSV);
                                boolean showLog = (openLogs.size() > 1);
                                if (entry == null) {
                                    writeResultSetRow(queryResults, this.detailed, csv, showLog, bw);
                                } else {
                                    writeEntry((Entry) queryResults.getRawResult(), this.detailed, csv, showLog, bw);
                                }
                            }
                        } catch (Throwable e) {
                            if (this.raw) {
                                switch (format) {
                                    case CSV :
                                        bw.append("\"[RAW BODY]: ");
                                        if (rawStr == null) {
                                            bw.append("Unavailable");
                                        } else {
                                            bw.append(rawStr);
                                        }
                                        bw.append("\"");
                                        bw.newLine();
                                        break;
                                    case HTML :
                                        bw.append("<tr><td colspan=\"100\"><pre style=\"white-space: pre-wrap;\">");
                                        bw.append("[RAW BODY]");
                                        bw.newLine();
                                        if (rawStr == null) {
                                            bw.append("Unavailable");
                                        } else {
                                            bw.append(rawStr);
                                        }
                                        bw.append("</pre></td></tr>");
                                        break;
                                    case TABULAR :
                                        bw.append("  [RAW BODY]");
                                        bw.newLine();
                                        if (rawStr == null) {
                                            bw.append("Unavailable");
                                        } else {
                                            bw.append(rawStr);
                                        }
                                        bw.newLine();
                                        break;
                                }
                            }
                            throw e;
                        }
                        first = false;
                        if (this.raw) {
                            switch (format) {
                                case CSV :
                                    bw.append("\"[RAW BODY]: ");
                                    if (rawStr == null) {
                                        bw.append("Unavailable");
                                    } else {
                                        bw.append(rawStr);
                                    }
                                    bw.append("\"");
                                    bw.newLine();
                                    break;
                                case HTML :
                                    bw.append("<tr><td colspan=\"100\"><pre style=\"white-space: pre-wrap;\">");
                                    bw.append("[RAW BODY]");
                                    bw.newLine();
                                    if (rawStr == null) {
                                        bw.append("Unavailable");
                                    } else {
                                        bw.append(rawStr);
                                    }
                                    bw.append("</pre></td></tr>");
                                    break;
                                case TABULAR :
                                    bw.append("  [RAW BODY]");
                                    bw.newLine();
                                    if (rawStr == null) {
                                        bw.append("Unavailable");
                                    } else {
                                        bw.append(rawStr);
                                    }
                                    bw.newLine();
                                    break;
                            }
                        }
                    }
                    // Brief output ends with the footer cached by writeQueryResult; when no row
                    // was written, nothing was cached for the format and the footer is left out.
                    if (!this.detailed) {
                        String resultFooter = resultFooters.get(format);
                        if (resultFooter != null) {
                            bw.write(resultFooters.get(format));
                        }
                    }
                } finally {
                    bw.flush();
                    if (this.dumpFile != null) {
                        bw.close();
                    }
                }
            }
        }

        public void interrupt(Thread commandThread) {
            interrupted = true;
        }
    }

    /**
     * Writes the packets behind the current query results into new transaction logs under an
     * output folder, one target log per source log name, marking commit boundaries where the
     * transaction id changes.
     */
    @Command(keywords = {"rewrite", "writelog"}, hidden = false, description = "Rewrites the results of the current query as a new transaction log. Note that recovering from a rewritten transaction log is an inherently unsafe operation ... removing an event from the recovery stream may result in an unrecoverable transaction log or recovery with inconsistent state. Extreme caution should be exercised when using a rewritten  transaction log in a production environment.")
    public final class Rewrite extends AnnotatedCommand {
        @SuppressWarnings("unused")
        @Argument(name = "outputFolder", required = true, position = 1, description = "The output folder to which to write rewritten logs")
        File outputFolder;

        private volatile boolean interrupted = false;

        // Requires query mode and a result set. Each row's packet is held back as that log's
        // pending packet until the next packet from the same log arrives, so the pending one can
        // be flagged as the end of its transaction before it is written.
        public final void execute() throws Exception {
            interrupted = false;
            assertQueryMode();
            assertResultSet();

            // Target logs are keyed by source log name, so rows from several logs of the same name
            // go into a single target.
            Map<String, RogLog> rewrittenLogs = new HashMap<String, RogLog>();
            XLinkedHashMap<String, PktPacket> pendingPackets = new XLinkedHashMap<String, PktPacket>();
            // Rewriting always starts from the first row of the results.
            queryResults.beforeFirst();
            Entry entry;

            try {
                int recordsWritten = 0;
                Map<String, Integer> writtenPerLog = new HashMap<String, Integer>();
                while (queryResults.next() && !interrupted) {
                    entry = (Entry) queryResults.getRawResult();
                    // A row without an entry behind it ends the rewrite; rows after it are not
                    // written.
                    if (entry == null) {
                        break;
                    }
                    String logName = entry.getLogName();
                    RogLog targetLog = rewrittenLogs.get(logName);
                    // The first packet from a log creates its target with detachedPersist and
                    // autoRepair enabled, rw mode and the canonical output folder as store root;
                    // createLog uses detachedPersist false for logs opened for reading.
                    if (targetLog == null) {
                        console().info("Opening rewrite log '"+this.outputFolder+"/"+logName+".log");
                        Properties props = new Properties();
                        props.setProperty("detachedPersist", "true");
                        props.setProperty("storeRoot", outputFolder.getCanonicalPath());
                        props.setProperty("autoRepair", "true");
                        props.setProperty("logMode", "rw");
                        targetLog = RogLog.create(logName, props);

                        // An existing target file is backed up before the target is opened.
                        if (targetLog.getLogFile().exists()) {
                            console().info("Target rewrite log already exists (" + targetLog.getLogFile().getCanonicalPath() + ")... backing it up.");
                            String backup = targetLog.backupLog(true);
                            console().info("Target log backed up to '" + backup + "'");
                        }
                        targetLog.open();
                        rewrittenLogs.put(logName, targetLog);
                    }

                    PktPacket packet = entry.getPacket();
                    PktPacket pendingPacket = pendingPackets.get(logName);
                    // When the transaction id changes, the pending packet gets the commit-end flag
                    // and the new packet the commit-start flag. For ids 7, 7, 8: when the packet
                    // with id 8 arrives, the pending second packet (id 7) is flagged as commit end
                    // and written, and the new packet is flagged as commit start.
                    if (pendingPacket != null) {
                        long currentTransactionId = packet.getHeader().getODSSubheader().getTransactionId();
                        if (currentTransactionId != pendingPacket.getHeader().getODSSubheader().getTransactionId()) {
                            packet.getHeader().getODSSubheader().setFlagCommitStart(true);
                            pendingPacket.getHeader().getODSSubheader().setFlagCommitEnd(true);
                        }
                        pendingPacket.getHeader().getODSSubheader().copyPersisterMetadataFrom(null);
                        targetLog.writeCommitEntry(pendingPacket, false);
                        // Disposing the written packet balances the acquire made when it became
                        // pending.
                        pendingPacket.dispose();
                    }
                    // Acquiring keeps the packet alive after the entry is disposed on the next
                    // lines, until it is written and disposed as a pending packet.
                    packet.acquire();
                    pendingPackets.put(logName, packet);
                    entry.dispose();
                    // Counts every packet queued for a log, including the one still pending, which
                    // is written in the flush loop below.
                    writtenPerLog.merge(logName, 1, Integer::sum);

                    // Progress is printed after records 1, 10001, 20001 and so on, since (n - 1) %
                    // 10000 is 0 exactly then.
                    if (++recordsWritten > 0 && (recordsWritten - 1) % 10000 == 0) {
                        console().info("..." + recordsWritten + " written");
                    }
                }

                // Flush out any pending packets captured during iteration.
                for (String pendingLogName : pendingPackets.keySet()) {
                    // The last packet of each log has no following packet to compare ids with, so
                    // it is written with whatever commit flags it already carries.
                    RogLog targetLog = rewrittenLogs.get(pendingLogName);
                    PktPacket pendingPacket = pendingPackets.get(pendingLogName);
                    if (pendingPacket != null) {
                        pendingPacket.getHeader().getODSSubheader().copyPersisterMetadataFrom(null);
                        targetLog.writeCommitEntry(pendingPacket, false);
                        pendingPacket.dispose();
                        console().info("..." + writtenPerLog.get(pendingLogName) + " were rewritten to '" + pendingLogName + "'");
                    }
                }
            } finally {
                // Every target log is flushed and closed, with its statistics printed, even when
                // the loop above fails.
                for (RogLog log : rewrittenLogs.values()) {
                    console().info("Flushing and closing rewritten log '" + log.getLogFile());
                    console().info("  " + log.getStats().toString());
                    log.flush(true);
                    log.close();
                }
            }
        }

        public void interrupt(Thread commandThread) {
            interrupted = true;
        }
    }

    /**
     * Closes everything, or only the named log or directory of logs, together with any query state
     * that depends on it.
     */
    @SuppressWarnings("unused")
    @Command(keywords = "close", description = "Close open logs and queries")
    public final class Close extends AnnotatedCommand {
        @Argument(position = 1, name = "target", required = false, description = "Optionally specifies the name of a log or directory to close.")
        String target;

        public final boolean interruptable() {
            return false;
        }

        /**
         * Without a target the reader, the query engine (after its result set) and every open log
         * are closed, and the prompt is reset.
         */
        public final void execute() throws Exception {
            boolean closed = false;
            if (this.target == null) {
                if (reader != null) {
                    reader.close();
                    reader = null;
                    closed = true;
                }

                if (queryEngine != null) {
                    console().info("Closing query engine...");
                    // The result set is closed before its engine.
                    closeQueryResult();
                    try {
                        queryEngine.close();
                        console().info("Query engine closed.");
                    } catch (Exception e) {
                        console().error("Error closing query engine: " + e.getMessage(), e);
                    }
                    // The reference is cleared even if close failed.
                    queryEngine = null;
                    closed = true;
                }

                // A failure closing one log is reported and the loop carries on with the rest.
                Iterator<RogLog> i = openLogs.values().iterator();
                while (i.hasNext()) {
                    RogLog log = i.next();
                    console().info("Closing " + log.getName());
                    try {
                        log.close();
                    } catch (Exception e) {
                        error("Error closing " + log.getName() + ": " + e.getMessage(), e);
                    }
                    closed = true;
                }
                // The map is cleared once after the loop instead of removing entries during
                // iteration.
                openLogs.clear();

                if (!closed) {
                    console().info("No log to close.");
                }
                updatePrompt();
            } else {
                if (!openLogs.isEmpty()) {
                    console().info("Closing logs...");
                }

                // When nothing matched, the open logs are listed to show valid names; afterwards
                // any query results are dropped and the tool returns to browse mode.
                if (!closeLogOrDirectory(new File(UtlFile.expandPath(this.target)))) {
                    listOpen();
                } else {
                    console().info("Logs closed");
                }
                updatePrompt();
                closeQuery();
            }
        }
    }

    /**
     * Prints and optionally updates the properties stored in a log's .metadata file.
     */
    @SuppressWarnings("unused")
    @Command(keywords = "logmetadata", description = "Shows log metadata for the given transaction log", hidden = true)
    public final class LogMetadata extends AnnotatedCommand {
        @Option(shortForm = 'u', longForm = "update", required = false, defaultValue = "false", description = "Instructs command to update a property ")
        boolean update;

        @Option(shortForm = 'l', longForm = "list", required = false, defaultValue = "true", description = "Lists metadata for the given log")
        boolean list;

        @Argument(position = 1, name = "logName", required = true, description = "The path to the log metata file.")
        File metadataFile;

        @RemainingArgs(name = "updates", required = false, description = "key=value pairs used to update metadata properties.")
        String[] updateValues;

        /**
         * The path must exist, must be a file and must end in .metadata; the log name is the file
         * name without that suffix.
         */
        public void execute() throws Exception {
            if (!metadataFile.exists()) {
                throw new IllegalArgumentException(metadataFile.getAbsolutePath() + " does not exist");
            }

            if (metadataFile.isDirectory()) {
                throw new IllegalArgumentException(metadataFile.getAbsolutePath() + " is not a file");
            }

            if (!metadataFile.getName().endsWith(".metadata")) {
                throw new IllegalArgumentException(metadataFile.getAbsolutePath() + " does not have a .metadata extension");
            }

            // For example rdat/orders.metadata opens the metadata of log "orders" in directory
            // rdat.
            RogLogMetadata metadata = new RogLogMetadata(metadataFile.getParentFile(), metadataFile.getName().substring(0, metadataFile.getName().length() - ".metadata".length()));
            metadata.open();
            try {
                if (list) {
                    console().info(metadata.toString());
                }

                // Updates need at least one pair; each pair is split on '=' and kv[0] is set to
                // kv[1] through UtlReflection.setNonNestedProperty.
                if (update) {
                    if (updateValues == null || updateValues.length == 0) {
                        throw new IllegalArgumentException("key=value pairs must be supplied when the update flag is set");
                    }

                    for (int i = 0; i < updateValues.length; i++) {
                        String[] kv = updateValues[i].split("=");
                        UtlReflection.setNonNestedProperty(metadata, kv[0], kv[1]);
                    }
                }
            } finally {
                // Closed in finally whether listing or updating failed.
                metadata.close();
            }
        }
    }

    /**
     * Compacts the browsed log, which must not be an inbound or outbound message log, and then
     * gives the tool a fresh reader and query repository on it.
     */
    @SuppressWarnings("unused")
    @Command(keywords = "compact", description = "Compacts a state replication log. (browse mode only)", hidden = true)
    public final class Compact extends AnnotatedCommand {
        public final boolean interruptable() {
            return false;
        }

        public final void execute() throws Exception {
            assertBrowseMode();
            assertOpen();

            RogLog log = reader.log();
            // Message logs are recognised by file names ending in "in.log" or "out.log", e.g.
            // orders.in.log.
            if (log.getLogFile().getName().endsWith("in.log")) {
                throw new Exception("Compaction not supported for inbound message logs");
            } else if (log.getLogFile().getName().endsWith("out.log")) {
                throw new Exception("Compaction not supported for outbound message logs");
            }

            // With a query engine, results are dropped, this log's repository is closed and
            // removed under its alias before compaction, and a new repository is added under the
            // same alias afterwards.
            if (queryEngine != null) {
                closeQuery();

                for (QueryRepository<Long, Entry> repo : queryEngine.getRepositories()) {
                    if (repo instanceof RogLogQueryRepository && repo.getName() == log.getName()) {
                        RogLogQueryRepository logRepo = (RogLogQueryRepository) repo;
                        if (logRepo.getLog() == log) {
                            logRepo.close();
                        }
                    }
                }
                queryEngine.removeRepository(getLogNameAlias(log));
            }

            // compact is followed by waitForCompactionToComplete, so the reader below is created
            // only once compaction has finished.
            RogLogCompactor compactor = log.getCompactor();
            compactor.compact();
            compactor.waitForCompactionToComplete();

            // The old reader is closed and a new one is created on the same log, positioned
            // wherever createReader places it.
            if (reader != null) {
                reader.close();
            }

            reader = log.createReader();
            if (queryEngine != null) {
                RogLogQueryRepository repo = log.asRepository();
                repo.open();
                queryEngine.addRepository(repo, getLogNameAlias(log));
            }
            Thread.sleep(200L);
            updatePrompt();
        }
    }

    /**
     * Runs change data capture over the browsed log with a handler that only logs each callback,
     * then recreates the reader and query repository the same way Compact does.
     */
    @SuppressWarnings("unused")
    @Command(keywords = "cdc", description = "Performs change data capture on the log. (browse mode only)", hidden = true)
    public final class Cdc extends AnnotatedCommand {
        @Option(shortForm = 'i', longForm = "initialSize", defaultValue = "10485760", required = false, description = "The initial size of the new file into which to compact")
        long initialLogSize;

        @Option(shortForm = 'w', longForm = "compactionWindow", defaultValue = "-1", required = false, description = "The compaction window size to use. A value <=0 indicates that the default windows size should be used.")
        long compactionWindowSize = -1;

        public final boolean interruptable() {
            return false;
        }

        public final void execute() throws Exception {
            assertBrowseMode();
            assertOpen();

            RogLog log = reader.log();
            if (log.getLogFile().getName().endsWith("in.log")) {
                throw new Exception("Compaction not supported for inbound message logs");
            } else if (log.getLogFile().getName().endsWith("out.log")) {
                throw new Exception("Compaction not supported for outbound message logs");
            }

            if (queryEngine != null) {
                closeQuery();

                for (QueryRepository<Long, Entry> repo : queryEngine.getRepositories()) {
                    if (repo instanceof RogLogQueryRepository && repo.getName() == log.getName()) {
                        RogLogQueryRepository logRepo = (RogLogQueryRepository) repo;
                        if (logRepo.getLog() == log) {
                            logRepo.close();
                        }
                    }
                }
                queryEngine.removeRepository(getLogNameAlias(log));
            }

            // The processor runs to completion on this thread before it is closed.
            RogLogCdcProcessor cdcProcessor = log.createCdcProcessor(new NoOpCdcHandler());
            cdcProcessor.run();
            cdcProcessor.close();

            if (reader != null) {
                reader.close();
            }

            reader = log.createReader();
            if (queryEngine != null) {
                RogLogQueryRepository repo = log.asRepository();
                repo.open();
                queryEngine.addRepository(repo, getLogNameAlias(log));
            }

            Thread.sleep(200L);
            updatePrompt();
        }
    }

    /**
     * Change data capture handler that reports every callback through the interactive tool and
     * accepts each checkpoint and change by returning true.
     */
    private final class NoOpCdcHandler implements IRogChangeDataCaptureHandler {
        public void onLogStart(int logNumber) {
            interactiveTool.info("[CDC HANDLER] Starting CDC on Log #" + logNumber + "...");
        }

        public void onLogComplete(int logNumber, LogCompletionReason reason, Throwable errorCause) {
            if (errorCause != null) {
                interactiveTool.error("[CDC HANDLER] Completed CDC on Log #" + logNumber + "(" + reason + ") - " + errorCause.getMessage(), errorCause);
            } else {
                interactiveTool.info("[CDC HANDLER] Completed CDC on Log #" + logNumber + "(" + reason + ")");
            }
        }

        public void onCheckpointStart(long checkpointVersion) {
            interactiveTool.info("[CDC HANDLER] On Checkpoint #" + checkpointVersion + " start.");
        }

        public boolean onCheckpointComplete(long checkpointVersion) {
            interactiveTool.info("[CDC HANDLER] On Checkpoint #" + checkpointVersion + " complete.");
            return true;
        }

        public void onWait() {
            interactiveTool.info("[CDC HANDLER] On Wait.");
        }

        /**
         * Reports the class of the first changed node, or "???" when the list is empty, with the
         * object id, change type and node count.
         */
        public boolean handleChange(UUID objectId, ChangeType changeType, List<IRogNode> entries) {
            interactiveTool.info("[CDC HANDLER] on change [" + (entries.size() > 0 ? entries.get(0).getClass().getSimpleName() : "???") + "(id=" + objectId + "), ctype " + changeType + ", entries=" + entries.size()
                    + "]");
            return true;
        }
    }

    /**
     * Compares two logs entry by entry, or by their rebuilt state, writing the differences to the
     * console or to a file.
     */
    @SuppressWarnings("unused")
    @Command(keywords = "compare", description = "Compares two logs")
    public final class Compare extends AnnotatedCommand {
        @Option(shortForm = 'v', longForm = "verbose", defaultValue = "false", required = false, description = "Whether to dump comparison information for debugging purposes")
        boolean verbose;

        @Option(shortForm = 'c', longForm = "csv", defaultValue = "false", description = "indicates that csv mode should be used when displaying diffs in the console, otherwise a tabular format will be used")
        boolean csv;

        @Option(shortForm = 'm', longForm = "metadata", defaultValue = "false", required = false, description = "Indicates that platform metadata should be considered as well")
        boolean metadata;

        @Option(shortForm = 's', longForm = "state", defaultValue = "false", required = false, description = "If the two logs are state replication recovery logs, this flag will compare their rebuilt state")
        boolean state;

        @Option(shortForm = 'l', longForm = "limit", defaultValue = "5", required = false, description = "The number of divergent entries to display or dump once the first divergence is detected")
        int limit;

        @Argument(position = 1, required = true, name = "log1Name", description = "The name of log to compare relative to the current working directory (no .log suffix)")
        File log1;

        @Argument(position = 2, required = true, name = "log2Name", description = "The name of second log to compare relative to the current working directory (no .log suffix).")
        File log2;

        @Argument(position = 3, required = false, name = "outputFile", description = "The name of a file to which to dump diff results. A suffix of .csv will yield csv output, .html will yield html, otherwise a textual tabular format is used.")
        File dumpFile;

        public final boolean interruptable() {
            return false;
        }

        /**
         * Both logs are opened read-only, log2 first, and log1 becomes the browsed log; they stay
         * open after the comparison.
         */
        public final void execute() throws Exception {

            openLog(log2, false, "r", null);
            openLog(log1, false, "r", null);
            switchTo(log1);

            try {
                RogLog first = openLogs.get(mainLogFile(log1));
                RogLog second = openLogs.get(mainLogFile(log2));

                Format format = Format.TABULAR;
                BufferedWriter bw;
                // An existing output file is always rejected; there is no force option here.
                if (dumpFile != null) {
                    if (dumpFile.exists()) {
                        throw new Exception("File already exists");
                    }
                    if (dumpFile.getName().endsWith(".html")) {
                        format = Format.HTML;
                    } else if (dumpFile.getName().endsWith(".csv")) {
                        format = Format.CSV;
                    }
                    bw = new BufferedWriter(new FileWriter(dumpFile));
                } else {
                    bw = new BufferedWriter(new PrintWriter(console().out()));
                }

                // --csv overrides the format chosen from the file suffix, e.g. out.html with -c is
                // written as CSV.
                if (csv) {
                    format = Format.CSV;
                }

                boolean divergent = false;
                if (state) {
                    // The comparison utilities return true when the logs match, so divergent is
                    // their negation; the entry comparison is limited to `limit` divergent
                    // entries.
                    divergent = !RogLogUtil.compareState(first, second, RogLogUtil.loadComparisonFilter(), bw, metadata, verbose, format);
                } else {
                    divergent = !RogLogUtil.compareEntries(first, second, RogLogUtil.loadComparisonFilter(), bw, limit, metadata, verbose, format);
                }
                // The verdict line is printed only when the diff went to a file; console output
                // shows the differences directly.
                if (dumpFile != null) {
                    if (!divergent) {
                        console().info("Logs are not divergent.");
                    } else {
                        console().info("Logs are divergent.");
                    }
                }
                // A file writer is closed, the console writer only flushed.
                if (dumpFile != null) {
                    bw.close();
                } else {
                    bw.flush();
                }
            } catch (Exception e) {
                // Any failure is rethrown with "Error comparing logs:" prefixed to its message and
                // the original as cause.
                throw new Exception("Error comparing logs:" + e.getMessage(), e);
            }
        }
    }

    // Query Engine Related Command(s)
    @SuppressWarnings("unused")
    @Command(keywords = {"create", "CREATE"}, description = "Creates log indexes.")
    public final class Create extends AnnotatedCommand {
        @RemainingArgs(name = "indexArgs", required = true, description = "<optional:UNIQUE> INDEX <name> ON <log_name|logs>(<indexField>) indexField is specified the same as it would in a select or where clause.")
        String remainingArgs;

        // Needs an open log, enters query mode (creating the engine if needed) and rebuilds the
        // statement with the keyword, e.g. "create INDEX i ON logs(x)" becomes "CREATE INDEX i ON
        // logs(x)".
        public final void execute() throws Exception {
            assertOpen();
            if (mode != Mode.QUERY) {
                switchTo("query");
            }

            queryEngine.executeStatement("CREATE " + this.remainingArgs);
        }
    }

    @SuppressWarnings("unused")
    @Command(keywords = {"drop", "DROP"}, description = "Drops a log index")
    public final class Drop extends AnnotatedCommand {
        @RemainingArgs(required = true, name = "name", description = "the drop statement 'DROP INDEX <indexName>', Use 'list' indexes to see existing indexes")
        String remainingArgs;

        // Unlike Create, this requires query mode to be active already instead of switching into
        // it.
        public final void execute() throws Exception {
            assertQueryMode();
            queryEngine.executeStatement("DROP " + this.remainingArgs);
        }
    }

    @SuppressWarnings("unused")
    @Command(keywords = {"SELECT", "select"}, parseOptions = false, preserveArgumentQuotes = true, description = "Issues a select statement against one or more open logs.")
    public final class Select extends AnnotatedCommand {
        @RemainingArgs(name = "query", required = true, description = "<fields> FROM <logs> WHERE <conditions>. The keyword 'logs' in the FROM clause selects all open logs")
        String remainingArgs;

        // Drops the previous results, enters query mode, prepares and executes the select, reports
        // the plan and the expected work, and optionally previews rows before rewinding them.
        public final void execute() throws Exception {
            assertOpen();

            // Attempt to close any open query results
            closeQueryResult();

            if (mode != Mode.QUERY) {
                switchTo("query");
            }

            Stopwatch timer = Stopwatch.createStarted();
            // The keyword removed by the command parser is put back in front of the remaining
            // text.
            queryResults = queryEngine.execute(queryEngine.createQuery("SELECT " + this.remainingArgs));
            int estimate = queryResults.getEstimatedCount();
            boolean showPreview = interactiveTool.isInteractive();
            // The plan is shown only in interactive sessions and only when showQueryPlan is on.
            boolean showQueryPlan = interactiveTool.isInteractive() && TltCommand.this.showQueryPlan;
            if (showQueryPlan) {
                queryResults.describePlan(interactiveTool.out());
            }
            console().info("Query plan prepared in " + timer.toString() + ".");

            // A full scan means no index applies; otherwise the engine's estimate of entries to
            // inspect is shown.
            if (queryResults.isFullScan()) {
                console().info("  No suitable indexes found for query, full scan will be performed to serve results.");
            } else {
                console().info("  Approximately " + estimate + " entries need to be inspected to show results.");
            }

            if (selectPreviewCount > 0 && showPreview) {
                console().info("Result Preview:");
                int i;
                // next() is tested before the limit, so one row beyond the preview is consumed;
                // the rewind below undoes that. With selectPreviewCount 3 and 10 rows, next runs
                // four times, i ends at 3 and the results are rewound.
                for (i = 0; queryResults.next() && i < TltCommand.this.selectPreviewCount; i++) {
                    // Always tabular, with the header on the first preview row; this also fills
                    // the tabular caches used by 'next'.
                    writeQueryResult(console().out(), i == 0, Format.TABULAR);
                }

                if (i == 0) {
                    console().info("...no results.");
                }

                // After a preview the cursor is put back before the first row so 'next' starts
                // from the top.
                if (i > 0) {
                    queryResults.beforeFirst();
                    console().info("Results rewound.");
                }
            }
            console().info("Use 'next', 'next <count>', 'dump' or 'count' commands to display results");
        }
    }

    /**
     * Lists indexes, queryable types, open logs, schemas (packages) or commands, optionally
     * filtered by a case-sensitive substring.
     */
    @SuppressWarnings("unused")
    @Command(keywords = {"LIST", "list"}, description = "Lists objects.")
    public final class ListCommand extends AnnotatedCommand {
        @Option(shortForm = 'v', longForm = "verbose", defaultValue = "false", required = false, description = "Whether to list extra details if avaiable")
        boolean verbose;

        @Argument(position = 1, name = "type", required = true, validOptions = {
                "indexes", "types", "logs", "open", "schema", "commands"}, description = "What to list. A value of 'indexes' lists the indexes on open logs. A value of 'types' lists the types available for query. A value of 'logs' or 'open' lists the currently open logs.")
        String type;

        @Argument(position = 2, name = "filter", required = false, description = "An optional, case sensitive filter on list")
        String filter;

        private volatile boolean interrupted = false;

        // The indexes, types and schema listings switch the tool into query mode as a side effect;
        // listing logs or commands leaves the mode alone.
        public final void execute() throws Exception {
            interrupted = false;
            if (type.equalsIgnoreCase("indexes")) {
                assertOpen();
                switchTo("query");

                Set<IdxField<Entry, ?>> indexedFields = queryEngine.getIndexedFields();
                if (!indexedFields.isEmpty()) {
                    for (IdxField<Entry, ?> field : indexedFields) {

                        if (interrupted) {
                            break;
                        }
                        // The line is built before filtering, so the filter matches the field
                        // name, its path and, in verbose mode, its field and record types.
                        String line = (verbose ? field.getCanonicalName() : field.getName()) + ": path=" + field.getFieldPath();
                        if (verbose) {
                            line += ", fieldType=" + field.getFieldType().getSimpleName() + ", recordType=" + field.getRecordType().getName();
                        }
                        if (filter != null) {
                            if (line.indexOf(filter) == -1) {
                                continue;
                            }
                        }
                        console().info(line);

                        if (verbose) {
                            // Verbose mode reports, for every repository, whether it has an index
                            // on the field and, if so, that index's statistics.
                            for (QueryRepository<Long, Entry> repo : queryEngine.getRepositories()) {
                                if (repo.getIndex(field) == null) {
                                    console().info("  " + repo.getName() + ": NO INDEX");
                                } else {
                                    IdxIndex<?, ?> index = repo.getIndex(field);
                                    IdxIndex.Stats<?> stats = repo.getIndex(field).getStats();
                                    console().info("  " + repo.getName() + "indexer : " + index + ":");
                                    console().info("     live        : " + stats.isLive());
                                    console().info("     current     : " + ((QueryIndexableRepository) repo).isLiveIndexingUpToDate());
                                    console().info("     commitSeqNo : " + stats.getCommitSequenceNumber());
                                    console().info("     cardinality : " + stats.getCardinality());
                                    console().info("     keys        : " + stats.getKeyCardinality());
                                    console().info("     lowKey      : " + stats.getLowKey());
                                    console().info("     highKey     : " + stats.getHighKey());
                                }
                            }
                        }
                    }
                } else {
                    console().info("No indexes found for the currently opened log(s). Use 'create index' command to create one");
                }
            } else if (type.equalsIgnoreCase("types")) {
                assertOpen();
                switchTo("query");
                for (Class<?> type : ((RogLogQueryEngineImpl) queryEngine).getTypes()) {

                    if (interrupted) {
                        break;
                    }
                    // Interfaces are left out of the type and schema listings.
                    if (type.isInterface()) {
                        continue;
                    }

                    // Dots become slashes, e.g. com.foo.Bar is listed as com/foo/Bar, and the
                    // filter is matched against that form.
                    String line = type.getCanonicalName().replace(".", "/");
                    if (filter != null) {
                        if (line.indexOf(filter) == -1) {
                            continue;
                        }
                    }

                    console().info(line);
                }
            } else if (type.equalsIgnoreCase("logs") || type.equalsIgnoreCase("open")) {
                listOpen(filter, verbose);
            } else if (type.equalsIgnoreCase("schema")) {
                assertOpen();
                switchTo("query");
                // Distinct package names of the queryable types, sorted alphabetically; the filter
                // is matched against the dotted package name.
                HashSet<String> schemas = new HashSet<String>();
                for (Class<?> type : ((RogLogQueryEngineImpl) queryEngine).getTypes()) {
                    if (interrupted) {
                        break;
                    }
                    if (type.isInterface()) {
                        continue;
                    }
                    String line = type.getPackage().getName();
                    if (filter != null) {
                        if (line.indexOf(filter) == -1) {
                            continue;
                        }
                    }

                    schemas.add(type.getPackage().getName());
                }
                List<String> schemaList = new ArrayList<String>(schemas);
                Collections.sort(schemaList);
                for (String schema : schemaList) {
                    console().info(schema);
                }
            } else if (type.equalsIgnoreCase("commands")) {
                interactiveTool.listCommands(filter);
            }
        }

        public void interrupt(Thread commandThread) {
            interrupted = true;
        }
    }

    /**
     * Prints the fields of a type as resolved by the query engine's field resolver for entries.
     */
    @SuppressWarnings("unused")
    @Command(keywords = {"DESCRIBE", "describe"}, description = "Describes the fields for a given object.")
    public final class Describe extends AnnotatedCommand {
        @Argument(position = 1, name = "type", required = true, description = "The name of the type to describe, must be fully qualified e.g. com.mycompany.MyClass, if ambiguous")
        String type;

        public final boolean interruptable() {
            return false;
        }

        // Needs an open log and enters query mode; a type that cannot be resolved is reported as
        // an error rather than ending the command with an exception.
        public final void execute() throws Exception {
            assertOpen();
            switchTo("query");
            RogLogQueryFieldResolver resolver = ((RogLogQueryEngineImpl) queryEngine).getQueryFieldResolver(Entry.class);
            try {
                StringBuffer desc = new StringBuffer();
                resolver.describeFields(queryEngine.getField(type), desc);
                console().info(desc.toString());
            } catch (QueryException qe) {
                console().error("Error resolving type '" + type + "' " + qe.getMessage(), qe);
            }
        }
    }

    /**
     * Sets, clears or shows the default package the query engine uses for unqualified class names.
     */
    @SuppressWarnings("unused")
    @Command(keywords = {"SCHEMA", "schema", "NAMESPACE", "namespace", "PACKAGE", "package"}, description = "Sets the default package for resolving ambiguous unqualified class references")
    public final class Schema extends AnnotatedCommand {
        @Option(shortForm = 'x', longForm = "clear", defaultValue = "false", description = "Indicates that current default schema should be cleared")
        boolean clear;

        @Argument(position = 1, name = "packageName", required = false, description = "A package name e.g. com.foo or com/foo, required unless -x is specified")
        String packageName;

        public final boolean interruptable() {
            return false;
        }

        // The engine is updated only when the package actually changed and an engine exists;
        // otherwise switchTo passes the current value when it creates the engine.
        public final void execute() throws Exception {
            boolean changed = false;
            if (this.clear) {
                if (defaultPackage != null) {
                    changed = true;
                }
                defaultPackage = null;
            } else if (this.packageName != null && this.packageName.length() > 0) {
                // Both com.foo and com/foo are accepted. Package.getPackage finds only packages
                // already defined by the class loader, so a package none of whose classes has been
                // loaded yet is reported as not found.
                Package newPackage = Package.getPackage(this.packageName.replace('/', '.'));
                if (newPackage == null) {
                    throw new IllegalArgumentException("Package not found: " + this.packageName);
                }

                // Setting the same package again counts as unchanged and only reports the current
                // value.
                changed = defaultPackage == null || !defaultPackage.equals(newPackage);
                defaultPackage = newPackage;
            }

            if (queryEngine != null && changed) {
                queryEngine.setDefaultPackage(defaultPackage);
            }

            if (changed) {
                if (defaultPackage != null) {
                    console().info("Default package set to " + defaultPackage.getName());
                } else {
                    console().info("Default package cleared");
                }
            } else {
                if (defaultPackage != null) {
                    console().info("Default package is " + defaultPackage.getName());
                } else {
                    console().info("No default package set");
                }
            }
        }
    }

    /**
     * Prints the number of rows matching the current query.
     */
    @SuppressWarnings("unused")
    @Command(keywords = {"COUNT", "count"}, description = "Get the number of matching results in a query")
    public final class Count extends AnnotatedCommand {
        public final void execute() throws Exception {
            assertQueryMode();
            assertResultSet();
            console().info("" + queryResults.getCount());
        }
    }

    /**
     * Builds an executable jar from one or more logs, optionally with their message and
     * per-transaction stats logs and extra files, under the working directory's archives folder.
     */
    @Command(keywords = "archive", description = "Creates an executable jar archive of transaction logs")
    public final class Archive extends AnnotatedCommand {
        @Option(shortForm = 'm', longForm = "includeMessageLogs", defaultValue = "false", required = false, description = "flag indicating that corresponding inbound and outbound message logs should also be included in the archive")
        private boolean includeMessageLogs;

        @Option(shortForm = 's', longForm = "includePerTransactionStatsLog", defaultValue = "false", required = false, description = "flag indicating that corresponding transactionstats logs should also be included in the archive")
        private boolean includePerTransactionStats;

        @Option(shortForm = 'n', longForm = "name", required = false, description = "The name to use for the archive. If ommitted and a single log is specified its name will be used, otherwise 'archive' will be used.")
        private String name;

        /**
         * Split on File.pathSeparator (':' on Unix, ';' on Windows) into target=source pairs that
         * are passed on to the archive builder.
         */
        @Option(shortForm = 'a', longForm = "additional", required = false, description = "A path delimited set of <archive-target-dir>=<source-fileOrDir-path> pairs indicating additional files or directories to include in the archive. Directories are copied into the archive recursively.\n"
                + "            Examples\n"
                + "            -a .=conf:logs=rdat/xserver.log:logs=/root/logs/mylog.log:.=errors.txt\n"
                + "            Would result in\n"
                + "            - conf being recursively copied to conf in the archive\n"
                + "            - rdat/xserver.log being copied to logs/xserver.log\n"
                + "            - /root/logs/mylog.log being copied to logs/mylog.log\n"
                + "            - errors.txt being copied to errors.txt in the archive\n           ")
        private String additionalContent;

        @Argument(position = 1, name = "log", required = true, description = "The path to the log that should be archived")
        File log;

        @RemainingArgs(name = "additionalLogs", required = false, description = "Additional logs to add to the archive")
        String[] logs;

        /**
         * The first path must be a log file; additional directories are reported and skipped. Logs
         * the tool had open are closed for the duration and reopened afterwards.
         */
        public final void execute() throws Exception {
            if (log.isDirectory()) {
                throw new Exception("Can't archive a directory, a log file must be specified");
            }

            // Keyed by canonical path, so a log named twice is archived once and the logs are
            // handed over sorted by path.
            TreeMap<String, RogLog> included = new TreeMap<String, RogLog>();
            // Logs that were open in the tool and were closed so the archive could open them.
            ArrayList<File> toReopen = new ArrayList<java.io.File>();

            try {
                openLogsForArchive(log, included, toReopen);
                for (String additional : logs) {
                    File additionalFile = new File(UtlFile.expandPath(additional));
                    if (additionalFile.isDirectory()) {
                        console().error("Can't archive a directory, a log file must be specified, " + additionalFile + " will be ignored");
                    } else {
                        openLogsForArchive(additionalFile, included, toReopen);
                    }
                }

                // Without --name a single log gives its own name, e.g. "orders", and several logs
                // give "archive".
                if (Strings.isNullOrEmpty(this.name)) {
                    if (logs == null || logs.length <= 0) {
                        this.name = included.get(mainLogFile(log).getCanonicalPath()).getName();
                    } else {
                        this.name = "archive";
                    }
                }

                // Sort out additional content
                List<String> additionalContentList = null;
                if (this.additionalContent != null) {
                    additionalContentList = new ArrayList<String>();
                    StringTokenizer contentTok = new StringTokenizer(this.additionalContent, File.pathSeparator);
                    while (contentTok.hasMoreTokens()) {
                        additionalContentList.add(contentTok.nextToken());
                    }
                }

                File archive = RogLogUtil.createExecutableArchive(new File(workingDir, "archives"), this.name, console().out(), null, additionalContentList, included.values().toArray(new RogLog[0]));
                console().info("Successfully created archive: " + UtlFile.relativePath(workingDir, archive) + " (" + UtlFile.readableFileSize(archive.length()) + ")");
            } finally {
                // Logs opened for the archive are closed whether or not archiving succeeded, and
                // the logs the tool had open are opened again as 'open' does.
                for (RogLog archived : included.values()) {
                    archived.close();
                }
                for (File reopen : toReopen) {
                    openLog(reopen, false, "r", null);
                }
                updatePrompt();
            }
        }

        /**
         * The main log must exist or the command fails; its companion logs are optional and added
         * only when found, e.g. for "orders" the files orders.in.log, orders.out.log and
         * orders.txnstats.log next to it.
         */
        private void openLogsForArchive(File log, Map<String, RogLog> logs, List<File> toReopen) throws Exception {
            log = mainLogFile(log);
            RogLog main = openLogForArchive(log, toReopen);
            if (main == null) {
                throw new Exception("Log file " + log + " does not exist");
            }
            logs.put(main.getLogFile().getCanonicalPath(), main);

            if (includeMessageLogs) {
                RogLog inbound = openLogForArchive(new File(main.getLogFile().getParent(), main.getName() + ".in.log"), toReopen);
                if (inbound != null) {
                    logs.put(inbound.getLogFile().getCanonicalPath(), inbound);
                }
                RogLog outbound = openLogForArchive(new File(main.getLogFile().getParent(), main.getName() + ".out.log"), toReopen);
                if (outbound != null) {
                    logs.put(outbound.getLogFile().getCanonicalPath(), outbound);
                }
            }

            if (includePerTransactionStats) {
                RogLog txnstats = openLogForArchive(new File(main.getLogFile().getParent(), main.getName() + ".txnstats.log"), toReopen);
                if (txnstats != null) {
                    logs.put(txnstats.getLogFile().getCanonicalPath(), txnstats);
                }
            }
        }

        /**
         * Returns null when the log has no metadata file; a log currently open in the tool is
         * closed first, which also removes it from the query engine, and remembered for reopening.
         */
        private final RogLog openLogForArchive(File log, List<File> toReopen) throws Exception {
            log = mainLogFile(log);

            // For example orders.log maps to orders.metadata in the same directory.
            File metadata = new File(log.getParentFile(), log.getName().substring(0, log.getName().length() - ".log".length()) + ".metadata");
            if (!metadata.exists()) {
                return null;
            }

            if (openLogs.containsKey(log)) {
                closeLog(log);
                toReopen.add(log);
            }

            return createLog(log, false, "r", null);
        }

        public final boolean interruptable() {
            return false;
        }
    }

    /**
     * Passed to the JSON dump calls; when on, unset fields of objects that expose hasXXX methods
     * are left out.
     */
    @ConfigProperty(name = "filterUnsetFields", defaultValue = "Off", validOptions = {
            "on", "off", "true", "false"}, parser = BooleanPropertyParser.class, description = "Sets whether to display values returned for unset fields for fields that expose a hasXXX method")
    private boolean filterUnsetFields = false;

    /**
     * Passed to every JSON dump as its pretty-print style.
     */
    @ConfigProperty(name = "jsonStyle", defaultValue = "Default", validOptions = {
            "Default", "PrettyPrint", "Minimal", "SingleLine", "Custom"}, description = "Sets the pretty print style to use for json output.\n"
                    + "-Default: Jackson default pretty printer\n"
                    + "-PrettyPrint: Jackson default pretty printer (same as default)\n"
                    + "-Minimal: A minimal single line printer\n"
                    + "-SingleLine: Single line with space after colon between field name and value\n"
                    + "-Custom: Examines the runtime property nv.json.customPrettyPrinter to find the classname of a pretty printer that implements:\n"
                    + "   com.fasterxml.jackson.core.PrettyPrinter")
    private RogLogUtil.JsonPrettyPrintStyle jsonPrettyPrintStyle = RogLogUtil.JsonPrettyPrintStyle.Default;

    /**
     * Applied to each reader as it is created in switchTo and openLog, and to the current reader
     * by the change handler registered in init.
     */
    @ConfigProperty(name = "lazyDeserialization", validOptions = {
            "lazy", "eager"}, defaultValue = "lazy", description = "Whether or not objects should be be lazily deserialized on demand.")
    private DeserializationPolicy deserializationPolicy;

    /**
     * Turned into the metadata and object flags of the JSON dumps by writeEntry and
     * writeResultSetRow.
     */
    @ConfigProperty(name = "displayMetadata", defaultValue = "On", validOptions = {
            "On", "Off", "Only"}, description = "Set whether metadata should be displayed by commands that dump entries in 'detailed' mode.\n"
                    + " -'On' indicates that both metadata and the object should be displayed.\n"
                    + " -'Off' indicates that only the object should be displayed.\n"
                    + " -'Only' indicates that only the metadata should be displayed (no object).")
    private MetadataPolicy metadataDisplay;

    /**
     * Given to the query engine when switchTo creates it, and pushed to an existing engine by the
     * change handler in init; the same holds for the following indexing and sort properties.
     */
    @ConfigProperty(name = "autoindexing", defaultValue = "off", validOptions = {
            "off", "on", "true", "false"}, parser = BooleanPropertyParser.class, description = "Sets whether to automatically create indexes based on queries.\n"
                    + " 'on' Enables auto indexing \n"
                    + "'off' disables auto indexing. \n\n"
                    + "Enabling auto indexing will create indexes based on fields referenced in a query to improve response time of subsequent follow up queries,"
                    + " but it can lead to progressively slower indexing of new entries if too many indexes are auto created, and can additionally slow down query results while the indexes are being built depending on the 'indexingPolicy'")
    private boolean autoindexing = false;

    @ConfigProperty(name = "autoindexLimit", defaultValue = "5", description = "The number of fields to be indexed via autoindexing when executing select statements. The limit considers fields from the WHERE, ORDER BY, GROUP BY and SELECT clauses of a query in that order.")
    private int autoindexLimit = 5;

    @ConfigProperty(name = "indexingPolicy", defaultValue = "FLUSH_ON_CREATE", validOptions = {
            "FLUSH_NEVER", "FLUSH_ON_CREATE", "FLUSH_ON_QUERY", "FLUSH_ON_USE"}, description = "Sets the policy for background indexing, if none specified the current value will be displayed\n"
                    + "-FLUSH_NEVER: If applicable index is still being built don't wait, instead, start with table scan\n"
                    + "-FLUSH_ON_USE: If an index is still being built, and can be used by a query, query will wait for index build to finish\n"
                    + "-FLUSH_ON_QUERY:' Flush all indexing prior to executing a SELECT statement\n"
                    + "-FLUSH_ON_CREATE: Synchronously build the index when it is created. 'create index' commands and 'select' with autoindexing=on will wait for index build prior to executing the query.")
    private QueryEngine.BackgroundIndexingPolicy backgroundIndexingPolicy = QueryEngine.BackgroundIndexingPolicy.FLUSH_ON_CREATE;

    /**
     * Null until set; switchTo passes it to the engine as its fetch ratio threshold only when
     * non-null.
     */
    @ConfigProperty(name = "fullscanThreshold", parser = FullscanThresholdParser.class, description = "A value between 0 and 1 representing the minimum proportion of an index's keys that qualify the index to be used in a query")
    private Double fullscanThreshold = null;

    /**
     * 0 turns off the preview that Select shows after a query.
     */
    @ConfigProperty(name = "selectPreviewCount", defaultValue = "0", description = "A positive value indicating the default number of rows to preview after a select.")
    private int selectPreviewCount = 0;

    @ConfigProperty(name = "deleteExtractedArchivesDirOnExit", defaultValue = "off", validOptions = {
            "off", "on", "true", "false"}, parser = BooleanPropertyParser.class, description = " Enabling this option will recursively delete the extracted-archives folder when "
                    + "exiting the tool including any previously files in the directory so care should be taken when using this option.")
    private boolean deleteExtractedArchivesDirOnExit = false;

    @ConfigProperty(name = "showQueryPlan", defaultValue = "false", validOptions = {
            "off", "on", "true", "false"}, parser = BooleanPropertyParser.class, description = "Whether or not a query's plan is displayed after being issue.")
    private boolean showQueryPlan = false;

    @ConfigProperty(name = "maxInMemorySortCardinality", defaultValue = "500", description = "The size beyond which temporary data structures for sorting will become disk based.")
    private int maxInMemorySortCardinality = 500;

    /**
     * Applied to UtlTime in init and again by the change handler whenever it is set.
     */
    @ConfigProperty(name = "timestampFormat", defaultValue = "yyyy-MM-dd HH:mm:ss.SSS z", description = "The default timestamp format to use when displaying results (use quotes when setting).")
    private String timestampFormat = "yyyy-MM-dd HH:mm:ss.SSS z";

    /**
     * "DEFAULT" is replaced by the system time zone id in init and in the change handler.
     */
    @ConfigProperty(name = "timestampTZ", defaultValue = "DEFAULT", description = "The timezone in which to display timestamps. A value of 'DEFAULT' uses the current system timezone")
    private String timestampTZ = TimeZone.getDefault().getID();

    /**
     * Copied into each log's open properties by openLog unless the user supplied one; any value
     * other than "Disabled" makes the tool print warnings.
     */
    @ConfigProperty(name = "logScavengePolicy", defaultValue = "Disabled", validOptions = {
            "Disabled", "Delete"}, description = "Whether or not cleanup of old log files that are no longer needed by CDC. For safety this value is defaulted to false.")
    private String logScavengePolicy = "Disabled";

    /**
     * System property holding comma-separated init scripts; execute sets it from -i and the
     * pre-command-loop task reads it.
     */
    private static final String PROP_TLT_INIT_SCRIPTS = "nv.tlt.initScripts";

    private InteractiveTool interactiveTool;

    /**
     * Browse is the starting mode.
     */
    private Mode mode = Mode.BROWSE;
    /**
     * Base for relative log paths in prompts and messages and for the archives folder.
     */
    private File workingDir;
    /**
     * The single browse cursor; null while no log is open, replaced by switchTo and Compact, and
     * cleared by closeLog when its log is closed.
     */
    private RogLogReader reader;

    private Package defaultPackage = null;
    /**
     * Created on the first switch to query mode, with every open log registered as a repository
     * under its name.
     */
    private RogLogQueryEngine queryEngine = null;
    private RogLogQueryResultSet queryResults = null;

    /**
     * Header, row format and footer per output format for the current results, filled by
     * writeQueryResult on first use and cleared by closeQueryResult.
     */
    private HashMap<Format, String> resultHeaders = new HashMap<Format, String>();
    private HashMap<Format, String> resultRowFormats = new HashMap<Format, String>();
    private HashMap<Format, String> resultFooters = new HashMap<Format, String>();

    private File extractedArchivesDir = null;
    /**
     * Accepts files ending in .metadata; each such file marks a log when a directory is opened or
     * closed.
     */
    private final FileFilter logMetadataFilter = new FileFilter() {
        public boolean accept(File pathname) {
            return pathname.isFile() && pathname.getName().endsWith(".metadata");
        }
    };

    /**
     * Keyed by the canonical main log file produced by mainLogFile, so every lookup must go
     * through mainLogFile to hit the same key.
     */
    private HashMap<File, RogLog> openLogs = new HashMap<File, RogLog>();

    /**
     * Builds the interactive tool, registers this instance's annotated commands, installs the
     * close hook, the pre-command-loop task and the property change handlers, applies timestamp
     * settings and chooses the archive extraction folder; returns this so execute can chain run.
     */
    final TltCommand init(File archiveExtractionDir) throws Exception {
        // Init tool
        this.interactiveTool = new InteractiveTool("Transaction Log Tool", null, ManifestProductInfo.loadProductInfo("nvx-rumi-tools"));
        this.interactiveTool.registerAnnotatedCommands(this);
        // On shutdown a fresh Close with no target closes the reader, the engine and all logs; the
        // extraction folder is then deleted only when that option is on and the folder exists.
        this.interactiveTool.addCloseHook(new Runnable() {
            public void run() {
                try {
                    new Close().execute();
                } catch (Exception e) {
                    throw new RuntimeException("Error closing logs: " + e.getMessage(), e);
                } finally {
                    if (deleteExtractedArchivesDirOnExit && extractedArchivesDir != null && extractedArchivesDir.exists()) {
                        interactiveTool.info("Deleting extracted archive directory '" + extractedArchivesDir + "'...");
                        try {
                            UtlFile.deleteDirectory(extractedArchivesDir);
                        } catch (IOException e) {
                            interactiveTool.error("Error deleting extracted archive directory", e);
                        }
                    }
                }
            }
        });
        // Runs when the tool starts its command loop, after init has set extractedArchivesDir
        // below: it prints warnings, opens logs extracted from embedded archives and runs any init
        // scripts.
        interactiveTool.addPreCommandLoopTask(new Runnable() {
            public void run() {

                // Log the scavenge warning
                if (!"disabled".equalsIgnoreCase(logScavengePolicy)) {
                    interactiveTool.warn("WARNING: logScavengePolicy is set to '" + logScavengePolicy + "'. Ensure any old log versions needed by CDC are backed up!");
                }

                // Log the warning about backing up files
                if (!"disabled".equalsIgnoreCase(logScavengePolicy)) {
                    interactiveTool.warn("WARNING: Before operating on any production files, ensure they are first backed up!");
                }

                // Extract embedded archives and set the first one as current
                // log
                try {
                    List<File> embeddedFiles = RogLogUtil.extractArchivedLogs(interactiveTool.out(), extractedArchivesDir);
                    if (embeddedFiles != null && !embeddedFiles.isEmpty()) {
                        // Each embedded log is opened separately so one failure does not stop the
                        // others; the first extracted file then becomes the browsed log.
                        for (File embedded : embeddedFiles) {
                            try {
                                openLog(embedded, false, "r", null);
                            } catch (Exception e) {
                                interactiveTool.error("Error opening embedded log: " + e.getMessage(), e);
                            }
                        }
                        switchTo(embeddedFiles.get(0));
                    }
                } catch (Exception e) {
                    interactiveTool.error("Error extracting embedded archive contents: " + e.getMessage(), e);
                }
                // Scripts are run in the listed order, each line executed as a command.
                String initScripts = Config.getValue(PROP_TLT_INIT_SCRIPTS, null);
                if (initScripts != null) {
                    StringTokenizer tok = new StringTokenizer(initScripts, ",");
                    while (tok.hasMoreTokens()) {
                        File initScript = new File(tok.nextToken());
                        // A missing path or a directory is reported but still attempted; the
                        // resulting read failure is reported by the catch below.
                        if (!initScript.exists()) {
                            interactiveTool.error("Init script not found " + initScript);
                        }
                        if (initScript.isDirectory()) {
                            interactiveTool.error("Init script not a file " + initScript);
                        }

                        BufferedReader reader = null;
                        try {
                            interactiveTool.info("Running init script " + initScript);
                            reader = new BufferedReader(new FileReader(initScript));
                            String line = reader.readLine();
                            while (line != null) {
                                interactiveTool.executeCommand(line, true);
                                line = reader.readLine();
                            }

                        } catch (Exception e1) {
                            interactiveTool.error("Init script not a file " + initScript);
                        } finally {
                            if (reader != null) {
                                try {
                                    reader.close();
                                } catch (IOException e) {
                                    interactiveTool.error("Init script not properly closed " + initScript, e);
                                }
                            }
                        }
                    }
                }
            }
        });

        this.workingDir = new File(System.getProperty("user.dir"));

        // Each handler pushes its property to an existing engine; with no engine yet, switchTo
        // applies the current value when it creates one.
        interactiveTool.addConfigPropertyChangeHandler("autoindexing", new PropertyChangeHandler() {
            public void onPropertyChange(String property, Object value) {
                if (queryEngine != null) {
                    queryEngine.setAutoIndexing(TltCommand.this.autoindexing);
                }
            }
        });

        interactiveTool.addConfigPropertyChangeHandler("autoindexLimit", new PropertyChangeHandler() {
            public void onPropertyChange(String property, Object value) {
                if (queryEngine != null) {
                    queryEngine.setAutoIndexLimit(TltCommand.this.autoindexLimit);
                }
            }
        });

        interactiveTool.addConfigPropertyChangeHandler("indexingPolicy", new PropertyChangeHandler() {
            public void onPropertyChange(String property, Object value) {
                if (queryEngine != null) {
                    queryEngine.setBackgroundIndexingPolicy(TltCommand.this.backgroundIndexingPolicy);
                }
            }
        });

        interactiveTool.addConfigPropertyChangeHandler("fullscanThreshold", new PropertyChangeHandler() {
            public void onPropertyChange(String property, Object value) {
                if (queryEngine != null) {
                    queryEngine.setFetchRatioThreshold(TltCommand.this.fullscanThreshold);
                }
            }
        });

        interactiveTool.addConfigPropertyChangeHandler("maxInMemorySortCardinality", new PropertyChangeHandler() {
            public void onPropertyChange(String property, Object value) {
                if (queryEngine != null) {
                    queryEngine.setSortAreaInMemoryCardinality(TltCommand.this.maxInMemorySortCardinality);
                }
            }
        });

        // Only the current reader is changed here; readers created later get the policy in
        // switchTo or openLog.
        interactiveTool.addConfigPropertyChangeHandler("lazyDeserialization", new PropertyChangeHandler() {
            public void onPropertyChange(String property, Object value) {
                if (reader != null) {
                    reader.setLazyDeserialization(deserializationPolicy == DeserializationPolicy.Lazy);
                }
            }
        });

        // The initial format is applied once at startup; later changes arrive through the handler.
        UtlTime.setTimestampFormat(this.timestampFormat);
        interactiveTool.addConfigPropertyChangeHandler("timestampFormat", new PropertyChangeHandler() {
            public void onPropertyChange(String property, Object value) {
                UtlTime.setTimestampFormat(value.toString());
            }
        });

        if ("DEFAULT".equals(timestampTZ)) {
            timestampTZ = TimeZone.getDefault().getID();
        }
        UtlTime.setTimestampFormatTimeZone(this.timestampTZ);
        interactiveTool.addConfigPropertyChangeHandler("timestampTZ", new PropertyChangeHandler() {
            public void onPropertyChange(String property, Object value) {
                if ("DEFAULT".equals(value)) {
                    value = TimeZone.getDefault().getID();
                }
                UtlTime.setTimestampFormatTimeZone(value.toString());
            }
        });

        interactiveTool.addConfigPropertyChangeHandler("logScavengePolicy", new PropertyChangeHandler() {
            public void onPropertyChange(String property, Object value) {
                // Log the scavenge warning
                if (!"disabled".equalsIgnoreCase(String.valueOf(value))) {
                    interactiveTool.info("...WARNING: log scavenge policy is set to '" + value + "'. Ensure any old log versions needed by CDC are backed up!");
                }
            }
        });

        // Archives are extracted into an "extracted-archives" folder under the working directory,
        // or under the directory given with -e.
        if (archiveExtractionDir == null) {
            this.extractedArchivesDir = new File(this.workingDir, "extracted-archives");
        } else {
            this.extractedArchivesDir = new File(archiveExtractionDir, "extracted-archives");
        }
        return this;
    }

    /**
     * Names the thread and enters the interactive command loop.
     */
    private final void run() throws Exception {
        Thread.currentThread().setName("X-TLT");
        interactiveTool.run();
    }

    /**
     * Names the thread and runs the tool on the given script.
     */
    private final void run(File script) throws Exception {
        Thread.currentThread().setName("X-TLT");
        interactiveTool.run(script);
    }

    /**
     * Makes an already open log the browsed one: the reader is replaced only when it points at a
     * different log file, and the mode becomes BROWSE in every case, so switching logs leaves
     * query mode while keeping the engine.
     */
    private final void switchTo(File logfile) throws Exception {
        RogLog log = this.openLogs.get(mainLogFile(logfile));
        if (log != null) {
            if (this.reader == null || !this.reader.log().getLogFile().equals(log.getLogFile())) {
                // The previous reader is closed before its replacement is created.
                if (this.reader != null) {
                    this.reader.close();
                    interactiveTool.info("Switching to '" + log.getName() + "' use 'switch <logName>' to change between browsed logs");
                }
                this.reader = log.createReader();
                this.reader.setLazyDeserialization(this.deserializationPolicy == DeserializationPolicy.Lazy);
                interactiveTool.info("opened with " + this.deserializationPolicy + " deserialization.");
            }
            this.mode = Mode.BROWSE;
            updatePrompt();
        } else {
            // A log that is not open is reported and the open logs are listed as valid choices.
            interactiveTool.error("No log named '" + logfile + " is currently open");
            listOpen();
        }
    }

    /**
     * "query" creates the engine on first use and enters query mode, "browse" only changes the
     * mode, and any other text is treated as a log path; the comparisons ignore case.
     */
    private final void switchTo(String target) throws Exception {
        if (target.equalsIgnoreCase("query")) {
            // Already in the requested mode: nothing to do, not even a prompt update.
            if (this.mode == Mode.QUERY) {
                return;
            }

            if (this.queryEngine == null) {
                interactiveTool.info("Initializing query engine.");
                this.queryEngine = RogLogFactory.createQueryEngine();
                if (this.openLogs != null) {
                    // Every currently open log becomes a repository aliased by its name; logs
                    // opened later are added by openLog.
                    for (RogLog log : this.openLogs.values()) {
                        RogLogQueryRepository repo = log.asRepository();
                        repo.open();
                        this.queryEngine.addRepository(repo, getLogNameAlias(log));
                    }
                }
                this.queryEngine.setDefaultPackage(this.defaultPackage);
                this.queryEngine.setAutoIndexing(this.autoindexing);
                this.queryEngine.setAutoIndexLimit(this.autoindexLimit);
                this.queryEngine.setBackgroundIndexingPolicy(this.backgroundIndexingPolicy);
                // The fullscan threshold is passed only when it has been set.
                if (this.fullscanThreshold != null) {
                    this.queryEngine.setFetchRatioThreshold(this.fullscanThreshold);
                }
            }

            this.mode = Mode.QUERY;

            interactiveTool.info("Entered query mode. Use 'switch browse' to go back to log mode");
        } else if (target.equalsIgnoreCase("browse")) {
            if (this.mode == Mode.BROWSE) {
                return;
            }

            this.mode = Mode.BROWSE;
        } else {
            // Other targets are resolved like log paths, e.g. "switch orders" finds orders.log in
            // the current directory through mainLogFile.
            switchTo(mainLogFile(new File(target)));
        }
        updatePrompt();
    }

    /**
     * Shows "query" in query mode, the default prompt when no log is browsed, and otherwise the
     * browsed log's relative alias such as "rdat/orders".
     */
    private final void updatePrompt() throws IOException {
        if (this.mode == Mode.QUERY) {
            interactiveTool.setPrompt("query");
        } else if (this.reader == null) {
            interactiveTool.setPrompt(null);
        } else {
            interactiveTool.setPrompt(getRelativeLogAlias(this.reader.log()));
        }
    }

    /**
     * Turns a user-supplied log path into the main log file: add .log if missing, accept it when
     * name.metadata exists, otherwise try stripping a numeric version. Example: "orders.3" becomes
     * "orders.3.log"; with no orders.3.metadata the name splits into orders, 3 and log, "3"
     * parses, the version is stripped to "orders", and orders.log is returned if orders.metadata
     * exists.
     */
    private File mainLogFile(File template) throws IOException {
        if (!template.getName().endsWith(".log")) {
            // "orders" becomes "orders.log"; a name already ending in .log is kept.
            template = new File(template.getParentFile(), template.getName() + ".log");
        }

        // Removes the ".log" suffix to find the metadata, e.g. orders.log gives orders.metadata.
        File metadata = new File(template.getParentFile(), template.getName().substring(0, template.getName().length() - ".log".length()) + ".metadata");
        if (metadata.exists()) {
            return template.getCanonicalFile();
        }

        String[] components = template.getName().split("\\.");
        // A versioned name needs at least three dot-separated parts, with the second-to-last one
        // numeric.
        if (components.length > 2) {
            // This could be a versioned log path
            try {
                Integer.parseInt(components[components.length - 2]);
                // The position of the last dot before ".log", e.g. 6 in "orders.3.log", so the
                // substring gives "orders".
                int versionSuffixPos = template.getName().substring(0, template.getName().length() - 4).lastIndexOf(".");
                File versionStripped = new File(template.getParentFile(), template.getName().substring(0, versionSuffixPos));
                if (new File(versionStripped.getParentFile(), versionStripped.getName() + ".metadata").exists()) {
                    // This branch returns a non-canonical file; openLog canonicalises the result
                    // again before using it as a key.
                    return new File(versionStripped.getParentFile(), versionStripped.getName() + ".log");
                }
            } catch (NumberFormatException nfe) {
                // Continue, this isn't a versioned log filename.
            }
        }

        // Without metadata the canonical path is still returned; callers such as openLog check the
        // metadata file themselves.
        return template.getCanonicalFile();
    }

    private final String getLogRelativePath(File log) throws IOException {
        // Backslashes become forward slashes so prompts and messages look the same on every
        // platform.
        return UtlFile.relativePath(this.workingDir, log).replace('\\', '/');
    }

    private final String getLogRelativeDirectory(RogLog log) throws IOException {
        String relPath = getLogRelativePath(log.getLogFile());
        // Removes the file name from the relative path, e.g. "rdat/orders.log" gives "rdat/" and a
        // log in the working directory gives "".
        return relPath.substring(0, relPath.length() - log.getLogFile().getName().length());
    }

    /**
     * Prefixes the log name with its relative directory, e.g. "rdat/orders", or just "orders" in
     * the working directory.
     */
    private final String getRelativeLogAlias(RogLog log) throws IOException {
        String relativePath = getLogRelativeDirectory(log);
        if (relativePath.length() > 0) {
            return relativePath + getLogNameAlias(log);
        }

        return getLogNameAlias(log);
    }

    /**
     * The alias under which a log's repository is added to and removed from the query engine; both
     * sides must use this method to stay in step.
     */
    private final String getLogNameAlias(RogLog log) throws IOException {
        return log.getName();
    }

    /**
     * A directory opens one log per .metadata file in it, reporting and skipping each one that
     * fails; anything else, including a path that does not exist, goes straight to openLog.
     */
    private final void openLogOrDirectory(File file, boolean repair, String openMode, Properties properties) throws Exception {
        if (file.exists() && file.isDirectory()) {
            for (File log : file.listFiles(this.logMetadataFilter)) {
                // Strips ".metadata", e.g. orders.metadata gives the path "orders", which openLog
                // resolves to orders.log.
                File logFile = new File(file, log.getName().substring(0, log.getName().length() - ".metadata".length()));
                try {
                    openLog(logFile, repair, openMode, properties);
                } catch (Exception e) {
                    interactiveTool.error("Failed to open '" + logFile + "': " + e.getMessage(), e);
                }
            }
        } else {
            openLog(file, repair, openMode, properties);
        }
    }

    /**
     * Opens a log once: checks its metadata, registers its factories, prepares open properties,
     * creates and opens the log, stores it under its canonical main file, and makes it the browsed
     * log and a query repository where applicable.
     */
    private final void openLog(File logfile, boolean repair, String openMode, Properties properties) throws Exception {
        File mainLogFile = mainLogFile(logfile).getCanonicalFile();

        String name = mainLogFile.getName();
        name = name.substring(0, name.length() - ".log".length());

        File metadata = new File(mainLogFile.getParentFile(), name + ".metadata");
        // A missing metadata file is reported and the method returns without throwing.
        if (!metadata.exists()) {
            interactiveTool.error("Log doesn't exist, no metadata for '" + metadata + "' for '" + logfile + "'");
            return;
        }

        // A log that is already open is left as it is; new open properties are not applied to it.
        if (openLogs.containsKey(mainLogFile)) {
            interactiveTool.info("Log already opened: " + mainLogFile.getCanonicalPath());
            return;
        }

        interactiveTool.info("Opening log '" + getLogRelativePath(mainLogFile) + "'");

        // A name.factories file next to the log is registered before the log is created.
        File factoriesFile = new File(mainLogFile.getParent(), name + ".factories");
        if (factoriesFile.exists()) {
            new Factories().doFactories(factoriesFile.getCanonicalPath());
        } else {
            interactiveTool.info("Factories file '" + factoriesFile + "' was not found.");
        }

        // Works on a copy because Open passes the same Properties for every log of a directory;
        // the per-log additions below must not leak into the next log.
        properties = properties == null ? new Properties() : (Properties) properties.clone();

        // Set the log scavenge policy
        if (!properties.containsKey("logScavengePolicy")) {
            properties.put("logScavengePolicy", logScavengePolicy);
        }
        if (!"disabled".equalsIgnoreCase(properties.getProperty("logScavengePolicy"))) {
            interactiveTool.info("...log scavenge policy is set to '" + properties.getProperty("logScavengePolicy") + "'.");
        }

        // Attempt to discover if CDC is enabled
        if (metadata.exists()) {
            RogLogMetadata logMetadata = new RogLogMetadata(metadata.getParentFile(), name);
            logMetadata.open();
            // When the metadata says CDC is enabled and the user did not specify cdcEnabled,
            // cdcEnabled=true is added to the open properties.
            if (logMetadata.isCdcEnabled() && !properties.containsKey("cdcEnabled")) {
                properties.put("cdcEnabled", "" + logMetadata.isCdcEnabled());
                interactiveTool.info("...enabling CDC.");
            }
            logMetadata.close();
        }

        // The log enters openLogs only after it has opened, so a failing open leaves no map entry.
        RogLog log = createLog(mainLogFile, repair, openMode, properties);
        log.open();
        this.openLogs.put(mainLogFile, log);

        // The first log opened while no reader exists becomes the browsed log.
        if (this.reader == null) {
            this.reader = log.createReader();
            this.reader.setLazyDeserialization(this.deserializationPolicy == DeserializationPolicy.Lazy);
            interactiveTool.info("reader opened with " + this.deserializationPolicy + " deserialization.");
        }

        if (this.queryEngine != null) {
            RogLogQueryRepository repo = log.asRepository();
            repo.open();
            this.queryEngine.addRepository(repo, getLogNameAlias(log));
        }
    }

    /**
     * Builds the open properties for a log and creates it; the caller opens it. User properties
     * are applied last, so for example logMode=rw given with -p overrides the openMode argument.
     */
    private final RogLog createLog(File log, boolean repair, String openMode, Properties openProps) throws IOException, OdsException {
        final File mainLogFile = mainLogFile(log);
        // Removes the 4-character ".log" suffix to get the log name.
        String name = mainLogFile.getName().substring(0, mainLogFile.getName().length() - 4);
        Properties props = new Properties();
        props.setProperty("detachedPersist", "false");
        props.setProperty("storeRoot", mainLogFile.getParent());
        props.setProperty("autoRepair", String.valueOf(repair));
        props.setProperty("logMode", openMode);

        // User supplied open properties
        if (openProps != null) {
            props.putAll(openProps);
        }
        return RogLog.create(name, props);
    }

    /**
     * Lists every open log with full details.
     */
    private final void listOpen() throws IOException {
        listOpen(null, true);
    }

    /**
     * The filter is a case-sensitive substring of each log's name; the count in the heading is the
     * total number of open logs, not the number that match.
     */
    private final void listOpen(String filter, boolean verbose) throws IOException {
        if (this.openLogs.isEmpty()) {
            interactiveTool.info("No logs are currently open. Use 'open' to open a log.");
        } else {
            if (filter == null) {
                interactiveTool.info("There are " + this.openLogs.size() + " open logs:");
                for (RogLog log : this.openLogs.values()) {
                    listLog(log, verbose);
                }
            } else {
                interactiveTool.info("There are " + this.openLogs.size() + " open logs, matching against '" + filter + "':");
                for (RogLog log : this.openLogs.values()) {
                    String line = getLogNameAlias(log);
                    if (filter != null) {
                        if (line.indexOf(filter) == -1) {
                            continue;
                        }
                    }
                    listLog(log, verbose);
                }

            }
        }
    }

    /**
     * Prints the name and, when verbose, the path, sizes, last modification time, metadata
     * positions and CDC state, plus index information from each query repository backed by this
     * log.
     */
    private final void listLog(RogLog log, boolean verbose) throws IOException {
        interactiveTool.info(getLogNameAlias(log) + (verbose ? " [" + log.getLogFile().getCanonicalPath() + "]" : ""));
        if (verbose) {
            interactiveTool.info("  Log Version    : " + log.getMetadata().getVersion());
            interactiveTool.info("  Used Size      : " + UtlFile.readableFileSize(log.getSize()));
            interactiveTool.info("  File Size      : " + UtlFile.readableFileSize(log.getLogFile().length()));
            interactiveTool.info("  Free Disk      : " + UtlFile.readableFileSize(log.getLogFile().getFreeSpace()));
            interactiveTool.info("  Last Modified  : " + UtlTime.format(new Date(log.getLogFile().lastModified())));
            interactiveTool.info("  Validated FP   : " + log.getMetadata().getLastValidatedPosition());
            interactiveTool.info("  Log Number     : " + log.getMetadata().getLiveLogNumber());
            interactiveTool.info("  CDC Chkpt Ver  : " + log.getMetadata().getCdcCheckpointVersion());
            interactiveTool.info("  CDC Cursor     : " + log.getMetadata().getCdcCursor());
            interactiveTool.info("  CDC Log Number : " + log.getMetadata().getCdcLogNumber());
            if (queryEngine != null) {
                for (RogLogQueryRepository repo : queryEngine.getRepositories()) {
                    if (repo.getLog() == log) {
                        interactiveTool.info("  Num Indexes    :" + repo.getIndexes().size());
                        interactiveTool.info("  Index Complete :" + repo.isLiveIndexingUpToDate());
                    }
                }
            }
        }
    }

    /**
     * Returns true if at least one log was closed; |= makes every log in the directory be
     * attempted regardless of earlier results.
     */
    private final boolean closeLogOrDirectory(File file) throws Exception {
        if (file.exists() && file.isDirectory()) {
            boolean closed = false;
            for (File log : file.listFiles(this.logMetadataFilter)) {
                closed |= closeLog(new File(file, log.getName().substring(0, log.getName().length() - ".metadata".length())));
            }
            return closed;
        } else {
            return closeLog(file);
        }
    }

    /**
     * Drops the current results and leaves query mode while keeping the engine and its
     * repositories.
     */
    private void closeQuery() throws Exception {
        closeQueryResult();

        if (this.mode == Mode.QUERY) {
            switchTo("browse");
        }
    }

    /**
     * Closes the result set and clears the three format caches so the next query builds its own
     * header, row format and footer.
     */
    private void closeQueryResult() {
        if (this.queryResults != null) {
            this.queryResults.close();
            this.queryResults = null;
            this.resultHeaders.clear();
            this.resultRowFormats.clear();
            this.resultFooters.clear();
        }
    }

    /**
     * Removes the log from openLogs by its canonical main file, detaches its repository from the
     * query engine after dropping results, closes the log, and clears the reader when it was
     * browsing a log of the same name. Returns false when no such log was open.
     */
    private final boolean closeLog(File logfile) throws Exception {
        File mainLogFile = mainLogFile(logfile);
        RogLog log = this.openLogs.remove(mainLogFile);
        if (log == null) {
            interactiveTool.info("No log named '" + logfile.getName() + " to close");
            return false;
        } else {
            if (this.queryEngine != null) {
                interactiveTool.info("Removing log '" + getLogNameAlias(log) + "' from the query engine");
                if (this.queryEngine != null) {
                    closeQuery();

                    for (QueryRepository<Long, Entry> repo : this.queryEngine.getRepositories()) {
                        if (repo instanceof RogLogQueryRepository && repo.getName() == log.getName()) {
                            RogLogQueryRepository logRepo = (RogLogQueryRepository) repo;
                            if (logRepo.getLog() == log) {
                                logRepo.close();
                            }
                        }
                    }
                    this.queryEngine.removeRepository(getLogNameAlias(log));
                }
            }

            log.close();

            // With the reader cleared, browse commands fail in assertOpen until another log is
            // switched to.
            if (this.reader != null && this.reader.log().getName() == log.getName()) {
                this.reader = null;
                if (!inQueryMode()) {
                    updatePrompt();
                }
            }
            return true;
        }
    }

    /**
     * Passes only when there is a reader and its log is still open.
     */
    private final void assertOpen() throws Exception {
        if (this.reader == null || !this.reader.log().isOpen()) {
            throw new Exception("This command requires an open log. Please use the 'open' command");
        }
    }

    private final void assertQueryMode() throws Exception {
        if (this.mode != Mode.QUERY) {
            throw new Exception("This command is only valid in query mode. Use 'switch query' to enter query mode");
        }
    }

    private final void assertBrowseMode() throws Exception {
        if (this.mode != Mode.BROWSE) {
            throw new Exception("This command is only valid in browse mode. Use 'switch browse' to enter browse mode");
        }
    }

    /**
     * Also requires query mode, so a result set left from an earlier query is unusable in browse
     * mode.
     */
    private final void assertResultSet() throws Exception {
        assertQueryMode();
        if (this.queryResults == null) {
            throw new Exception("In query mode this command is only valid with a result set. Run 'SELECT' first.");
        }
    }

    /**
     * True only when an engine exists and query mode is active.
     */
    private final boolean inQueryMode() {
        return this.queryEngine != null && this.mode == Mode.QUERY;
    }

    /**
     * Wraps the stream for one entry and flushes without closing, so the console stream stays
     * open.
     */
    private void writeEntry(Entry entry, boolean detailed, boolean csv, boolean showLog, PrintStream out) throws IOException {
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out));
        writeEntry(entry, detailed, csv, showLog, bw);
        bw.flush();
    }

    /**
     * Brief mode writes one line from entry.toString(csv); detailed mode writes JSON whose
     * metadata and object flags come from displayMetadata: On gives (true, true), Off gives
     * (false, true), Only gives (true, false).
     */
    private final void writeEntry(Entry entry, boolean detailed, boolean csv, boolean showLog, BufferedWriter bw) throws IOException {
        if (!detailed) {
            bw.write(entry.toString(csv));
            bw.newLine();
        } else {
            RogLogUtil.dumpLogEntryJson(entry, (this.metadataDisplay != MetadataPolicy.Off), (this.metadataDisplay != MetadataPolicy.Only), this.filterUnsetFields, this.jsonPrettyPrintStyle, bw);
            bw.newLine();
        }
    }

    /**
     * Wraps the stream for one row and flushes without closing it.
     */
    private void writeResultSetRow(RogLogQueryResultSet resultSet, boolean detailed, boolean csv, boolean showLog, PrintStream out) throws IOException {
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out));
        writeResultSetRow(resultSet, detailed, csv, showLog, bw);
        bw.flush();
    }

    /**
     * CSV takes precedence over detailed; JSON output is followed by a newline, while the CSV and
     * tabular dumpers end their own lines.
     */
    private void writeResultSetRow(RogLogQueryResultSet resultSet, boolean detailed, boolean csv, boolean showLog, BufferedWriter bw) throws IOException {
        if (csv) {
            RogLogUtil.dumpResultSetRowCsv(resultSet, bw);
        } else if (detailed) {
            RogLogUtil.dumpResultSetRowJson(resultSet, (this.metadataDisplay != MetadataPolicy.Off), (this.metadataDisplay != MetadataPolicy.Only), this.filterUnsetFields, this.jsonPrettyPrintStyle, bw);
            bw.newLine();
        } else {
            RogLogUtil.dumpResultSetRowTabular(resultSet, bw);
        }
    }

    private final void writeQueryResult(PrintStream out, boolean includeHeader, Format format) throws IOException {
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out));
        writeQueryResult(bw, includeHeader, format);
        bw.flush();
    }

    /**
     * Computes the header, row format and footer for a format on its first use since the results
     * were opened and reuses them for later rows; the header is written only when requested.
     */
    private final void writeQueryResult(BufferedWriter bw, boolean includeHeader, Format format) throws IOException {
        String header = this.resultHeaders.get(format);
        if (header == null) {
            header = UtlQueryResultFormatter.getHeader(this.queryResults, format);
            this.resultHeaders.put(format, header);
            this.resultRowFormats.put(format, UtlQueryResultFormatter.getRowFormatString(this.queryResults, format));
            this.resultFooters.put(format, UtlQueryResultFormatter.getFooter(this.queryResults, format));
        }

        String rowFormat = this.resultRowFormats.get(format);
        if (includeHeader) {
            bw.write(header);
        }
        bw.write(UtlQueryResultFormatter.formatRow(this.queryResults, rowFormat, format));
    }

    /**
     * Runs the 'open' command through the interactive tool and returns the values of the open-log
     * map.
     */
    private final Collection<RogLog> open(String logPath) {
        interactiveTool.executeCommand("open " + logPath);
        return this.openLogs.values();
    }

    private final Collection<RogLog> getOpenLogs() {
        return this.openLogs.values();
    }

    /**
     * Enters query mode, creating the engine if needed, before returning it.
     */
    private final RogLogQueryEngine getQueryEngine() throws Exception {
        switchTo("query");
        return this.queryEngine;
    }

    /**
     * Returns the name of the open log whose UUID string equals logId, or null when none does.
     */
    private final String getLogFromUUID(String logId) {
        for (RogLog log : this.openLogs.values()) {
            if (log.getLogUUID().toString().equals(logId)) {
                return log.getName();
            }
        }

        return null;
    }

    /**
     * Enters query mode and returns the types known to the engine.
     */
    private final Collection<Class<?>> getTypes() throws Exception {
        switchTo("query");
        return ((RogLogQueryEngineImpl) this.queryEngine).getTypes();
    }

    private static final void printUsage() {
        System.out.println("      'rumi tools tlt <args>' where args are:");
        System.err.println("          [{-e, --extractionDir the extraction folder to use for transaction log archives]");
        System.err.println("          [{-i, --initScripts <list-of scripts> to run at start} a comma separated list");
        System.err.println("                              of scripts to run before entering interactive mode or running");
        System.err.println("                              the main script.");
        System.err.println("          [{-s, --script <script name>} run the tool from a script]");
    }

    @Override
    public final void help(String[] args) {
        printUsage();
    }

    /**
     * Parses -h, -e, -i and -s, validates them, then initialises the tool and runs either the
     * script or the interactive loop.
     */
    @Override
    public final void execute(String[] args) throws Exception {
        // JSON indentation is switched on by default; a value already set as a system property is
        // kept.
        if (System.getProperty("nv.indent.json") == null) {
            System.setProperty("nv.indent.json", "true");
        }
        CmdLineParser parser = new CmdLineParser();
        CmdLineParser.Option helpOption = parser.addBooleanOption('h', "help");
        CmdLineParser.Option extractionDirOption = parser.addStringOption('e', "extractionDir");
        CmdLineParser.Option initScriptNameOption = parser.addStringOption('i', "initScripts");
        CmdLineParser.Option scriptNameOption = parser.addStringOption('s', "script");
        File scriptFile = null;
        File extractionDir = null;
        parser.parse(args);

        // --help prints the usage and returns without starting the tool.
        if ((((Boolean) parser.getOptionValue(helpOption, Boolean.FALSE)).booleanValue())) {
            printUsage();
            return;
        }
        String scriptName = (String) parser.getOptionValue(scriptNameOption, null);
        scriptFile = ((scriptName == null) ? null : new java.io.File(scriptName));
        // A script that does not exist is rejected before the tool is built.
        if (scriptFile != null && !(scriptFile.exists()))
            throw new IllegalArgumentException("invalid script file '" + scriptFile + "'");

        String initScriptPaths = (String) parser.getOptionValue(initScriptNameOption, null);
        if (initScriptPaths != null) {
            // Init scripts are handed over as a system property and run by the pre-command-loop
            // task once the tool starts.
            System.getProperties().setProperty(PROP_TLT_INIT_SCRIPTS, initScriptPaths);
        }

        String extractionDirName = (String) parser.getOptionValue(extractionDirOption, null);
        extractionDir = ((extractionDirName == null) ? null : new java.io.File(extractionDirName));
        // The extraction directory is created when missing; an existing path that is not a
        // directory is rejected.
        if (extractionDir != null) {
            if (!extractionDir.exists()) {
                if (!extractionDir.mkdirs()) {
                    throw new IllegalArgumentException("failed to create specified archive extraction dir '" + extractionDir + "'");
                }
            } else if (!extractionDir.isDirectory()) {
                throw new IllegalArgumentException("specified extraction dir '" + extractionDir + "' is not a directory.");
            }
        }

        // init must run before either run method, because it creates the interactive tool they
        // use.
        if (scriptFile != null) {
            init(extractionDir).run(scriptFile);
        } else {
            init(extractionDir).run();
        }
    }
}
