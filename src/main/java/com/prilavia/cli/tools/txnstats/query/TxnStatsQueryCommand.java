/*
 * Runs a user query over a recovery transaction log, optionally together with its sibling inbound
 * and outbound message logs, and writes each matching entry as a CSV row. Each row is joined to
 * that transaction's record in the sibling ".txnstats.log" through a unique index on
 * transactionId. Two query engines are used: one runs the user query with indexing turned off, and
 * the other reads and indexes the stats log. Header and rows share one column order: selected
 * fields first, then the main, inbound and outbound stat properties found by getStatsFields. The
 * CSV writer and both engines are closed in a finally block.
 */
package com.prilavia.cli.tools.txnstats.query;

import com.prilavia.adm.runtime.annotations.AdmGenerated;
import com.prilavia.aep.mon.txnstats.AepMonInboundMessageTimings;
import com.prilavia.aep.mon.txnstats.AepMonOutboundMessageTimings;
import com.prilavia.aep.mon.txnstats.AepMonTransactionStatsMessage;
import com.prilavia.aep.mon.txnstats.AepMonTxnStatsFactory;
import com.prilavia.aep.mon.txnstats.IAepMonInboundMessageTimings;
import com.prilavia.aep.mon.txnstats.IAepMonOutboundMessageTimings;
import com.prilavia.aep.mon.txnstats.IAepMonTransactionStatsMessage;
import com.prilavia.cli.AbstractCommand;
import com.prilavia.lang.XIterator;
import com.prilavia.ods.StoreObjectFactoryRegistry;
import com.prilavia.query.QueryEngine;
import com.prilavia.query.index.IdxField;
import com.prilavia.query.index.IdxUniqueIndex;
import com.prilavia.rog.log.RogLogFactory;
import com.prilavia.rog.log.RogLogQueryEngine;
import com.prilavia.rog.log.RogLogQueryRepository;
import com.prilavia.rog.log.RogLogQueryResultSet;
import com.prilavia.rog.log.RogLogReader;
import com.prilavia.util.UtlReflection;
import com.prilavia.util.UtlTableFormatter;

import jargs.gnu.CmdLineParser;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Command-line tool that exports query results joined with transaction timing stats; execute does
 * all the work in one pass, and help only prints usage.
 */
public final class TxnStatsQueryCommand extends AbstractCommand {

    /**
     * Prints usage
     */
    private static final void printUsage() {
        System.out.println("      'rumi tools txnstats query <args>' where args are:");
        System.err.println("          -l, --log <transaction log>         the main recovery transaction log (required)");
        System.err.println("          -q, --query <selection criteria>    the query to execute (required)");
        System.err.println(
            "                                              e.g. \"SELECT simpleClassName, customerId FROM logs WHERE timestamp BETWEEN 'today at 3pm' and 'today at 3:05pm'\"");
        System.err.println("          -o, --output <output file>          the output CSV file (default: txnstats.csv)");
        System.err.println(
            "          -m, --include-message-logs          include corresponding inbound and outbound message logs in query (default: true)");
    }

    /**
     * Gets the fields in the given stats type
     */
    private final Set<String> getStatsFields(Class<?> type) {
        // Collects the property names of a stats interface that can go into a CSV cell. A property
        // is kept only if its unwrapped return type is non-null, not an array, and either
        // primitive or both Serializable and Comparable. For AdmGenerated types, names ending in
        // "FieldId" are also dropped. For example, a long timing property is kept, a List-valued
        // one is dropped, and "transactionIdFieldId" on an AdmGenerated type is dropped. The
        // result is a HashSet, so its iteration order is unspecified, but one set gives the same
        // order each time it is iterated.
        HashSet<String> fieldIds = new HashSet<String>();
        for (String fieldId : UtlReflection.getDeclaredProperties(type)) {
            Class<?> fieldType = UtlReflection.getUnwrappedReturnType(type, fieldId);
            if (fieldType != null
                && !fieldType.isArray()
                // exclude non-serializable and non-comparable (this excludes collections and complex classes we dont care about)
                && (fieldType.isPrimitive() || (Serializable.class.isAssignableFrom(fieldType) && Comparable.class.isAssignableFrom(fieldType)))
                // exclude adm generated field ids
                && (!type.isAnnotationPresent(AdmGenerated.class) || !fieldId.endsWith("FieldId"))
            )
                fieldIds.add(fieldId);
        }
        return fieldIds;
    }

    @Override
    public final void help(String[] args) {
        printUsage();
    }

    @Override
    public final void execute(String[] args) throws Exception {
        // args
        CmdLineParser parser = new CmdLineParser();
        CmdLineParser.Option helpOption = parser.addBooleanOption('h', "help");
        CmdLineParser.Option logOption = parser.addStringOption('l', "log");
        CmdLineParser.Option queryOption = parser.addStringOption('q', "query");
        CmdLineParser.Option outputOption = parser.addStringOption('o', "output");
        CmdLineParser.Option includeMessageLogsOption = parser.addBooleanOption('m', "include-message-logs");
        parser.parse(args);

        // Help check
        if ((Boolean) parser.getOptionValue(helpOption, Boolean.FALSE)) {
            // Help is checked before any argument validation, so -h works even when -l and -q are
            // missing.
            printUsage();
            return;
        }

        // Log file
        String logName = (String) parser.getOptionValue(logOption, null);
        // Both the log (-l) and the query (-q) are required; when either is missing, an
        // IllegalArgumentException is thrown before any file is opened.
        if (logName == null)
            throw new IllegalArgumentException("transaction log must be specified with -l/--log");
        File logFile = new File(logName);
        if (!logFile.exists())
            throw new IllegalArgumentException("transaction log '" + logFile + "' does not exist");
        // Made absolute so that getParent below is never null. For example, a bare "recovery.log"
        // has a null parent, but its absolute form resolves to the working directory, where the
        // sibling logs are then looked for.
        logFile = logFile.getAbsoluteFile();

        // Query
        String selectionCriteria = (String) parser.getOptionValue(queryOption, null);
        if (selectionCriteria == null)
            throw new IllegalArgumentException("query must be specified with -q/--query");

        // Output file
        String outputFileName = (String) parser.getOptionValue(outputOption, "txnstats.csv");
        File outFile = new File(outputFileName);
        // The canonical form always has a parent, even for the bare default name "txnstats.csv",
        // so mkdirs can create a missing output directory without a null check.
        outFile.getCanonicalFile().getParentFile().mkdirs();

        // Message logs
        boolean includeMessageLogs = (Boolean) parser.getOptionValue(includeMessageLogsOption, Boolean.TRUE);

        System.out.println(">>>WARNING This tool is an experimental tool that is still in incubation<<<");

        // Query engine
        RogLogQueryEngine txnStatsQueryEngine = null;
        // Both engines start as null so the finally block closes only the ones that were actually
        // created.
        RogLogQueryEngine tlogsQueryEngine = null;

        // CSV writer
        BufferedWriter outWriter = new BufferedWriter(new FileWriter(outFile));

        // The writer is opened before the try block, so a failure to create the output file
        // propagates before any engine exists, and the finally block can close the writer without
        // a null check.
        try {
            // This engine runs the user's query over the recovery log and any message logs, with
            // automatic and default indexing disabled.
            tlogsQueryEngine = RogLogFactory.createQueryEngine();
            tlogsQueryEngine.setAutoIndexing(false);
            tlogsQueryEngine.setDefaultIndexing(false);

            // Get the main and inbound and outbound logs
            RogLogQueryRepository recoveryRepo = tlogsQueryEngine.addTransactionLogForQuery(logFile, "recovery");
            // The main log's name is the prefix for every sibling file. For a log named "orders",
            // the tool looks for "orders.in.metadata"/"orders.in.log",
            // "orders.out.metadata"/"orders.out.log" and "orders.txnstats.log" in the same
            // directory.
            String mainLogName = recoveryRepo.getLog().getName();
            if (includeMessageLogs) {
                // A message log is added only when its .metadata file exists; a missing inbound or
                // outbound log is skipped without an error.
                if (new File(logFile.getParent(), mainLogName + ".in.metadata").exists()) {
                    System.out.println("Opening inbound message log for query...");
                    tlogsQueryEngine.addTransactionLogForQuery(new File(logFile.getParent(), mainLogName + ".in.log"), "inbound");
                }
                if (new File(logFile.getParent(), mainLogName + ".out.metadata").exists()) {
                    System.out.println("Opening outbound message log for query...");
                    tlogsQueryEngine.addTransactionLogForQuery(new File(logFile.getParent(), mainLogName + ".out.log"), "outbound");
                }
            }

            // Query the stats log
            StoreObjectFactoryRegistry.getInstance().registerObjectFactory(AepMonTxnStatsFactory.class.getName());
            // The stats object factory is registered before the stats log is opened in a second
            // engine. Entries that do not come back as AepMonTransactionStatsMessage are reported
            // when the rows are read.
            txnStatsQueryEngine = RogLogFactory.createQueryEngine();
            RogLogQueryRepository txnStatsRepo =
                txnStatsQueryEngine.addTransactionLogForQuery(new File(logFile.getParent(), mainLogName + ".txnstats.log"), "txnstats");

            System.out.println("Indexing transaction stats log...");
            // With FLUSH_ON_CREATE, creating the transactionId index and then calling
            // flushIndexing builds the index completely before any lookup is made below.
            txnStatsQueryEngine.setBackgroundIndexingPolicy(QueryEngine.BackgroundIndexingPolicy.FLUSH_ON_CREATE);
            RogLogQueryEngine.RogLogField<Long> transactionIdField = txnStatsQueryEngine.getField("transactionId");
            txnStatsQueryEngine.createIndex(transactionIdField, true);
            txnStatsRepo.flushIndexing(); // index immediately
            System.out.println("...transaction stats log indexed.");

            // Maps a transaction id to the position of its stats entry, which retrieve then reads.
            // Because the index is unique, each transaction has at most one stats record.
            IdxUniqueIndex<Long, Long> txnStatsIndex = txnStatsRepo.getUniqueIndex(transactionIdField);

            // Execute the query
            RogLogQueryResultSet queryResults = tlogsQueryEngine.execute(selectionCriteria);

            // Get output column information
            UtlTableFormatter tableFormatter = new UtlTableFormatter(false);
            // The names of the columns chosen by the SELECT clause, in query order; they form the
            // leading CSV columns.
            List<String> selectedFieldNames = queryResults.getSelectedFieldNames();

            // Write the column names first
            for (int i = 0; i < selectedFieldNames.size(); i++) {
                // A comma goes before every column except the first, so no line starts or ends
                // with a separator.
                if (i > 0)
                    outWriter.append(",");
                outWriter.append(selectedFieldNames.get(i));
            }

            // Write the stats column names
            Set<String> mainTxnStats = getStatsFields(IAepMonTransactionStatsMessage.class);
            // Every stats header is written with a leading comma after the selected columns. The
            // three sets are iterated again in the same order for each row, so the cells stay
            // under their headers.
            for (String stat : mainTxnStats)
                outWriter.append(",").append(stat);
            Set<String> inboundMessageTxnStats = getStatsFields(IAepMonInboundMessageTimings.class);
            for (String stat : inboundMessageTxnStats)
                outWriter.append(",").append(stat);
            Set<String> outboundMessageTxnStats = getStatsFields(IAepMonOutboundMessageTimings.class);
            for (String stat : outboundMessageTxnStats)
                outWriter.append(",").append(stat);
            outWriter.newLine();

            // Now iterate, outputting rows
            queryResults.beforeFirst();
            // Each result produces one CSV line with a fixed number of cells, whether or not stats
            // are found.
            while (queryResults.next()) {
                RogLogReader.Entry queryEntry = queryResults.getLogEntry();

                // Get the stats
                AepMonTransactionStatsMessage txnStats = null;
                // A null position means this transaction has no stats record. txnStats then stays
                // null, and every stats cell in the row is written empty.
                Long txnStatsEntryPos = txnStatsIndex.getId(queryEntry.getTransactionId());
                if (txnStatsEntryPos != null) {
                    RogLogReader.Entry txnStatsEntry = txnStatsRepo.retrieve(txnStatsEntryPos);
                    // An entry of an unexpected type is reported on stderr and skipped, and the
                    // row continues with empty stats cells.
                    if (txnStatsEntry.getObject() instanceof AepMonTransactionStatsMessage)
                        txnStats = (AepMonTransactionStatsMessage) txnStatsEntry.getObject();
                    else
                        System.err.println("Transaction stats log contained unexpected entry: " + txnStatsEntry.getObject().getClass().getName());
                }

                // First output selected fields
                for (int i = 1; i <= selectedFieldNames.size(); i++) {
                    // The loop counts from 1 because getObject takes a 1-based column index, while
                    // the name and field lists are 0-based. For example, the first column uses
                    // get(0) and getObject(1).
                    if (i > 1)
                        outWriter.append(",");
                    IdxField<?, ?> field = queryResults.getSelectedFields().get(i - 1);
                    String fieldName = selectedFieldNames.get(i - 1);
                    outWriter.append(String.valueOf(tableFormatter.formatColumn(fieldName, field.getFieldType(), queryResults.getObject(i), UtlTableFormatter.Format.CSV)));
                }

                // Then output the main stats
                for (String stat : mainTxnStats) {
                    // The comma is written before the null checks, so a missing stats record or a
                    // null property still leaves an empty cell and keeps the columns aligned.
                    outWriter.append(",");
                    if (txnStats != null) {
                        // The type comes from the interface declaration rather than the runtime
                        // value, matching how getStatsFields chose the column.
                        Class<?> type = UtlReflection.getUnwrappedReturnType(IAepMonTransactionStatsMessage.class, stat);
                        Object value = UtlReflection.getProperty(txnStats, stat);
                        if (value != null)
                            outWriter.append(String.valueOf(tableFormatter.formatColumn(stat, type, value, UtlTableFormatter.Format.CSV)));
                    }
                }

                // Then output the inbound stats
                for (String stat : inboundMessageTxnStats) {
                    outWriter.append(",");
                    // Inbound cells are filled only for entries that are inbound messages. The
                    // timing is found by a linear scan for the first entry with the same
                    // in-sequence number, and the scan is repeated for every inbound stat column.
                    // If no timing matches, each stat column logs a message to stderr and its cell
                    // is left empty.
                    if (txnStats != null && queryEntry.getMetadata().getIsInboundMessage()) {
                        long inseqno = queryEntry.getMetadata().getTransactionInSequenceNumber();
                        XIterator<AepMonInboundMessageTimings> it = txnStats.getInboundMessageTimingsIterator();
                        AepMonInboundMessageTimings timings = null;
                        while (it.hasNext()) {
                            AepMonInboundMessageTimings candidate = it.next();
                            if (candidate.getTransactionInSequenceNumber() == inseqno) {
                                timings = candidate;
                                break;
                            }
                        }
                        if (timings != null) {
                            Class<?> type = UtlReflection.getUnwrappedReturnType(IAepMonInboundMessageTimings.class, stat);
                            Object value = UtlReflection.getProperty(timings, stat);
                            if (value != null)
                                outWriter.append(String.valueOf(tableFormatter.formatColumn(stat, type, value, UtlTableFormatter.Format.CSV)));
                        } else
                            System.err.println("Inbound timings not found for txn #" + queryEntry.getTransactionId() + " with in seqno " + inseqno);
                    }
                }

                // Then output the outbound stats
                for (String stat : outboundMessageTxnStats) {
                    outWriter.append(",");
                    // Outbound timings must match on both in-sequence and out-sequence numbers,
                    // because one inbound message can produce several outbound messages. For
                    // example, an entry with in seqno 3 and out seqno 2 matches the timing (3, 2),
                    // not (3, 1).
                    if (txnStats != null && queryEntry.getMetadata().getIsOutboundMessage()) {
                        long inseqno = queryEntry.getMetadata().getTransactionInSequenceNumber();
                        long outseqno = queryEntry.getMetadata().getTransactionOutSequenceNumber();
                        XIterator<AepMonOutboundMessageTimings> it = txnStats.getOutboundMessageTimingsIterator();
                        AepMonOutboundMessageTimings timings = null;
                        while (it.hasNext()) {
                            AepMonOutboundMessageTimings candidate = it.next();
                            if (candidate.getTransactionInSequenceNumber() == inseqno && candidate.getTransactionOutSequenceNumber() == outseqno) {
                                timings = candidate;
                                break;
                            }
                        }
                        if (timings != null) {
                            Class<?> type = UtlReflection.getUnwrappedReturnType(IAepMonOutboundMessageTimings.class, stat);
                            Object value = UtlReflection.getProperty(timings, stat);
                            if (value != null)
                                outWriter.append(String.valueOf(tableFormatter.formatColumn(stat, type, value, UtlTableFormatter.Format.CSV)));
                        } else
                            System.err.println("Outbound timings not found for txn #" + queryEntry.getTransactionId() + " with in seqno " + inseqno
                                + " and outseqno " + outseqno);
                    }
                }
                outWriter.newLine();
            }

            // Printed only after every row has been written; an exception skips it but still runs
            // the cleanup.
            System.out.println("Results written to: " + outFile.getAbsolutePath());
        } finally {
            // The writer is closed first, which flushes buffered rows to the file; after that,
            // each engine that was created is closed.
            outWriter.close();
            if (txnStatsQueryEngine != null)
                txnStatsQueryEngine.close();
            if (tlogsQueryEngine != null)
                tlogsQueryEngine.close();
        }
    }
}
