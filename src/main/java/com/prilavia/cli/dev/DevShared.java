/*
 * Supplies the option registration, validation and output helpers that the rumi dev subcommands
 * use. A command builds a fresh CmdLineParser, registers its options through the register methods,
 * parses, then reads values back with the require, is and optional readers, which turn missing or
 * malformed input into IllegalArgumentException. Results are written either by printJson, backed
 * by one shared pretty-printing ObjectMapper, or by printChangeSet for edit results. Field specs
 * for message definitions are parsed here too, from repeated and comma-separated --field values.
 */
package com.prilavia.cli.dev;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.prilavia.appbuilder.model.ChangeSet;
import com.prilavia.appbuilder.model.FieldDef;

import jargs.gnu.CmdLineParser;
import jargs.gnu.CmdLineParser.Option;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

/** Shared CLI plumbing for the rumi dev subcommands. */
final class DevShared {
    private DevShared() {}

    /**
     * Shared by every printJson call and configured once in the static block below, before any
     * command can use it.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    static {
        JSON.enable(SerializationFeature.INDENT_OUTPUT);
        // Objects with no serializable properties are written as {} instead of failing the whole
        // output.
        JSON.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
        SimpleModule m = new SimpleModule("rumi-cli-dev");
        // Paths are written as their plain toString text, e.g. /apps/demo/Main.java, so JSON
        // output matches the human listings.
        m.addSerializer(Path.class, new JsonSerializer<Path>() {
            @Override public void serialize(Path value, JsonGenerator gen, SerializerProvider p) throws IOException {
                gen.writeString(value == null ? null : value.toString());
            }
        });
        // DOM elements are embedded as a single XML string rather than walked as beans.
        m.addSerializer(Element.class, new JsonSerializer<Element>() {
            @Override public void serialize(Element value, JsonGenerator gen, SerializerProvider p) throws IOException {
                gen.writeString(value == null ? null : elementToXml(value));
            }
        });
        JSON.registerModule(m);
    }

    /**
     * Returns null for null input and never throws: a failing transform yields an XML comment
     * carrying the exception message, so JSON output still completes.
     */
    static String elementToXml(Element element) {
        if (element == null) return null;
        try {
            StringWriter out = new StringWriter();
            Transformer t = TransformerFactory.newInstance().newTransformer();
            // The declaration is dropped so the result is a bare fragment that fits inside a JSON
            // string.
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            t.setOutputProperty(OutputKeys.INDENT, "no");
            t.transform(new DOMSource(element), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            return "<!-- serialization failed: " + e.getMessage() + " -->";
        }
    }

    /** Registered options - caller parses after registering any command-specific options. */
    static Option registerAppRoot(CmdLineParser parser) {
        return parser.addStringOption('a', "app-root");
    }

    static Option registerUnder(CmdLineParser parser) {
        return parser.addStringOption('u', "under");
    }

    static Option registerJsonFlag(CmdLineParser parser) {
        return parser.addBooleanOption("json");
    }

    static Option registerDryRunFlag(CmdLineParser parser) {
        return parser.addBooleanOption("dry-run");
    }

    static Option registerStringOption(CmdLineParser parser, char shortOpt, String longOpt) {
        return parser.addStringOption(shortOpt, longOpt);
    }

    /**
     * Must run after parse; an absent option reads as null and is rejected by requireAbsolute.
     */
    static Path requireAppRoot(CmdLineParser parser, Option opt) {
        return requireAbsolute("app-root", (String) parser.getOptionValue(opt));
    }

    static Path requireUnder(CmdLineParser parser, Option opt) {
        return requireAbsolute("under", (String) parser.getOptionValue(opt));
    }

    static boolean isJson(CmdLineParser parser, Option opt) {
        // The FALSE default covers an absent flag, and Boolean.TRUE.equals avoids unboxing a null
        // result.
        return Boolean.TRUE.equals(parser.getOptionValue(opt, Boolean.FALSE));
    }

    static boolean isDryRun(CmdLineParser parser, Option opt) {
        return Boolean.TRUE.equals(parser.getOptionValue(opt, Boolean.FALSE));
    }

    static String optionalString(CmdLineParser parser, Option opt) {
        return (String) parser.getOptionValue(opt);
    }

    /**
     * Blank and relative values are rejected with the flag name in the message: "rel/app" for
     * app-root gives "--app-root must be an absolute path: rel/app". Only absoluteness is checked,
     * not whether the path exists.
     */
    static Path requireAbsolute(String flagName, String value) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("--" + flagName + " is required (must be an absolute path)");
        }
        Path p = Paths.get(value);
        if (!p.isAbsolute()) {
            throw new IllegalArgumentException("--" + flagName + " must be an absolute path: " + value);
        }
        return p;
    }

    static String requirePositional(CmdLineParser parser, int index, String label) {
        // Remaining args are the non-option words left after parse; with ["orders"], index 0
        // returns "orders" while index 1 fails with "<label> is required".
        String[] remaining = parser.getRemainingArgs();
        if (remaining == null || remaining.length <= index) {
            throw new IllegalArgumentException(label + " is required");
        }
        return remaining[index];
    }

    static void printJson(Object value) throws IOException {
        System.out.println(JSON.writeValueAsString(value));
    }

    static Option registerFieldOption(CmdLineParser parser) {
        return parser.addStringOption('f', "field");
    }

    /** Collects all repeated {@code --field name:type:...} occurrences into a list of field defs. */
    static List<FieldDef> collectFields(CmdLineParser parser, Option opt) {
        List<FieldDef> out = new ArrayList<>();
        // Each occurrence of the option is one value, and each value may hold several
        // comma-separated specs, so "--field id:String:key,qty:int" and two separate --field flags
        // give the same two defs. Blank values and empty pieces such as a trailing comma are
        // skipped; with no --field at all the list is empty.
        for (Object v : parser.getOptionValues(opt)) {
            String raw = (String) v;
            if (raw == null || raw.isBlank()) continue;
            for (String spec : raw.split(",")) {
                spec = spec.trim();
                if (spec.isEmpty()) continue;
                out.add(parseFieldSpec(spec));
            }
        }
        return out;
    }

    private static FieldDef parseFieldSpec(String spec) {
        // Splitting on every colon means names and modifier values cannot contain ':'; trailing
        // empty pieces are dropped, so "qty:" has one part and is rejected.
        String[] parts = spec.split(":");
        if (parts.length < 2) {
            throw new IllegalArgumentException(
                "invalid --field '" + spec + "'; expected name:type[:modifier[:modifier...]]");
        }
        String name = parts[0].trim();
        String type = parts[1].trim();
        if (name.isEmpty() || type.isEmpty()) {
            throw new IllegalArgumentException("invalid --field '" + spec + "'; name and type required");
        }
        Map<String, String> attrs = new HashMap<>();
        // Modifiers start at the third part. A bare modifier maps to "true"; otherwise the text
        // splits at the first '=', so "qty:int:min=0:key" gives {min=0, key=true} and "k=a=b" maps
        // k to "a=b". A repeated key keeps its last value.
        for (int i = 2; i < parts.length; i++) {
            String mod = parts[i].trim();
            if (mod.isEmpty()) continue;
            int eq = mod.indexOf('=');
            if (eq < 0) {
                attrs.put(mod, "true");
            } else {
                attrs.put(mod.substring(0, eq).trim(), mod.substring(eq + 1).trim());
            }
        }
        return new FieldDef(name, type, attrs);
    }

    /** Prints a ChangeSet to stdout in human or JSON format. */
    static void printChangeSet(ChangeSet cs, boolean json, boolean dryRun) throws IOException {
        // JSON mode returns before the dry-run banner, so the JSON is the only output.
        if (json) { printJson(cs); return; }
        if (dryRun) System.out.println("(dry run - no files were modified)");
        // A noop change set prints only its reason, or a default, and skips all sections.
        if (cs.isNoop()) {
            System.out.println("noop: " + (cs.getReason() != null ? cs.getReason() : "nothing to do"));
            return;
        }
        // Each section prints only when non-empty, marking created, modified and deleted paths
        // with +, * and -.
        if (!cs.getFilesCreated().isEmpty()) {
            System.out.println("files created:");
            for (Path p : cs.getFilesCreated()) System.out.println("  + " + p);
        }
        if (!cs.getFilesModified().isEmpty()) {
            System.out.println("files modified:");
            for (Path p : cs.getFilesModified()) System.out.println("  * " + p);
        }
        if (!cs.getFilesDeleted().isEmpty()) {
            System.out.println("files deleted:");
            for (Path p : cs.getFilesDeleted()) System.out.println("  - " + p);
        }
        if (!cs.getFactoryIdsReserved().isEmpty()) {
            System.out.println("factory IDs reserved: " + cs.getFactoryIdsReserved());
        }
        if (!cs.getFactoryIdsReleased().isEmpty()) {
            System.out.println("factory IDs released: " + cs.getFactoryIdsReleased());
        }
    }
}
