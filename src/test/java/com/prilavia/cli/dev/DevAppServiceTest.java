/*
 * Tests the `rumi dev app`, `service` and `factory-id` commands against an app that `rumi
 * quickstart app -s` builds in a temporary folder before each test. Each test runs the CLI through
 * CliRun and checks its exit code, its printed text or JSON, and the files left on disk. makeApp
 * has to run first, because every command targets the root it records. The service tests add a
 * service and read it back, or remove it and check what is left. The factory-id tests count the
 * IDs that services reserve, and the error test expects exit 1 with nothing written.
 */
package com.prilavia.cli.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.prilavia.cli.CliRun;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** rumi dev app|service|factory-id on an app made by rumi quickstart app -s. */
public class DevAppServiceTest {

    /**
     * Each test gets a new empty directory, deleted afterwards, so no test sees another test's
     * app.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Absolute path of the generated app, set in makeApp and passed as -a to almost every command.
     */
    private String root;

    @Before
    public void makeApp() {
        // With -s the parent POM names only the system module, as QuickstartCommandTest checks, so
        // the app starts with no services.
        assertEquals(0, CliRun.rumi("quickstart", "app", "-s", "-t", tmp.getRoot().toString()).exit);
        // The quickstart writes into a rumi-quickstart folder under the -t directory, so root is
        // <tmp>/rumi-quickstart.
        root = tmp.getRoot().toPath().resolve("rumi-quickstart").toString();
    }

    @Test
    public void appListAndInfo() {
        // Searching under the temp folder finds exactly one app. Text output gives one path per
        // line, and --json gives a pretty-printed array.
        assertEquals(root + "\n", CliRun.rumi("dev", "app", "list", "-u", tmp.getRoot().toString()).out);
        assertEquals("[ \"" + root + "\" ]\n", CliRun.rumi("dev", "app", "list", "-u", tmp.getRoot().toString(), "--json").out);
        // Text info pads each label to a fixed column, so the expected strings include that exact
        // spacing.
        final CliRun info = CliRun.rumi("dev", "app", "info", "-a", root);
        assertTrue(info.out, info.out.contains("appRoot:             " + root + "\n") && info.out.contains("encodingType:        QUARK"));
        final CliRun json = CliRun.rumi("dev", "app", "info", "-a", root, "--json");
        assertTrue(json.out, json.out.contains("\"appName\" : \"Quickstart\"") && json.out.contains("\"buildTool\" : \"MAVEN\""));
    }

    @Test
    public void infoShowsTheFolderItRead() throws Exception {
        // After the move, the app's files are unchanged but the folder name differs, so the
        // reported appRoot must come from the -a argument.
        final Path renamed = Files.move(Path.of(root), tmp.getRoot().toPath().resolve("renamed"));
        final CliRun info = CliRun.rumi("dev", "app", "info", "-a", renamed.toString(), "--json");
        assertTrue(info.out, info.out.contains("\"appRoot\" : \"" + renamed + "\""));
    }

    @Test
    public void serviceAddThenGetShowsWhatWasStored() {
        // An app made with -s has no services yet.
        assertEquals("No services in " + root + "\n", CliRun.rumi("dev", "service", "list", "-a", root).out);
        // The lowercase event_sourcing is accepted here and reported as EVENT_SOURCING by get. -P
        // 3 shows up as partitions 3.
        final CliRun add = CliRun.rumi("dev", "service", "add", "Pricing", "--type", "processor", "--ha-model", "event_sourcing",
                "--clustered", "-P", "3", "-a", root);
        // The service folder is the lowercased name, so Pricing goes in pricing.
        assertEquals(add.toString(), "added service 'Pricing' (PROCESSOR) at " + root + "/pricing\n", add.out);
        // get finds the service as "pricing" here and as "Pricing" below. The JSON is indented by
        // two spaces, so the expected substring spans newlines.
        final String json = CliRun.rumi("dev", "service", "get", "pricing", "-a", root, "--json").out;
        assertTrue(json, json.contains("\"haModel\" : \"EVENT_SOURCING\",\n  \"clustered\" : true,\n  \"partitions\" : 3,"));
        final String text = CliRun.rumi("dev", "service", "get", "Pricing", "-a", root).out;
        assertTrue(text, text.contains("type:           PROCESSOR\n") && text.contains("handlers:       1\n")
                && text.contains("collections:    1\n"));
    }

    @Test
    public void serviceRemoveTakesEverythingAwayAndDryRunOnlyLists() throws Exception {
        assertEquals(0, CliRun.rumi("dev", "service", "add", "Feed", "-t", "driver", "-a", root).exit);
        // Kept so the test can prove that the dry run leaves the parent POM byte-for-byte
        // unchanged.
        final String pom = Files.readString(Path.of(root, "pom.xml"));
        final CliRun dry = CliRun.rumi("dev", "service", "remove", "Feed", "-a", root, "--dry-run");
        // The report marks files to delete with "-" and files to modify with "*". It also lists
        // the factory IDs that Feed would give back.
        assertTrue(dry.out, dry.out.startsWith("(dry run") && dry.out.contains("  - " + root + "/feed/pom.xml\n")
                && dry.out.contains("  * " + root + "/system/src/main/resources/config.xml\n") && dry.out.contains("released: [1, 2]"));
        assertEquals(pom, Files.readString(Path.of(root, "pom.xml")));
        assertEquals(0, CliRun.rumi("dev", "service", "remove", "Feed", "-a", root).exit);
        // A real remove deletes the service folder and strips every mention of it, in any letter
        // case, from the three shared files.
        assertFalse(Files.exists(Path.of(root, "feed")));
        for (final String file : new String[] {"pom.xml", "system/pom.xml", "system/src/main/resources/config.xml"}) {
            assertFalse(file, Files.readString(Path.of(root, file)).toLowerCase().contains("feed"));
        }
        // Feed held IDs 1 and 2. Once they are released, the next free ID is 1 again.
        assertEquals("1\n", CliRun.rumi("dev", "factory-id", "next", "-a", root).out);
    }

    @Test
    public void factoryIdListAndNext() {
        // Each service reserves two IDs, first for messages.xml and then for state.xml. Processor
        // then Driver takes 1 to 4, leaving 5 as the next ID.
        CliRun.rumi("quickstart", "processor", "--app-root", root);
        CliRun.rumi("quickstart", "driver", "--app-root", root);
        final CliRun list = CliRun.rumi("dev", "factory-id", "list", "-a", root);
        assertEquals("ID     OWNER\n1      Processor/messages.xml\n2      Processor/state.xml\n3      Driver/messages.xml\n"
                + "4      Driver/state.xml\n", list.out);
        assertTrue(CliRun.rumi("dev", "factory-id", "list", "-a", root, "--json").out.contains("\"3\" : \"Driver/messages.xml\""));
        assertEquals("{\n  \"nextAvailableId\" : 5\n}\n", CliRun.rumi("dev", "factory-id", "next", "-a", root, "--json").out);
    }

    @Test
    public void errorsExitOne() {
        // Each row holds the expected start of stderr, followed by the CLI arguments.
        final String[][] cases = {
            {"--app-root must be an absolute path", "dev", "service", "list", "-a", "rumi-quickstart"},
            {"service name is required", "dev", "service", "add", "-t", "driver", "-a", root},
            {"invalid --type 'bogus'", "dev", "service", "add", "X", "-t", "bogus", "-a", root},
            {"invalid --ha-model 'bogus'", "dev", "service", "add", "X", "-t", "processor", "-h", "bogus", "-a", root},
            {"service not found: X", "dev", "service", "get", "X", "-a", root},
            {"unknown 'rumi dev service' action 'frob'", "dev", "service", "frob"},
            {"unknown 'rumi dev factory-id' action 'frob'", "dev", "factory-id", "frob"},
        };
        for (final String[] c : cases) {
            // Drops the expected message, so only the arguments reach the CLI.
            final CliRun run = CliRun.rumi(Arrays.copyOfRange(c, 1, c.length));
            assertEquals(run.toString(), 1, run.exit);
            assertTrue(run.toString(), run.err.startsWith(c[0]));
        }
        // None of the failed adds of service X may leave an x folder behind.
        assertFalse(Files.exists(Path.of(root, "x")));
    }
}
