/*
 * Runs txnstats dump and query on JSON-line transaction stats logs, under a default locale whose
 * decimal separator is a comma. STATS holds two transactions. Txn 1 has store, send and commit
 * times plus one inbound and one outbound message, and txn 2 has commit times only. dump writes
 * aggregate rows and then one row per stats message. query joins each matched entry, and the in
 * and out messages of its transaction, with those timings.
 */
package com.prilavia.cli.tools.txnstats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prilavia.cli.CliRun;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TxnStatsCommandTest {

    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Holds the default locale to restore after the class.
     */
    private static Locale locale;

    /** The runs go under a locale whose decimal separator is a comma: the CSV figures keep their point. */
    @BeforeClass
    public static void commaDecimalLocale() {
        locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
    }

    @AfterClass
    public static void restoreLocale() {
        Locale.setDefault(locale);
    }

    /** Txn 1: one inbound (in seq 1) and one outbound it sent; txn 2: commit times only. */
    private static final String STATS = "{\"ts\":\"2026-01-05 10:00:00\",\"txn\":1,\"class\":\"AepMonTransactionStatsMessage\",\"obj\":{"
            + "\"storeCommitStartTsMicros\":100,\"storeCommitStartedTsMicros\":110,\"storeCommitCompleteTsMicros\":130,"
            + "\"sendCommitStartTsMicros\":100,\"sendCommitStartedTsMicros\":105,\"sendCommitCompleteTsMicros\":125,"
            + "\"commitStartTsMicros\":100,\"commitCompleteTsMicros\":140,"
            + "\"inbound\":[{\"transactionInSequenceNumber\":1,\"SMAPostWireTsMicros\":10,\"SMAPreDeserializeTsMicros\":12,"
            + "\"SMAPostDeserializeTsMicros\":15,\"AEPInputQueueOfferTsMicros\":20,\"AEPInputQueuePollTsMicros\":30,"
            + "\"AEPPreProcessingTsMicros\":31,\"AEPPostProcessingTsMicros\":41}],"
            + "\"outbound\":[{\"transactionInSequenceNumber\":1,\"transactionOutSequenceNumber\":1,\"AEPSendEnterTsMicros\":50,"
            + "\"AEPSendExitTsMicros\":52,\"AEPSendCommitTsMicros\":140,\"SMAPreSerializeTsMicros\":150,\"SMAPostSerializeTsMicros\":155,"
            + "\"SMAPreWireTsMicros\":156,\"SMAPostWireTsMicros\":160,\"SMASendStartTsMicros\":150,\"SMASendEndTsMicros\":161}]}}\n"
            + "{\"ts\":\"2026-01-05 10:00:01\",\"txn\":2,\"class\":\"AepMonTransactionStatsMessage\",\"obj\":{\"commitStartTsMicros\":200,\"commitCompleteTsMicros\":260}}\n";

    /** Writes the log dir/name.log (and its .metadata); gives the .log file's path. */
    private String log(final String name, final String lines) throws Exception {
        Files.writeString(new File(tmp.getRoot(), name + ".metadata").toPath(), "");
        return Files.writeString(new File(tmp.getRoot(), name + ".log").toPath(), lines).toString();
    }

    @Test
    public void dumpWritesAggregatesThenARowPerMessage() throws Exception {
        final String csv = new File(tmp.getRoot(), "dump.csv").getPath();
        final CliRun run = CliRun.rumi("tools", "txnstats", "dump", "-l", log("app.txnstats", STATS), "-o", csv);
        assertEquals(run.toString(), 0, run.exit);
        assertTrue(run.out, run.out.contains("Wrote 2 rows from 2 transactions"));
        final List<String> rows = Files.readAllLines(new File(csv).toPath());
        // Each non-blank column counts 1, from txn 1 alone, except the commit column, where txn 2
        // also counts, giving 2.
        assertEquals("count,,,1,1,1,1,1,1,,1,1,1,1,2,,,1,1,1,1,1,1", rows.get(1));
        // The commit durations are 40 (140-100) and 60 (260-200), and p99 interpolates them as 40
        // + 0.99 × (60-40) = 59.80.
        assertEquals("p99,,,2.00,3.00,5.00,10.00,1.00,10.00,,10.00,20.00,5.00,20.00,59.80,,,2.00,10.00,5.00,1.00,4.00,11.00", rows.get(6));
        // Txn 1's row is mostly differences between successive STATS timestamps. These are 12-10 =
        // 2 and 15-12 = 3 inbound, 110-100 = 10 and 130-110 = 20 for store, 105-100 = 5 and
        // 125-105 = 20 for send, 140-100 = 40 for commit, and 161-150 = 11 from send start to send
        // end.
        assertEquals(",10,1,2,3,5,10,1,10,100,10,20,5,20,40,50,1,2,10,5,1,4,11", rows.get(11));
        // Txn 2 fills only its commit start, 200, and its commit duration, 60.
        assertEquals(",,,,,,,,,200,,,,,60,,,,,,,,", rows.get(12));
    }

    @Test
    public void queryJoinsEachResultWithItsStatsAndMessageTimings() throws Exception {
        log("app.txnstats", STATS);
        log("app.in", "{\"ts\":\"2026-01-05 10:00:00\",\"txn\":1,\"class\":\"NewOrder\",\"in\":true,\"inSeq\":1,\"obj\":{\"customerId\":\"c1\"}}\n");
        log("app.out", "{\"ts\":\"2026-01-05 10:00:00\",\"txn\":1,\"type\":\"Send\",\"class\":\"OrderAck\",\"out\":true,\"inSeq\":1,\"outSeq\":1,"
                + "\"obj\":{\"customerId\":\"c1\"}}\n");
        // There are two Puts: txn 1, which has stats and in and out messages, and txn 3, which has
        // none. Both fall inside the query's timestamp range.
        final String main = log("app", "{\"ts\":\"2026-01-05 10:00:00\",\"txn\":1,\"type\":\"Put\",\"class\":\"Order\",\"obj\":{\"customerId\":\"c1\"}}\n"
                + "{\"ts\":\"2026-01-05 10:00:02\",\"txn\":3,\"type\":\"Put\",\"class\":\"Order\",\"obj\":{\"customerId\":\"c3\"}}\n");
        final String csv = new File(tmp.getRoot(), "q.csv").getPath();
        final CliRun run = CliRun.rumi("tools", "txnstats", "query", "-l", main, "-o", csv,
                "-q", "SELECT simpleClassName, customerId FROM logs WHERE timestamp BETWEEN '2026-01-05 10:00:00' and '2026-01-05 10:00:02'");
        assertEquals(run.toString(), 0, run.exit);
        final List<String> rows = Files.readAllLines(new File(csv).toPath());
        final List<String> header = Arrays.asList(rows.get(0).split(",", -1));
        // The header plus four rows: the two Puts, then txn 1's inbound and outbound messages.
        assertEquals(5, rows.size());
        for (int i = 1; i < rows.size(); i++) {
            // split with -1 keeps trailing empty fields, so blank columns still count toward 29.
            assertEquals(rows.get(i), 29, rows.get(i).split(",", -1).length);
        }
        final int commit = header.indexOf("commitCompleteTsMicros"), poll = header.indexOf("AEPInputQueuePollTsMicros");
        final int sent = header.indexOf("SMASendEndTsMicros");
        final String[] order = rows.get(1).split(",", -1), missing = rows.get(2).split(",", -1);
        final String[] in = rows.get(3).split(",", -1), out = rows.get(4).split(",", -1);
        // Order c1 takes txn 1's commit complete time, 140, but no message timings. Txn 3 has no
        // stats, so all three values are blank. The inbound row adds its queue poll time, 30, and
        // the outbound row adds its send end time, 161.
        assertEquals("Order,c1,140,,", order[0] + "," + order[1] + "," + order[commit] + "," + order[poll] + "," + order[sent]);
        assertEquals("Order,c3,,,", missing[0] + "," + missing[1] + "," + missing[commit] + "," + missing[poll] + "," + missing[sent]);
        assertEquals("NewOrder,140,30,", in[0] + "," + in[commit] + "," + in[poll] + "," + in[sent]);
        assertEquals("OrderAck,140,,161", out[0] + "," + out[commit] + "," + out[poll] + "," + out[sent]);
    }

    @Test
    public void noOrAnUnknownSubCommandPrintsUsageAndExits1() {
        for (String[] args : new String[][] {{"tools", "txnstats"}, {"tools", "txnstats", "bogus"}}) {
            final CliRun run = CliRun.rumi(args);
            assertEquals(run.toString(), 1, run.exit);
            assertTrue(run.out, run.out.contains("Usage: rumi tools txnstats <command>"));
        }
    }

    @Test
    public void checkedErrorsFailWithTheirMessage() throws Exception {
        final String stats = log("app.txnstats", STATS), main = log("app", "");
        // Each case is the expected error text, then the arguments after "tools txnstats". Writing
        // -o onto the stats log itself triggers "already exists".
        final String[][] cases = {
            {"transaction stats log must be specified", "dump"},
            {"query must be specified", "query", "-l", main},
            {"does not exist", "query", "-l", main + ".gone", "-q", "SELECT * FROM logs"},
            {"already exists", "dump", "-l", stats, "-o", stats},
            {"bad query", "query", "-l", main, "-q", "SELECT FROM logs", "-o", new File(tmp.getRoot(), "q.csv").getPath()},
        };
        CliRun.assertEachFails(cases, "tools", "txnstats");
    }
}
