/*
 * Tests `rumi dev handler`, `message`, `state` and `config` against a full quickstart app, which
 * holds processor, csvwriter and driver services and is made anew in a temporary folder for each
 * test. Most commands go through dev, which adds the "dev" prefix and the "-a root" suffix, so
 * each test names only the subcommand and its options. Each change is read back in two ways:
 * through the get and list commands, and straight from the Java or XML file. Further tests check
 * that --dry-run leaves files untouched and that rejected input reports a readable error.
 */
package com.prilavia.cli.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.prilavia.cli.CliRun;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** rumi dev handler|message|state|config on an app made by rumi quickstart app. */
public class DevContentTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Absolute path of the generated app, set in makeApp and appended by dev as the -a value.
     */
    private String root;

    @Before
    public void makeApp() throws Exception {
        assertEquals(0, CliRun.rumi("quickstart", "app", "-t", tmp.getRoot().toString()).exit);
        root = tmp.getRoot().toPath().resolve("rumi-quickstart").toString();
    }

    /**
     * Builds the array "dev", args, "-a", root, which is why it is three entries longer than args.
     * For example, ("handler", "list", "Processor") becomes dev handler list Processor -a <root>.
     */
    private CliRun dev(final String... args) {
        final String[] all = new String[args.length + 3];
        all[0] = "dev";
        System.arraycopy(args, 0, all, 1, args.length);
        all[all.length - 2] = "-a";
        all[all.length - 1] = root;
        return CliRun.rumi(all);
    }

    /**
     * Reads a file whose path is given relative to the app root.
     */
    private String read(final String file) throws Exception {
        return Files.readString(Path.of(root, file));
    }

    @Test
    public void handlerAddGetListRemove() throws Exception {
        final String main = "processor/src/main/java/org/rumi/quickstart/processor/Main.java";
        assertEquals(0, dev("handler", "add", "Processor", "-m", "onCancel", "-M", "Cancel", "-b", "count++;").exit);
        assertEquals(0, dev("handler", "add", "Processor", "-m", "onPing", "-M", "Ping").exit);
        assertTrue(read(main).contains("    @EventHandler\n    public void onCancel(Cancel message) {\n        count++;\n    }\n"));
        assertTrue(read(main).contains("public void onPing(Ping message) {\n        // TODO\n"));
        final CliRun get = dev("handler", "get", "Processor", "onCancel");
        assertTrue(get.out, get.out.contains("messageType:  Cancel") && get.out.contains("returnType:   void")
            && get.out.contains("startLine:    14"));
        assertEquals(0, dev("handler", "remove", "Processor", "-m", "onCancel").exit);
        assertFalse(read(main).contains("onCancel"));
        // Handlers are listed in file order. onOrder from the quickstart remains, followed by
        // onPing.
        assertTrue(dev("handler", "list", "Processor").out.matches("(?s).*onOrder +Order\n.*onPing +Ping\n"));
    }

    @Test
    public void messageAddGetRemoveReservesAFactoryIdForANewFile() throws Exception {
        // With the driver's messages.xml gone, the next add has to create a new file, and it
        // reports the factory ID reserved for it.
        Files.delete(Path.of(root, "driver/src/main/resources/messages.xml"));
        // -f takes comma-separated name:type:option fields. The option "key" is shown as
        // {key=true} and "max=8" as {max=8}.
        final CliRun add = dev("message", "add", "Driver", "-n", "Tick", "-f", "seq:long:key,label:String:max=8");
        assertTrue(add.out, add.out.contains("factory IDs reserved: [5]"));
        assertEquals(0, dev("message", "add", "Driver", "-n", "Tock").exit);
        final CliRun get = dev("message", "get", "Driver", "Tock");
        // Tock was added after Tick in the same new file and gets id 2. After Tick is removed,
        // Tock keeps that id, as the final list shows.
        assertTrue(get.out, get.out.contains("id:         2"));
        assertTrue(dev("message", "get", "Driver", "Tick").out.contains("  seq : long {key=true}\n  label : String {max=8}\n"));
        assertEquals(0, dev("message", "remove", "Driver", "-n", "Tick").exit);
        assertTrue(dev("message", "list", "Driver").out.matches("(?s)NAME +ID +FIELDS\nTock +2 +0 fields\n"));
    }

    @Test
    public void stateAddGetRemove() throws Exception {
        // The processor's state.xml already holds OrderRecord with id 1, so Customer gets id 2 and
        // the service now counts two state entities.
        assertEquals(0, dev("state", "add", "Processor", "-n", "Customer", "-f", "id:String:key").exit);
        final CliRun get = dev("state", "get", "Processor", "Customer");
        assertTrue(get.out, get.out.contains("id:         2") && get.out.contains("  id : String {key=true}"));
        assertTrue(dev("service", "get", "Processor").out.contains("stateEntities:  2"));
        assertEquals(0, dev("state", "remove", "Processor", "-n", "Customer").exit);
        // After the remove, only the quickstart's OrderRecord with its two fields is left.
        assertTrue(dev("state", "list", "Processor").out.matches("(?s)NAME.*\nOrderRecord +1 +2 fields\n"));
    }

    @Test
    public void configListAddRemoveValidate() throws Exception {
        // "-x -" reads the XML fragment from standard input, which rumiWithInput supplies. -s
        // names the section the fragment goes into.
        assertEquals(0, CliRun.rumiWithInput("<profile name=\"test\"><buses><bus name=\"t\"/></buses></profile>",
            "dev", "config", "add", "-s", "profiles", "-x", "-", "-a", root).exit);
        Files.writeString(tmp.getRoot().toPath().resolve("bus.xml"), "<bus name=\"extra\"/>");
        // -x also accepts a file path instead of stdin.
        assertEquals(0, dev("config", "add", "-s", "buses", "-x", tmp.getRoot() + "/bus.xml").exit);
        // List rows show the section path, tag and name. -p test selects the test profile, so its
        // bus appears under profiles/profile/buses.
        assertTrue(dev("config", "list", "-p", "test").out.contains("profiles/profile/buses         bus          t\n"));
        assertTrue(dev("config", "list").out.contains("buses                          bus          extra\n"));
        assertEquals("config is valid\n", dev("config", "validate").out);
        assertEquals(0, dev("config", "remove", "-s", "buses", "-n", "extra").exit);
        // Removing "extra" leaves the config valid. The unnamed bus and the xvms element at the
        // root are then added to break validation.
        assertEquals(0, CliRun.rumiWithInput("<bus/>", "dev", "config", "add", "-s", "buses", "-x", "-", "-a", root).exit);
        assertEquals(0, CliRun.rumiWithInput("<xvms/>", "dev", "config", "add", "-s", "/", "-x", "-", "-a", root).exit);
        final CliRun bad = dev("config", "validate");
        assertEquals(1, bad.exit);
        // validate exits 1 and prints one [ERROR] line per problem, with its line and column.
        assertTrue(bad.out, bad.out.matches("(?s)\\[ERROR] line 5 col 15: .*'bus'.*\n\\[ERROR] line 19 col 12: .*'xvms'.*"));
    }

    @Test
    public void dryRunChangesNothingAndJsonPrintsTheChangeSet() throws Exception {
        final String before = read("processor/src/main/resources/state.xml");
        final CliRun dry = dev("state", "remove", "Processor", "-n", "OrderRecord", "--dry-run");
        // A dry run prints this header before the files it would touch.
        assertTrue(dry.out, dry.out.startsWith("(dry run - no files were modified)\nfiles modified:\n  * /"));
        // With --json, the dry-run change set is printed as JSON. Adding a message would touch
        // only the processor's messages.xml.
        final CliRun json = dev("message", "add", "Processor", "-n", "Cancel", "--dry-run", "--json");
        assertTrue(json.out, json.out.contains("\"filesModified\" : [ \"" + root + "/processor/src/main/resources/messages.xml\" ]"));
        // Neither dry run may have written anything.
        assertEquals(before, read("processor/src/main/resources/state.xml"));
        assertFalse(read("processor/src/main/resources/messages.xml").contains("Cancel"));
    }

    @Test
    public void checkedErrorsFail() {
        // Each check reads the error text from stderr.
        assertTrue(dev("message", "add", "Processor", "-n", "X", "-f", "bad").err.contains("invalid --field 'bad'"));
        assertTrue(dev("state", "add", "Processor", "-n", "OrderRecord").err.contains("already exists"));
        assertTrue(dev("handler", "add", "Processor", "-m", "onOrder", "-M", "Order").err.contains("already exists"));
        assertTrue(dev("message", "remove", "Processor", "-n", "Nope").err.contains("no message Nope"));
        assertTrue(dev("handler", "remove", "Processor", "-m", "nope").err.contains("no handler nope"));
        // A config remove needs --tag or --name to select what to delete.
        assertTrue(dev("config", "remove", "-s", "buses").err.contains("at least one of --tag or --name"));
        // A name that matches nothing still fails with exit 1.
        assertEquals(1, dev("config", "remove", "-s", "buses", "-n", "nope").exit);
    }
}
