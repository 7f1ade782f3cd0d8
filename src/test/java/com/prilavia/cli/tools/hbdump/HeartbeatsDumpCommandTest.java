/*
 * Runs `rumi tools hbdump` over a heartbeat log built from a test resource and checks the report
 * it writes. dump sends the report to a new file in the temp folder and requires exit 0. It
 * returns the console text followed by that file, so each result starts with the "Writing N
 * heartbeats" line. The tests cover the -s/-e time window, flags that leave sections out, skipping
 * messages that are not heartbeats, times such as "fifteen minutes ago", and errors for unusable
 * arguments.
 */
package com.prilavia.cli.tools.hbdump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.prilavia.cli.CliRun;
import com.prilavia.ods.IStoreObjectFactory;
import com.prilavia.ods.StoreObjectFactoryRegistry;
import com.prilavia.rog.IRogMessage;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HeartbeatsDumpCommandTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The hand-written heartbeat log of StatsDumpToolTest (4 heartbeats: 23:59:30, 00:00:10, 00:00:20, 00:00:30.5). */
    private List<String> heartbeats() throws Exception {
        // The resource is read as UTF-8 and split into lines. readsRelativeTimes edits the first
        // four entries as the four heartbeats.
        try (InputStream in = getClass().getResourceAsStream("/com/prilavia/tools/statsdumptest.log")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).lines().collect(Collectors.toList());
        }
    }

    private File log(final List<String> lines) throws Exception {
        // Every call writes the same hb.log, replacing whatever an earlier call wrote.
        final File log = new File(tmp.getRoot(), "hb.log");
        Files.write(log.toPath(), lines);
        return log;
    }

    private String dump(final String... args) throws Exception {
        // Counting the entries already in the temp folder gives a fresh name for each run. With
        // only hb.log present the first dump writes out1.txt, and the next writes out2.txt. This
        // matters because hbdump rejects an -o file that already exists.
        final File out = new File(tmp.getRoot(), "out" + tmp.getRoot().list().length + ".txt");
        final String[] all = new String[args.length + 4];
        // The fixed prefix "tools hbdump -o <out>" fills the first four slots, and the test's own
        // arguments follow.
        System.arraycopy(new String[] {"tools", "hbdump", "-o", out.getPath()}, 0, all, 0, 4);
        System.arraycopy(args, 0, all, 4, args.length);
        final CliRun run = CliRun.rumi(all);
        assertEquals(run.toString(), 0, run.exit);
        return run.out + new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void dumpsTheHeartbeatsOfTheWindowWithFiguresFromTheLog() throws Exception {
        final String log = log(heartbeats()).getPath();
        // The 00:00:00 to 00:00:25 window keeps the 00:00:10 and 00:00:20 heartbeats. 23:59:30
        // falls before it and 00:00:30.5 after it.
        final String text = dump("-l", log, "-s", "2016-01-27 00:00:00", "-e", "2016-01-27 00:00:25");
        assertTrue(text, text.startsWith("Writing 2 heartbeats to "));
        // With limit -1, split keeps every piece, so the piece count minus one is the number of
        // STATS headers, here 2.
        assertEquals(2, text.split("<4242,host1> \\.\\.\\.\\.\\.\\[STATS\\]", -1).length - 1);
        // deltas against the warm-up heartbeat of 23:59:30, then against 00:00:10
        assertTrue(text, text.contains("\n1800  900   2000  1000  1900  950 ") && text.contains("\n2700  900   3000  1000 "));
        assertTrue(text, text.contains("JIT: HotSpot Tiered, time: 1220 ms\n [10 80 ms]"));
        // engine transactions: commits (started, completed), send commits, store commits (its own completed count)
        assertTrue(text, text.contains("[(1,000, 996),(900, 880 (7)), (960, 940 (9)), 4](25 12.5)"));
        assertTrue(text, text.contains("...[mproc (interval)] [sample=100, min=22 max=198 mean=55.0"));
        assertTrue(text, text.contains("......ordersFilled: 154\n") && text.contains("[App (orders)  Bus Binding (orders-bus)]"));
        // bus binding interval rates over the 10 s since 00:00:10: flushes, async completions, msgs flushed, rollbacks
        assertTrue(text, text.contains("...Flush{300(100) 6(10) ") && text.contains(" 180(60) 3.6(6)...}")
                && text.contains("...Msg{1,485(495) 29.7(49.5) ") && text.contains(" 6(2) 0.12(0.2)\n"));
        // No admin section appears here, while the flags used in flagsLeaveSectionsOut bring in
        // the admin user stats.
        assertFalse(text, text.contains("[App (admin)"));
    }

    @Test
    public void flagsLeaveSectionsOut() throws Exception {
        final String log = log(heartbeats()).getPath();
        // Without -s or -e all four heartbeats are written. Together these five flags drop the
        // system, thread, pool and user-stats sections but keep engine stats.
        String text = dump("-l", log, "-b", "-d", "-g", "-f", "-i");
        assertTrue(text, text.startsWith("Writing 4 heartbeats") && text.contains("[App (orders) Engine Stats]"));
        for (String gone : new String[] {"[System Stats]", "[Thread Stats]", "[Pool Stats]", "User Stats]", "ordersFilled"}) {
            assertFalse(gone, text.contains(gone));
        }
        // Starting at 00:00:15 keeps 00:00:20 and 00:00:30.5. This run shows user stats for both
        // apps, the admin one reading "no user stats", and no engine stats.
        text = dump("-l", log, "-c", "-a", "-s", "2016-01-27 00:00:15");
        assertTrue(text, text.startsWith("Writing 2 heartbeats") && text.contains("[App (orders) User Stats]")
                && text.contains("[App (admin) User Stats]\n...no user stats.") && text.contains("[System Stats]"));
        assertFalse(text, text.contains("Engine Stats]"));
    }

    /** An application's message, which a factory registered in the process decodes. */
    public static class Ping implements IRogMessage {
    }

    @Test
    public void skipsMessagesThatAreNotHeartbeats() throws Exception {
        // The registered Ping factory lets the inserted log lines decode as an ordinary message,
        // which the dump must skip.
        StoreObjectFactoryRegistry.getInstance().registerObjectFactory(IStoreObjectFactory.of(Ping.class));
        final List<String> lines = heartbeats();
        final String ping = "{\"ts\":\"%s\",\"txn\":7,\"type\":\"Message\",\"class\":\"Ping\",\"obj\":{}}";
        // Inserting at 1 and then at 3 gives heartbeat, ping, heartbeat, ping, heartbeat,
        // heartbeat, so each ping also sits between heartbeats in time order.
        lines.add(1, String.format(ping, "2016-01-26 23:59:40"));
        lines.add(3, String.format(ping, "2016-01-27 00:00:15"));
        final String text = dump("-l", log(lines).getPath(), "-s", "2016-01-27 00:00:00");
        // From 00:00:00, the heartbeats at 00:00:10, 00:00:20 and 00:00:30.5 count, and the
        // 00:00:15 ping does not.
        assertEquals(3, text.split("<4242,host1> \\.\\.\\.\\.\\.\\[STATS\\]", -1).length - 1);
    }

    @Test
    public void readsRelativeTimes() throws Exception {
        final long now = System.currentTimeMillis();
        final List<String> lines = heartbeats();
        final long[] minutesAgo = {30, 20, 9, 4};
        for (int i = 0; i < 4; i++) {
            // Swaps each quoted timestamp for epoch milliseconds, 30, 20, 9 and 4 minutes before
            // now.
            lines.set(i, lines.get(i).replaceFirst("\"ts\":\"[^\"]*\"", "\"ts\":" + (now - minutesAgo[i] * 60000)));
        }
        final String log = log(lines).getPath();
        // The window from 15 to 5 minutes ago holds only the heartbeat 9 minutes old.
        assertTrue(dump("-l", log, "-s", "fifteen minutes ago", "-e", "five minutes ago").startsWith("Writing 1 heartbeats"));
    }

    @Test
    public void rejectsWhatItCannotUse() throws Exception {
        final File log = log(heartbeats());
        final File out = tmp.newFile("exists.txt");
        // Each row holds the expected error text followed by the arguments. The first row has no
        // arguments, so the log is missing.
        final String[][] cases = {
            {"heartbeat log needs to be specified"},
            {"does not exist", "-l", new File(tmp.getRoot(), "none.log").getPath()},
            {"already exists", "-l", log.getPath(), "-o", out.getPath()},
            {"cannot read date 'someday'", "-l", log.getPath(), "-o", new File(tmp.getRoot(), "new.txt").getPath(), "-s", "someday"},
        };
        // Each row is run behind the tools hbdump prefix.
        CliRun.assertEachFails(cases, "tools", "hbdump");
    }
}
