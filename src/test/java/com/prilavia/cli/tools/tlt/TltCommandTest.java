/*
 * Drives the tlt tool over JSON-line logs written into a temporary folder, and checks what it
 * prints. Before each test, logs() writes two logs. The first is app, with seven entries, a
 * .metadata and a .factories that names TltTestFactory. The second is other, which holds app's
 * first three entries and has no factories. script() writes the commands to s.tlt, and prompt()
 * feeds them as standard input, each after replacing $D with the folder. runs() then requires exit
 * code 0 and each expected text somewhere in stdout or stderr.
 */
package com.prilavia.cli.tools.tlt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.prilavia.cli.CliRun;
import com.prilavia.ods.IStoreObject;
import com.prilavia.ods.IStoreObjectFactory;
import com.prilavia.util.UtlBuffer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.jar.JarFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** 'rumi tools tlt' jobs, run as a script (-s) and, where the prompt differs, at the prompt (stdin), on logs the tests write. */
public class TltCommandTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private String dir;

    /**
     * Builds one log line. The object text is written with single quotes, which the final replace
     * turns into double quotes along with the rest. Because s supplies a single digit of the
     * seconds, only 0-9 keep the timestamp well formed.
     */
    private static String e(int s, long txn, String type, String cls, String obj) {
        return ("{'ts':'2026-01-01 10:00:0" + s + "','txn':" + txn + ",'type':'" + type + "','class':'" + cls + "','obj':" + obj + "}\n").replace('\'', '"');
    }

    /**
     * An empty factory suffix names the outer TltTestFactory, while a suffix such as
     * "$FillFactory" names a nested class by its binary name.
     */
    private void log(String name, String factory, String... lines) throws IOException {
        write(name + ".log", String.join("", lines));
        write(name + ".metadata", "version=1\n");
        if (factory != null) {
            write(name + ".factories", TltTestFactory.class.getName() + factory + "\n");
        }
    }

    /**
     * Files.write truncates an existing file, so s.tlt and the metadata files can be rewritten
     * between runs.
     */
    private File write(String name, String text) throws IOException {
        final File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** app: 4 transactions, an orphan, Puts, an Update and a Remove of Orders; other: its first 3 entries, no factories. */
    @Before
    public void logs() throws IOException {
        dir = tmp.getRoot().getPath();
        // The entries sit at positions 0-6. Txn 1 is a NewOrder message plus the Put of order 1,
        // and txn 2 is the same for order 2. Position 4 is a Send with txn -1, position 5 updates
        // order 1 to qty 20, and position 6 removes order 2.
        final String[] app = {e(1, 1, "Message", "TltNewOrder", "{'symbol':'A','qty':10}"), e(1, 1, "Put", "TltOrder", "{'id':'1','symbol':'A','qty':10}"),
            e(2, 2, "Message", "TltNewOrder", "{'symbol':'B','qty':5}"), e(2, 2, "Put", "TltOrder", "{'id':'2','symbol':'B','qty':5}"),
            e(3, -1, "Send", "TltNewOrder", "{'symbol':'C','qty':1}"), e(4, 3, "Update", "TltOrder", "{'id':'1','symbol':'A','qty':20}"),
            e(5, 4, "Remove", "TltOrder", "{'id':'2','symbol':'B','qty':5}")};
        log("app", "", app);
        log("other", null, app[0], app[1], app[2]);
    }

    private CliRun script(String commands) throws IOException {
        return CliRun.rumi("tools", "tlt", "-s", write("s.tlt", commands.replace("$D", dir)).getPath());
    }

    private CliRun prompt(String commands) {
        return CliRun.rumiWithInput(commands.replace("$D", dir), "tools", "tlt");
    }

    /** Runs the commands as a script; its output must hold every expected text. */
    private void runs(String commands, String... expected) throws IOException {
        final CliRun run = script(commands);
        assertEquals(run.toString(), 0, run.exit);
        for (String text : expected) {
            assertTrue(text + " in\n" + run, (run.out + run.err).contains(text));
        }
    }

    @Test
    public void openCloseSwitch() throws IOException {
        // After close $D/other, switching to other fails because it is no longer open.
        runs("open $D/app\nopen $D\nswitch $D/other\nclose $D/other\nswitch $D/other\nopen $D/app.log $D/other\nclose\n",
            "Opening log '", "Log already opened: ", "Switching to 'other'", "No log named '" + dir + "/other.log is currently open", "Closing app\n", "Closing other\n");
        assertTrue(prompt("open $D/other\nexit\n").out.contains("other> "));
        final CliRun versioned = prompt("open $D/app.2.log\n");
        // A name with a number before .log opens the base app.log, without an error.
        assertTrue(versioned.toString(), versioned.out.contains("Opening log '" + dir + "/app.log'") && versioned.err.isEmpty());
        assertTrue(script("open $D/app\nclose $D/app\n").out.contains("Logs closed"));
        write("app.metadata", "version=1\ncdcEnabled=true\n");
        write("other.metadata", "version=1\ncdcEnabled=true\n");
        // With cdcEnabled=true in both metadata files, opening both logs prints "enabling CDC"
        // twice, and the split counts those occurrences.
        assertEquals(2, script("open $D/app $D/other\n").out.split("enabling CDC").length - 1);
    }

    @Test
    public void browse() throws IOException {
        // The reads walk the log. next shows position 0, -c prints position 1 as CSV, -d shows
        // position 2 in detail, and -r shows position 3 with its raw body in hex. nexttxn then
        // reaches the txn -1 entry at position 4. skip passes the Update, and skiptxn passes txn
        // 4's Remove. After a rewind, nexttxn prints txn 1 with order 1 at qty 10. stats -a totals
        // the whole log, and tail -t -n 2 starts at txn 3.
        runs("open $D/app\nnext\nnext -c\nnext -d\nnext -r\nnexttxn\nstats\nskip\nskiptxn\nrewind\nnexttxn\nrewind\nread 0\nstats -a\ntail -n 3\ntail -t -n 2\n",
            "0        2026", "TltNewOrder {\"symbol\":\"A\",\"qty\":10}", "1,2026", ",1,Put,TltOrder,\"{\"\"id\"\"", "\"transactionId\" : 2,", "[RAW BODY]\n7b 22 69 64",
            "Transaction #-1 {", "5        3        2        0        0        1        2", "Skipped 0 Msgs, 0 Sends, 0 Puts, 1 Updates, 0 Removes",
            "Skipped 1 Transactions", "TltOrder {\"id\":\"1\",\"symbol\":\"A\",\"qty\":10}\n}", "7        5        2        1        1        1        2",
            "Read 2 Msgs, 1 Sends, 2 Puts, 1 Updates, 1 Removes", "Transaction id=3\n5        2026");
        final String tail = prompt("open $D/app\ntail -n 3\n").out;
        // The last three entries are positions 4, 5 and 6, so position 3 must not show.
        assertTrue(tail, tail.contains("\n4        2026") && !tail.contains("\n3        2026"));
    }

    @Test
    public void factories() throws IOException {
        log("fills", null, e(1, 1, "Message", "Fill", "{'qty':3}"), e(1, 1, "Message", "Fill", "{'qty':4}"), e(1, 1, "Message", "Cancel", "{'qty':5}"));
        write("fills.list", TltTestFactory.class.getName() + "$FillFactory\n");
        // Position 0 is read before the list is loaded, so it stays undecoded. Once factories has
        // loaded FillFactory, position 1 decodes with qty 4.
        final String out = script("open $D/fills\nnext -d\nfactories $D/fills.list\nnext -d\n").out;
        assertTrue(out, out.contains("not decoded: no registered factory knows 'Fill'"));
        assertTrue(out, out.contains("\"objectType\" : \"" + TltTestFactory.Fill.class.getName() + "\",\n  \"object\" : {\n    \"qty\" : 4"));
        // At the prompt, factory registers CancelFactory by class name, and skip 2 passes both
        // Fills, so next -d shows the Cancel.
        final String prompt = prompt("open $D/fills\nfactory " + TltTestFactory.class.getName() + "$CancelFactory\nskip 2\nnext -d\n").out;
        assertTrue(prompt, prompt.contains("\"objectType\" : \"" + TltTestFactory.Cancel.class.getName() + "\",\n  \"object\" : {\n    \"qty\" : 5"));
    }

    @Test
    public void dump() throws IOException {
        runs("open $D/app\ndump\ndump -g -d\ndump -f $D/out.csv\n", "[LOG ENTRIES]\nPosition", "6        2026", "\"entryType\" : \"Remove\"");
        final String csv = new String(Files.readAllBytes(new File(dir, "out.csv").toPath()), StandardCharsets.UTF_8);
        assertTrue(csv, csv.startsWith("[LOG ENTRIES]\nposition,timestamp,transactionId,entryType,class\n0,") && csv.contains("\n6,"));
        // out.csv was written just above, so dump without -f refuses to replace it.
        assertTrue(script("open $D/app\ndump $D/out.csv\n").err.contains("already exists. Use '-f' to force overwrite"));
        write("x.html", "kept");
        // Outside query mode an HTML target is refused even with -f, and the existing x.html stays
        // in place.
        assertTrue(script("open $D/app\ndump -f $D/x.html\n").err.contains("HTML dump is only supported") && new File(dir, "x.html").isFile());
    }

    @Test
    public void metadataCompareArchive() throws IOException {
        runs("logmetadata $D/app.metadata\nlogmetadata -u $D/app.metadata cdcLogNumber=3\n", "app.metadata:\n  version=1", "cdcLogNumber=");
        // The -u update wrote cdcLogNumber=3 into the file, so a later run reads it back.
        assertTrue(script("logmetadata $D/app.metadata\n").out.contains("cdcLogNumber=3"));
        // other ends after entry 2, so the first divergence is at entry 3. With -s, the divergence
        // shown is app's order 1 at qty 20, its value after the Update.
        runs("compare $D/app $D/other\ncompare -s $D/app $D/other\n", "Logs diverge at entry 3:\napp: 3", "other: <end of log>", " diverges\napp: TltOrder {\"id\":\"1\",\"symbol\":\"A\",\"qty\":20}");
        assertTrue(script("compare $D/app $D/app $D/same.txt\n").out.contains("Logs are not divergent."));
        final String userDir = System.getProperty("user.dir");
        // The archive is written to archives/app.jar under user.dir, so user.dir is pointed at the
        // folder here and restored in finally.
        System.setProperty("user.dir", dir);
        try {
            log("app.in", null, e(1, 1, "Message", "TltNewOrder", "{}"));
            assertTrue(script("archive -m $D/app\n").out.contains("Successfully created archive: archives/app.jar"));
            // Archiving while app is open leaves it readable from position 0, and -a adds
            // app.factories to the jar as docs/app.factories.
            runs("open $D/app\narchive -a docs=$D/app.factories $D/app\nnext\n", "Successfully created archive: archives/app.jar", "\n0        2026");
            // A missing log is reported, and the open app log still reads afterwards.
            runs("open $D/app\narchive $D/app $D/nosuch\nnext\n", dir + "/nosuch.log does not exist", "\n0        2026");
        } finally {
            System.setProperty("user.dir", userDir);
        }
        try (JarFile jar = new JarFile(new File(dir, "archives/app.jar"))) {
            // logs/app.log in the jar holds the seven entry lines of app.
            assertEquals(7, new String(jar.getInputStream(jar.getEntry("logs/app.log")).readAllBytes(), StandardCharsets.UTF_8).split("\n").length);
            assertEquals("com.prilavia.cli.Rumi", jar.getManifest().getMainAttributes().getValue("Main-Class"));
            assertTrue(jar.getEntry("docs/app.factories") != null);
        }
    }

    @Test
    public void setHelpExitInitScripts() throws IOException {
        // set with no value prints the current value. A fullscanThreshold of 2 is outside the 0.0
        // to 1.0 range, so it is refused.
        runs("set selectPreviewCount\nset displayMetadata only\nset fullscanThreshold 2\nhelp\nhelp skip\nhelp quit\nexit\nhelp\n", "selectPreviewCount=0",
            "displayMetadata=Only", "The threshold must be between 0.0 and 1.0", "skip                           Skip over", "skip [count]\nSkip over", "exit|quit\nLeaves");
        // exit ends the input, so the help after it never runs and the help text appears once.
        assertEquals(1, prompt("help\nexit\nhelp\n").out.split("Shows this help").length - 1);
        write("init.tlt", "set selectPreviewCount 3\n");
        final String[] args = {"tools", "tlt", "-i", dir + "/init.tlt", "-e", dir + "/x", "-s", write("s.tlt", "set selectPreviewCount\n").getPath()};
        // The first run reads commands from -s. Arrays.copyOf keeps the first six arguments,
        // dropping -s and its path, so the second run reads stdin. Both must run the init script
        // first, which sets selectPreviewCount to 3.
        for (CliRun run : new CliRun[] {CliRun.rumi(args), CliRun.rumiWithInput("set selectPreviewCount\n", Arrays.copyOf(args, 6))}) {
            assertTrue(run.out, run.out.contains("Running init script") && run.out.contains("selectPreviewCount=3") && new File(dir, "x").isDirectory());
        }
        System.clearProperty("nv.tlt.initScripts");
    }

    @Test
    public void query() throws IOException {
        // qty > 5 matches app's positions 0, 1 and 5 (qty 10, 10 and 20) and other's positions 0
        // and 1 (qty 10 and 10), so there are five results.
        final String select = "open $D/app $D/other\nswitch query\nset selectPreviewCount 2\nset showQueryPlan on\nSELECT * FROM logs WHERE qty > 5\n";
        // The second query takes app's four TltOrder entries at positions 1, 3, 5 and 6, and next
        // 3 shows the first three of them.
        runs(select + "count\nnext 2\nskip 2\nnext\nrewind\nnext\ndump\ndump -f $D/q.csv\ndump -f $D/q.html\nSELECT symbol, qty FROM app WHERE simpleClassName = 'TltOrder'\nnext 3\n",
            "Entered query mode", "  No suitable indexes found for query", "timestamp                   | transactionId | simpleClassName | entryType\n---",
            "Skipped 2 results", "| 3             | TltOrder        | Update", "(5 results)", "symbol | qty\n------------\nA      | 10 \nB      | 5  \nA      | 20 \n(4 results)");
        assertEquals(6, new String(Files.readAllBytes(new File(dir, "q.csv").toPath()), StandardCharsets.UTF_8).split("\n").length);
        // The split gives seven pieces, so the HTML has six <tr> rows: the five results and one
        // more.
        assertEquals(7, new String(Files.readAllBytes(new File(dir, "q.html").toPath()), StandardCharsets.UTF_8).split("<tr>").length);
        final String atPrompt = prompt(select + "count\n").out, inScript = script(select + "count\n").out;
        // At the prompt, the answer follows the query> prompt. A script echoes the command after
        // "> " instead and prints no plan or preview.
        assertTrue(atPrompt + inScript, atPrompt.contains("query> 5\n") && inScript.contains("> count\n5\n"));
        assertTrue(atPrompt, atPrompt.contains("Plan: full scan of ") && atPrompt.contains("Result Preview:\ntimestamp") && atPrompt.contains("Results rewound."));
        assertFalse(inScript, inScript.contains("Plan: ") || inScript.contains("Result Preview:"));
    }

    @Test
    public void rewrite() throws IOException {
        // Only app's two Puts, at positions 1 and 3, are rewritten, so the reopened rw/app.log
        // ends after position 1 with order 2's Put.
        runs("open $D/app\nswitch query\nSELECT * FROM app WHERE entryType = 'Put'\nrewrite $D/rw\nclose\nswitch browse\nopen $D/rw/app\nnext 3\n",
            "...2 were rewritten to 'app'", "Opening log '" + dir + "/rw/app.log'", "1        2026-01-01 10:00:02.000", "Put      TltOrder {\"id\":\"2\",\"symbol\":\"B\",\"qty\":5}\nEOF");
        final String two = script("open $D/app $D/other\nswitch query\nSELECT * FROM logs\nrewrite $D/rw\n").out;
        assertTrue(two, two.contains("...7 were rewritten to 'app'") && two.contains("...3 were rewritten to 'other'"));
        // rw/app.log is left over from the first rewrite, and after this second rewrite
        // rw/app.1.log exists as well.
        assertTrue(new File(dir, "rw/app.1.log").isFile());
    }

    @Test
    public void indexesListsDescribe() throws IOException {
        // app holds the symbols A, B and C, so its index has 3 keys. symbol = 'A' matches app's
        // positions 0, 1 and 5 and other's positions 0 and 1, which is about 5 entries to inspect.
        runs("open $D/app $D/other\nCREATE INDEX bysym ON logs(symbol)\nlist indexes -v\nSELECT * FROM logs WHERE symbol = 'A'\nDROP INDEX bysym\nlist indexes\n"
                + "list types\nlist logs\nlist open\nlist schema\nlist commands\nDESCRIBE TltOrder\nSCHEMA com/prilavia/cli/tools/tlt\nCREATE INDEX bad ON logs(nosuch)\n",
            "Entry.symbol: path=object.symbol", "appindexer : index bysym(symbol):", "keys        : 3", "Approximately 5 entries need to be inspected",
            "No indexes found for the currently opened log(s)", "com/prilavia/cli/tools/tlt/TltTestFactory/TltOrder\n", "There are 2 open logs:", "com.prilavia.cli.tools.tlt\n",
            "DESCRIBE|describe", TltTestFactory.TltOrder.class.getName() + ":\n  entry fields", "  qty: int\n", "Default package set to com.prilavia.cli.tools.tlt",
            "No entry of logs has a field 'nosuch'");
    }

    @Test
    public void hiddenCommands() throws IOException {
        // This is a hex dump of the first line of app.log, with newlines turned into spaces so
        // that it passes to pktdiag -e on one command line.
        final String hex = UtlBuffer.dump(Files.readAllLines(new File(dir, "app.log").toPath()).get(0).getBytes(StandardCharsets.UTF_8), "").replace('\n', ' ');
        // After the whole log, the state holds one object, order 1 at qty 20, because order 2 was
        // removed.
        runs("open $D/app\ndump -s\npktdiag -e " + hex + "\nswitch query\nSELECT * FROM logs\nconsume\ndiag staticTypes off\n",
            "[STATE DUMP]", " (1 objects)\n", " TltOrder {\"id\":\"1\",\"symbol\":\"A\",\"qty\":20}\n", "Successfully deserialized packet: PktPacket[length=", "\"object\" : {\n    \"symbol\" : \"A\"", "Set staticTypes to off");
        final String cdc = prompt("open $D/app\ncdc\n").out, again = script("open $D/app\ncdc\n").out;
        assertTrue(cdc, cdc.contains("[CDC HANDLER] on change [TltOrder(id=") && cdc.contains("ctype Remove, entries=1]") && cdc.contains("Completed CDC on Log #1(EndOfLog)"));
        // A second run over the same log completes CDC without reporting any change.
        assertTrue(again, again.contains("Completed CDC on Log #1(EndOfLog)") && !again.contains("on change"));
        final String opt = UtlBuffer.dump(e(1, 1, "Message", "TltOpt", "{}").trim().getBytes(StandardCharsets.UTF_8), "").replace('\n', ' ');
        // TltOpt is registered by class name. Its qty is null, so with filterUnsetFields on, the
        // decoded object prints empty.
        final String unset = script("factory " + TltOpt.class.getName() + "\nset filterUnsetFields on\npktdiag -e " + opt + "\n").out;
        assertTrue(unset, unset.contains("TltOpt\",\n  \"object\" : { }"));
        runs("open $D/app\ncompact\ndump\n", "[LOG ENTRIES]\nPosition Timestamp                      Txn      Type     Class\n0 ", "\n3        2026-01-01 10:00:04.000");
        final String log = new String(Files.readAllBytes(new File(dir, "app.log").toPath()), StandardCharsets.UTF_8);
        // Compaction leaves four lines in app.log: the Puts are gone and the Update is kept, and
        // the Update is the last entry, at second 4.
        assertTrue(log, log.split("\n").length == 4 && log.contains("\"Update\"") && !log.contains("\"Put\""));
    }

    /** A message whose qty may be unset (hasQty), for filterUnsetFields. */
    public static class TltOpt implements IStoreObject {
        /**
         * Boxed, so that null can stand for an unset qty.
         */
        public Integer qty;

        public boolean hasQty() {
            return qty != null;
        }

        public static IStoreObjectFactory create(Properties props) {
            return IStoreObjectFactory.of(TltOpt.class);
        }
    }

    @Test
    public void queryErrors() throws IOException {
        // A SELECT before any log is open fails, and next in query mode needs a result set first.
        // A query that ends after > is refused, as is one that names an unknown log.
        runs("SELECT * FROM logs\nopen $D/app\nswitch query\nnext\nSELECT * FROM app WHERE qty >\nSELECT * FROM nolog\n", "This command requires an open log",
            "In query mode this command is only valid with a result set", "bad query 'SELECT * FROM app WHERE qty >'", "no log 'nolog'");
    }
}
