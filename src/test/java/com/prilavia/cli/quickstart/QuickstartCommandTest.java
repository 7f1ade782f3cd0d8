/*
 * Checks that `rumi quickstart` writes a well-formed Maven multi-module app. The full app's POMs
 * must name its service modules in a fixed order, and the service subcommands must add services to
 * an app scaffolded with -s. The pom helper parses a POM with the JDK DOM parser and returns the
 * text of every element with a given tag, so a malformed file fails whichever test reads it.
 */
package com.prilavia.cli.quickstart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prilavia.cli.CliRun;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class QuickstartCommandTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Parses a POM (so it is well-formed) and gives the text of its elements with that tag. */
    private static List<String> pom(final Path pom, final String tag) throws Exception {
        // parse throws on malformed XML, so a call to pom alone proves the file is well-formed.
        final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(pom.toFile());
        assertEquals("project", doc.getDocumentElement().getTagName());
        // getElementsByTagName walks the whole tree in document order, so nested elements with the
        // same tag are included too.
        final NodeList nodes = doc.getElementsByTagName(tag);
        final List<String> out = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            out.add(nodes.item(i).getTextContent());
        }
        return out;
    }

    @Test
    public void appHoldsTheThreeServicesAndPomsNamingThem() throws Exception {
        // -e JSON sets the encoding, which the parent POM records as its rumi.encoding property.
        assertEquals(0, CliRun.rumi("quickstart", "app", "-t", tmp.getRoot().toString(), "-e", "JSON").exit);
        final Path root = tmp.getRoot().toPath().resolve("rumi-quickstart");
        final List<String> modules = pom(root.resolve("pom.xml"), "module");
        assertEquals(List.of("system", "processor", "csvwriter", "driver"), modules);
        assertEquals(List.of("JSON"), pom(root.resolve("pom.xml"), "rumi.encoding"));
        for (final String m : modules) {
            assertTrue(m, Files.isDirectory(root.resolve(m)));
            // The result is ignored; the call only checks that each module POM parses and has a
            // project root.
            pom(root.resolve(m).resolve("pom.xml"), "artifactId");
        }
        // The system POM's first two artifactId elements are skipped. The next three are the
        // service artifacts, in this order.
        assertEquals(List.of("rumi-quickstart-processor", "rumi-quickstart-csvwriter", "rumi-quickstart-driver"),
                pom(root.resolve("system/pom.xml"), "artifactId").subList(2, 5));
        final String main = Files.readString(root.resolve("processor/src/main/java/org/rumi/quickstart/processor/Main.java"));
        assertTrue(main, main.contains("@EventHandler\n    public void onOrder(final Order message)"));
        assertTrue(Files.readString(root.resolve("driver/src/main/resources/state.xml")).contains("<factory id=\"6\"/>"));
        // A second app into the same folder, where rumi-quickstart now exists, exits 1.
        assertEquals(1, CliRun.rumi("quickstart", "app", "-t", tmp.getRoot().toString()).exit);
    }

    @Test
    public void servicesAddToAScaffoldedApp() throws Exception {
        assertEquals(0, CliRun.rumi("quickstart", "app", "-t", tmp.getRoot().toString(), "-s").exit);
        final String root = tmp.getRoot().toPath().resolve("rumi-quickstart").toString();
        // With -s, the parent POM lists only system, so services are added one by one below.
        assertEquals(List.of("system"), pom(Path.of(root, "pom.xml"), "module"));
        assertEquals(0, CliRun.rumi("quickstart", "processor", "--app-root", root, "-s").exit);
        assertEquals(0, CliRun.rumi("quickstart", "driver", "--app-root", root).exit);
        assertEquals(0, CliRun.rumi("quickstart", "csvwriter", "--app-root", root).exit);
        final CliRun list = CliRun.rumi("dev", "service", "list", "-a", root);
        // Services are listed in the order they were added, each with its upper-case type.
        assertTrue(list.out, list.out.matches("(?s).*Processor +PROCESSOR .*Driver +DRIVER .*CSVWriter +CSVWRITER .*"));
        assertTrue(CliRun.rumi("dev", "service", "get", "Processor", "-a", root, "--json").out.contains("\"clustered\" : false"));
    }
}
