/*
 * Lists, prints, edits and validates an app's config.xml, selected by the first argument. The read
 * actions (list, get, validate) call ConfigIntrospector or ConfigValidator and print the result.
 * add and remove pass a scope path, XML text or a selector, and the dry-run flag to
 * ConfigFragmentEditor, then print the returned ChangeSet through DevShared. The helpers at the
 * end turn raw option strings into those inputs. A missing --scope, --xml, or both --tag and
 * --name, raises IllegalArgumentException. validate prints its report first, then exits with
 * status 1 if any error is ERROR or FATAL.
 */
package com.prilavia.cli.dev;

import com.prilavia.appbuilder.ConfigFragmentEditor;
import com.prilavia.appbuilder.ConfigIntrospector;
import com.prilavia.appbuilder.ConfigValidator;
import com.prilavia.appbuilder.model.ChangeSet;
import com.prilavia.appbuilder.model.ConfigFragment;
import com.prilavia.appbuilder.model.ElementSelector;
import com.prilavia.appbuilder.model.ValidationResult;

import jargs.gnu.CmdLineParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * {@code rumi dev config <action>} - inspect, edit, and validate an app's
 * {@code config.xml}.
 */
public final class ConfigCommand extends AbstractDevCategoryCommand {

    @Override
    public void help(final String[] args) {
        printUsage();
    }

    @Override
    public void execute(final String[] args) throws Exception {
        if (args.length == 0 || hasHelpFlag(args)) {
            printUsage();
            return;
        }
        // Action names match without regard to case, and the rest array holds only the action's
        // options.
        final String action = args[0].toLowerCase();
        final String[] rest = Arrays.copyOfRange(args, 1, args.length);
        switch (action) {
            case "list":
                doList(rest);
                break;
            case "get":
                doGet(rest);
                break;
            case "add":
                doAdd(rest);
                break;
            case "remove":
                doRemove(rest);
                break;
            case "validate":
                doValidate(rest);
                break;
            default:
                System.err.println("unknown 'rumi dev config' action '" + args[0] + "'");
                printUsage();
                System.exit(1);
        }
    }

    private static void doList(final String[] args) throws Exception {
        final CmdLineParser p = new CmdLineParser();
        final CmdLineParser.Option rootOpt = DevShared.registerAppRoot(p);
        final CmdLineParser.Option jsonOpt = DevShared.registerJsonFlag(p);
        final CmdLineParser.Option profileOpt = DevShared.registerStringOption(p, 'p', "profile");
        p.parse(args);
        final Path root = DevShared.requireAppRoot(p, rootOpt);
        final boolean json = DevShared.isJson(p, jsonOpt);
        // The profile value is passed straight to listFragments; what an absent profile selects is
        // left to that method.
        final String profile = DevShared.optionalString(p, profileOpt);
        final List<ConfigFragment> frags = ConfigIntrospector.listFragments(root, profile);
        if (json) {
            DevShared.printJson(frags);
        } else if (frags.isEmpty()) {
            System.out.println("No config fragments found");
        } else {
            // Scope is padded to 30 characters and tag to 12; longer values push later columns
            // right instead of being cut. Scope ["a", "b"] prints as "a/b" padded to 30.
            System.out.println(String.format("%-30s %-12s %s", "SCOPE", "TAG", "NAME"));
            for (final ConfigFragment f : frags) {
                System.out.println(String.format("%-30s %-12s %s",
                    String.join("/", f.getScopePath()),
                    f.getTagName(),
                    f.getName() != null ? f.getName() : ""));
            }
        }
    }

    private static void doGet(final String[] args) throws Exception {
        final CmdLineParser p = new CmdLineParser();
        final CmdLineParser.Option rootOpt = DevShared.registerAppRoot(p);
        p.parse(args);
        final Path root = DevShared.requireAppRoot(p, rootOpt);
        final Document doc = ConfigIntrospector.getConfig(root);
        final StringWriter out = new StringWriter();
        // The Transformer serializes the parsed DOM back to text, keeping the XML declaration and
        // indenting nested elements.
        final Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(javax.xml.transform.OutputKeys.OMIT_XML_DECLARATION, "no");
        t.setOutputProperty(javax.xml.transform.OutputKeys.INDENT, "yes");
        // INDENT alone does not fix a width; this Apache-namespace property asks for two spaces on
        // transformers that recognise it.
        t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        t.transform(new DOMSource(doc), new StreamResult(out));
        System.out.println(out.toString());
    }

    private static void doAdd(final String[] args) throws Exception {
        final CmdLineParser p = new CmdLineParser();
        final CmdLineParser.Option rootOpt = DevShared.registerAppRoot(p);
        final CmdLineParser.Option jsonOpt = DevShared.registerJsonFlag(p);
        final CmdLineParser.Option dryOpt = DevShared.registerDryRunFlag(p);
        // Scope and XML are registered directly on the parser rather than through DevShared, and
        // their values are read back as Strings.
        final CmdLineParser.Option scopeOpt = p.addStringOption('s', "scope");
        final CmdLineParser.Option xmlOpt = p.addStringOption('x', "xml");
        p.parse(args);
        final Path root = DevShared.requireAppRoot(p, rootOpt);
        final boolean json = DevShared.isJson(p, jsonOpt);
        final boolean dry = DevShared.isDryRun(p, dryOpt);
        // requireFlag runs first, so a blank --scope fails with "--scope is required", while "/"
        // passes and becomes an empty scope list.
        final List<String> scope = parseScope(requireFlag((String) p.getOptionValue(scopeOpt), "scope"));
        final String xmlSource = requireFlag((String) p.getOptionValue(xmlOpt), "xml");
        // The XML is read in full before the editor is called, so an unreadable file or stdin
        // failure stops the action before any change is computed.
        final String xml = readXml(xmlSource);
        // The same dry flag goes to both the editor and the printer, so the printed ChangeSet is
        // labelled the way it was computed.
        final ChangeSet cs = ConfigFragmentEditor.addFragment(root, scope, xml, dry);
        DevShared.printChangeSet(cs, json, dry);
    }

    private static void doRemove(final String[] args) throws Exception {
        final CmdLineParser p = new CmdLineParser();
        final CmdLineParser.Option rootOpt = DevShared.registerAppRoot(p);
        final CmdLineParser.Option jsonOpt = DevShared.registerJsonFlag(p);
        final CmdLineParser.Option dryOpt = DevShared.registerDryRunFlag(p);
        final CmdLineParser.Option scopeOpt = p.addStringOption('s', "scope");
        final CmdLineParser.Option tagOpt = p.addStringOption('t', "tag");
        final CmdLineParser.Option nameOpt = p.addStringOption('n', "name");
        p.parse(args);
        final Path root = DevShared.requireAppRoot(p, rootOpt);
        final boolean json = DevShared.isJson(p, jsonOpt);
        final boolean dry = DevShared.isDryRun(p, dryOpt);
        final List<String> scope = parseScope(requireFlag((String) p.getOptionValue(scopeOpt), "scope"));
        // Tag and name are each optional here; buildSelector enforces that at least one is
        // present.
        final String tag = (String) p.getOptionValue(tagOpt);
        final String name = (String) p.getOptionValue(nameOpt);
        final ElementSelector selector = buildSelector(tag, name);
        final ChangeSet cs = ConfigFragmentEditor.removeFragment(root, scope, selector, dry);
        DevShared.printChangeSet(cs, json, dry);
    }

    private static void doValidate(final String[] args) throws Exception {
        final CmdLineParser p = new CmdLineParser();
        final CmdLineParser.Option rootOpt = DevShared.registerAppRoot(p);
        final CmdLineParser.Option jsonOpt = DevShared.registerJsonFlag(p);
        p.parse(args);
        final Path root = DevShared.requireAppRoot(p, rootOpt);
        final boolean json = DevShared.isJson(p, jsonOpt);
        final ValidationResult r = ConfigValidator.validate(root);
        if (json) {
            DevShared.printJson(r);
        } else if (r.isOk() && r.getErrors().isEmpty()) {
            System.out.println("config is valid");
        } else {
            for (final ValidationResult.ValidationError e : r.getErrors()) {
                System.out.println(String.format("[%s] line %d col %d: %s",
                    e.getSeverity(), e.getLine(), e.getColumn(), e.getMessage()));
            }
        }
        // The exit status is computed after printing, so the report appears even on failure. A
        // result holding only warnings returns normally with status 0.
        final boolean fatal = r.getErrors().stream().anyMatch(e ->
            e.getSeverity() == ValidationResult.ValidationError.Severity.ERROR
                || e.getSeverity() == ValidationResult.ValidationError.Severity.FATAL);
        if (fatal) {
            System.exit(1);
        }
    }

    /**
     * Commas take precedence over slashes: "a/b,c" gives ["a/b", "c"] and "a/b/c" gives ["a", "b",
     * "c"]. Segments are trimmed and empty ones dropped, so "/a//b/" gives ["a", "b"].
     */
    private static List<String> parseScope(final String raw) {
        if (raw == null) {
            return List.of();
        }
        final String trimmed = raw.trim();
        // Blank input and a lone "/" both mean an empty, immutable scope list; every other input
        // returns a new ArrayList.
        if (trimmed.isEmpty() || trimmed.equals("/")) {
            return List.of();
        }
        final String[] parts = trimmed.contains(",") ? trimmed.split(",") : trimmed.split("/");
        final List<String> out = new ArrayList<>();
        for (final String s : parts) {
            final String t = s.trim();
            if (!t.isEmpty()) {
                out.add(t);
            }
        }
        return out;
    }

    /**
     * "-" reads stdin to its end as UTF-8, appending '\n' after every line, so input lacking a
     * final newline gains one. Any other value is read as a UTF-8 file path.
     */
    private static String readXml(final String source) throws Exception {
        if ("-".equals(source)) {
            final StringBuilder sb = new StringBuilder();
            try (final BufferedReader br = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line).append('\n');
                }
            }
            return sb.toString();
        }
        return Files.readString(Paths.get(source), StandardCharsets.UTF_8);
    }

    /**
     * Blank counts as absent. Tag "svc" with name " " gives byTag("svc"); both non-blank gives
     * byTagAndName; only a name gives byName.
     */
    private static ElementSelector buildSelector(final String tag, final String name) {
        if ((tag == null || tag.isBlank()) && (name == null || name.isBlank())) {
            throw new IllegalArgumentException("at least one of --tag or --name must be provided");
        }
        if (tag != null && !tag.isBlank() && name != null && !name.isBlank()) {
            return ElementSelector.byTagAndName(tag, name);
        }
        if (tag != null && !tag.isBlank()) {
            return ElementSelector.byTag(tag);
        }
        // Reached only when name is non-blank, because a blank tag with a blank name was rejected
        // at the top.
        return ElementSelector.byName(name);
    }

    /**
     * The value is returned untrimmed; parseScope does the trimming for scope, and the XML source
     * is used as given.
     */
    private static String requireFlag(final String value, final String flag) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("--" + flag + " is required");
        }
        return value;
    }

    private static void printUsage() {
        System.out.println();
        System.out.println("Usage: rumi dev config <action> [options]");
        System.out.println();
        System.out.println("Inspect, edit, and validate an app's X-DDL config.");
        System.out.println();
        System.out.println("Actions:");
        System.out.println("  list      -a|--app-root ROOT [-p|--profile NAME] [--json]");
        System.out.println("            List config fragments.");
        System.out.println("  get       -a|--app-root ROOT");
        System.out.println("            Print the rendered config.xml.");
        System.out.println("  add       -s|--scope a/b/c -x|--xml FILE|- -a|--app-root ROOT");
        System.out.println("            [--dry-run] [--json]");
        System.out.println("            Add a fragment under the scope path. --xml is a file path or '-' for stdin.");
        System.out.println("  remove    -s|--scope a/b/c [-t|--tag TAG] [-n|--name NAME]");
        System.out.println("            -a|--app-root ROOT [--dry-run] [--json]");
        System.out.println("            Remove fragment(s) matching the selector. At least one of --tag/--name.");
        System.out.println("  validate  -a|--app-root ROOT [--json]");
        System.out.println("            Validate against the X-DDL schema. Exits non-zero on any ERROR or FATAL;");
        System.out.println("            warning-only runs exit 0.");
        System.out.println();
    }
}
