/*
 * Implements the state sub-command: execute picks a lowercased action and passes the remaining
 * tokens to one of four static handlers. Each handler parses its own options and reads the service
 * name as the first positional argument. list and get read definitions through StateIntrospector
 * and print either JSON or a text view. add and remove go through StateEditor with a dry-run flag
 * and print the resulting ChangeSet. The entity name is positional for get but comes from the
 * -n/--name flag for add and remove.
 */
package com.prilavia.cli.dev;

import com.prilavia.appbuilder.StateEditor;
import com.prilavia.appbuilder.StateIntrospector;
import com.prilavia.appbuilder.model.ChangeSet;
import com.prilavia.appbuilder.model.EntityDef;
import com.prilavia.appbuilder.model.FieldDef;

import jargs.gnu.CmdLineParser;
import jargs.gnu.CmdLineParser.Option;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

/**
 * {@code rumi dev state} — manage X-ADML state entity definitions on a service
 * in a Rumi app. Sub-actions: {@code list}, {@code get}, {@code add},
 * {@code remove}.
 */
public final class StateCommand extends AbstractDevCategoryCommand {

    @Override
    public void help(String[] args) {
        printUsage();
    }

    @Override
    public void execute(String[] args) throws Exception {
        // With no arguments or a help flag, usage is printed and the method returns without an
        // error status.
        if (args.length == 0 || hasHelpFlag(args)) {
            printUsage();
            return;
        }
        String action = args[0].toLowerCase();
        // Strips the action word, so for "get orders Trade -a ROOT" the handler sees orders and
        // Trade as positionals 0 and 1.
        String[] rest = Arrays.copyOfRange(args, 1, args.length);
        switch (action) {
            case "list":   doList(rest);   break;
            case "get":    doGet(rest);    break;
            case "add":    doAdd(rest);    break;
            case "remove": doRemove(rest); break;
            default:
                System.err.println("unknown 'rumi dev state' action '" + args[0] + "'");
                printUsage();
                // An unrecognised action prints usage and then exits with status 1.
                System.exit(1);
        }
    }

    // ---- list ---------------------------------------------------------------

    private static void doList(String[] args) throws Exception {
        CmdLineParser p = new CmdLineParser();
        Option rootOpt = DevShared.registerAppRoot(p);
        Option jsonOpt = DevShared.registerJsonFlag(p);
        p.parse(args);
        Path root = DevShared.requireAppRoot(p, rootOpt);
        boolean json = DevShared.isJson(p, jsonOpt);
        // Every action here is scoped to one service, so the service name is required even for
        // listing.
        String service = DevShared.requirePositional(p, 0, "service name");

        List<EntityDef> entities = StateIntrospector.listStateEntities(root, service);
        if (json) {
            DevShared.printJson(entities);
            return;
        }
        // The empty message applies only to text output; JSON mode prints the list as returned.
        if (entities.isEmpty()) {
            System.out.println("No state entities on service " + service);
            return;
        }
        System.out.println(String.format("%-30s %-6s %s", "NAME", "ID", "FIELDS"));
        for (EntityDef e : entities) {
            System.out.println(String.format("%-30s %-6s %d fields",
                    e.getName(), e.getId() != null ? e.getId() : "-", e.getFields().size()));
        }
    }

    // ---- get ----------------------------------------------------------------

    private static void doGet(String[] args) throws Exception {
        CmdLineParser p = new CmdLineParser();
        Option rootOpt = DevShared.registerAppRoot(p);
        Option jsonOpt = DevShared.registerJsonFlag(p);
        p.parse(args);
        Path root = DevShared.requireAppRoot(p, rootOpt);
        boolean json = DevShared.isJson(p, jsonOpt);
        String service = DevShared.requirePositional(p, 0, "service name");
        // The entity name is the second positional, after the service name.
        String name = DevShared.requirePositional(p, 1, "entity name");

        EntityDef e = StateIntrospector.getStateEntity(root, service, name);
        // A missing entity goes to stderr with exit status 1; the return is not reached after
        // System.exit and only closes the branch before e would be dereferenced.
        if (e == null) {
            System.err.println("state entity not found: " + name);
            System.exit(1);
            return;
        }
        if (json) {
            DevShared.printJson(e);
            return;
        }
        System.out.println("name:       " + e.getName());
        System.out.println("id:         " + (e.getId() != null ? e.getId() : "<auto>"));
        // Attributes are printed through string concatenation, so their layout is whatever their
        // toString gives.
        System.out.println("attributes: " + e.getAttributes());
        System.out.println("fields:");
        for (FieldDef f : e.getFields()) {
            // Prints each field on its own line, indented two spaces, as name, type and
            // attributes.
            System.out.println("  " + f.getName() + " : " + f.getType() + " " + f.getAttributes());
        }
    }

    // ---- add ----------------------------------------------------------------

    private static void doAdd(String[] args) throws Exception {
        CmdLineParser p = new CmdLineParser();
        Option rootOpt = DevShared.registerAppRoot(p);
        Option jsonOpt = DevShared.registerJsonFlag(p);
        Option dryOpt = DevShared.registerDryRunFlag(p);
        // Unlike get, add takes the entity name from -n/--name rather than from a second
        // positional.
        Option nameOpt = p.addStringOption('n', "name");
        Option fieldOpt = DevShared.registerFieldOption(p);
        p.parse(args);
        Path root = DevShared.requireAppRoot(p, rootOpt);
        boolean json = DevShared.isJson(p, jsonOpt);
        boolean dry = DevShared.isDryRun(p, dryOpt);
        String service = DevShared.requirePositional(p, 0, "service name");
        // A missing or blank --name fails with IllegalArgumentException before fields are
        // collected or the editor is called.
        String name = requireFlag((String) p.getOptionValue(nameOpt), "name");
        List<FieldDef> fields = DevShared.collectFields(p, fieldOpt);

        // The dry flag goes both to the editor and to the printer, so a dry run reports its
        // planned changes through the same ChangeSet output as a real run.
        ChangeSet cs = StateEditor.addStateEntity(root, service, name, fields, dry);
        DevShared.printChangeSet(cs, json, dry);
    }

    // ---- remove -------------------------------------------------------------

    private static void doRemove(String[] args) throws Exception {
        CmdLineParser p = new CmdLineParser();
        Option rootOpt = DevShared.registerAppRoot(p);
        Option jsonOpt = DevShared.registerJsonFlag(p);
        Option dryOpt = DevShared.registerDryRunFlag(p);
        // remove needs only the entity name; no field option is registered here.
        Option nameOpt = p.addStringOption('n', "name");
        p.parse(args);
        Path root = DevShared.requireAppRoot(p, rootOpt);
        boolean json = DevShared.isJson(p, jsonOpt);
        boolean dry = DevShared.isDryRun(p, dryOpt);
        String service = DevShared.requirePositional(p, 0, "service name");
        String name = requireFlag((String) p.getOptionValue(nameOpt), "name");

        ChangeSet cs = StateEditor.removeStateEntity(root, service, name, dry);
        DevShared.printChangeSet(cs, json, dry);
    }

    // ---- helpers ------------------------------------------------------------

    private static String requireFlag(String value, String flag) {
        // Null (flag absent) and whitespace-only strings both count as missing, so a name of "  "
        // is rejected.
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("--" + flag + " is required");
        }
        return value;
    }

    private static void printUsage() {
        System.out.println();
        System.out.println("Usage: rumi dev state <action> [options]");
        System.out.println();
        System.out.println("Manage X-ADML state entity definitions in a service's state.xml.");
        System.out.println();
        // These lines show users the --field syntax, in both the repeated-flag form and the
        // comma-separated form.
        System.out.println("Field spec: name:type[:modifier[:modifier...]]");
        System.out.println("  modifiers: 'key' (shorthand for key=true), or key=value pairs");
        System.out.println("  e.g. --field id:String:key --field qty:int");
        System.out.println("  or   --field id:String:key,qty:int");
        System.out.println();
        System.out.println("Actions:");
        System.out.println("  list    <service> -a|--app-root ROOT [--json]");
        System.out.println("          List state entities on a service.");
        System.out.println("  get     <service> <name> -a|--app-root ROOT [--json]");
        System.out.println("          Show entity detail.");
        System.out.println("  add     <service> -n|--name NAME [-f|--field ...]...");
        System.out.println("          -a|--app-root ROOT [--dry-run] [--json]");
        System.out.println("          Add a state entity.");
        System.out.println("  remove  <service> -n|--name NAME -a|--app-root ROOT [--dry-run] [--json]");
        System.out.println("          Remove a state entity.");
        System.out.println();
    }
}
