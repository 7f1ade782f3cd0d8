/*
 * Handles rumi dev message, routing list, get, add and remove for the message type definitions of
 * a service. Each action creates its own parser, registers options, parses, then reads the app
 * root, flags and the service positional. Reads use MessageIntrospector and print a table, a
 * detail block or JSON; add and remove call MessageEditor with the dry-run flag and print the
 * returned ChangeSet through DevShared. Field definitions for add come from
 * DevShared.collectFields.
 */
package com.prilavia.cli.dev;

import com.prilavia.appbuilder.MessageEditor;
import com.prilavia.appbuilder.MessageIntrospector;
import com.prilavia.appbuilder.model.ChangeSet;
import com.prilavia.appbuilder.model.FieldDef;
import com.prilavia.appbuilder.model.MessageDef;

import jargs.gnu.CmdLineParser;
import jargs.gnu.CmdLineParser.Option;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

/** rumi dev message ... */
public final class MessageCommand extends AbstractDevCategoryCommand {

    @Override
    public void help(String[] args) { printUsage(); }

    @Override
    public void execute(String[] args) throws Exception {
        // No arguments or a help flag prints usage instead of failing.
        if (args.length == 0 || hasHelpFlag(args)) { printUsage(); return; }
        // Actions match case-insensitively; everything after the action word is parsed by that
        // action.
        String action = args[0].toLowerCase();
        String[] rest = Arrays.copyOfRange(args, 1, args.length);
        switch (action) {
            case "list":   doList(rest); break;
            case "get":    doGet(rest); break;
            case "add":    doAdd(rest); break;
            case "remove": doRemove(rest); break;
            default:
                System.err.println("unknown 'rumi dev message' action '" + args[0] + "'");
                // Unknown actions print usage and exit with status 1.
                printUsage(); System.exit(1);
        }
    }

    private static void doList(String[] args) throws Exception {
        CmdLineParser p = new CmdLineParser();
        Option rootOpt = DevShared.registerAppRoot(p);
        Option jsonOpt = DevShared.registerJsonFlag(p);
        p.parse(args);
        Path root = DevShared.requireAppRoot(p, rootOpt);
        boolean json = DevShared.isJson(p, jsonOpt);
        // The service is the first non-option argument left after parse.
        String service = DevShared.requirePositional(p, 0, "service name");

        List<MessageDef> msgs = MessageIntrospector.listMessages(root, service);
        if (json) DevShared.printJson(msgs);
        else {
            if (msgs.isEmpty()) { System.out.println("No messages on service " + service); return; }
            // Names are padded to 30 columns and IDs to six; a message without an ID shows -, and
            // the last column is the field count, e.g. "3 fields".
            System.out.println(String.format("%-30s %-6s %s", "NAME", "ID", "FIELDS"));
            for (MessageDef m : msgs) {
                System.out.println(String.format("%-30s %-6s %d fields",
                    m.getName(), m.getId() != null ? m.getId() : "-", m.getFields().size()));
            }
        }
    }

    private static void doGet(String[] args) throws Exception {
        CmdLineParser p = new CmdLineParser();
        Option rootOpt = DevShared.registerAppRoot(p);
        Option jsonOpt = DevShared.registerJsonFlag(p);
        p.parse(args);
        Path root = DevShared.requireAppRoot(p, rootOpt);
        boolean json = DevShared.isJson(p, jsonOpt);
        String service = DevShared.requirePositional(p, 0, "service name");
        // The message name is the second positional, so get needs both service and name.
        String name = DevShared.requirePositional(p, 1, "message name");

        MessageDef m = MessageIntrospector.getMessage(root, service, name);
        // Exits with status 1 when not found; the return keeps m from being dereferenced if exit
        // does not end the method.
        if (m == null) { System.err.println("message not found: " + name); System.exit(1); return; }
        if (json) DevShared.printJson(m);
        else {
            System.out.println("name:       " + m.getName());
            // A null ID is shown as <auto> here but as - in the list table.
            System.out.println("id:         " + (m.getId() != null ? m.getId() : "<auto>"));
            System.out.println("attributes: " + m.getAttributes());
            System.out.println("fields:");
            for (FieldDef f : m.getFields()) {
                System.out.println("  " + f.getName() + " : " + f.getType() + " " + f.getAttributes());
            }
        }
    }

    private static void doAdd(String[] args) throws Exception {
        CmdLineParser p = new CmdLineParser();
        Option rootOpt = DevShared.registerAppRoot(p);
        Option jsonOpt = DevShared.registerJsonFlag(p);
        Option dryOpt  = DevShared.registerDryRunFlag(p);
        Option nameOpt  = p.addStringOption('n', "name");
        Option fieldOpt = DevShared.registerFieldOption(p);
        p.parse(args);
        Path root = DevShared.requireAppRoot(p, rootOpt);
        boolean json = DevShared.isJson(p, jsonOpt);
        boolean dry  = DevShared.isDryRun(p, dryOpt);
        String service = DevShared.requirePositional(p, 0, "service name");
        // The name is a required flag, not a positional, and a blank value counts as missing.
        String name    = requireFlag((String) p.getOptionValue(nameOpt), "name");
        // Zero --field options give an empty list, so a message can be added without fields; a
        // malformed spec throws before any edit runs.
        List<FieldDef> fields = DevShared.collectFields(p, fieldOpt);

        // The dry flag reaches both the editor and printChangeSet.
        ChangeSet cs = MessageEditor.addMessage(root, service, name, fields, dry);
        DevShared.printChangeSet(cs, json, dry);
    }

    private static void doRemove(String[] args) throws Exception {
        CmdLineParser p = new CmdLineParser();
        Option rootOpt = DevShared.registerAppRoot(p);
        Option jsonOpt = DevShared.registerJsonFlag(p);
        Option dryOpt  = DevShared.registerDryRunFlag(p);
        Option nameOpt = p.addStringOption('n', "name");
        p.parse(args);
        Path root = DevShared.requireAppRoot(p, rootOpt);
        boolean json = DevShared.isJson(p, jsonOpt);
        boolean dry  = DevShared.isDryRun(p, dryOpt);
        String service = DevShared.requirePositional(p, 0, "service name");
        String name    = requireFlag((String) p.getOptionValue(nameOpt), "name");

        // Removal names only the message; no field options are registered for it.
        ChangeSet cs = MessageEditor.removeMessage(root, service, name, dry);
        DevShared.printChangeSet(cs, json, dry);
    }

    /**
     * Same check as in HandlerCommand: returns non-blank values, otherwise throws naming the flag,
     * e.g. "--name is required".
     */
    private static String requireFlag(String value, String flag) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("--" + flag + " is required");
        }
        return value;
    }

    private static void printUsage() {
        System.out.println();
        System.out.println("Usage: rumi dev message <action> [options]");
        System.out.println();
        System.out.println("Manage X-ADML message type definitions in a service's messages.xml.");
        System.out.println();
        System.out.println("Field spec: name:type[:modifier[:modifier...]]");
        System.out.println("  modifiers: 'key' (shorthand for key=true), or key=value pairs");
        System.out.println("  e.g. --field id:String:key --field qty:int");
        System.out.println("  or   --field id:String:key,qty:int");
        System.out.println();
        System.out.println("Actions:");
        System.out.println("  list    <service> -a|--app-root ROOT [--json]");
        System.out.println("          List message types on a service.");
        System.out.println("  get     <service> <name> -a|--app-root ROOT [--json]");
        System.out.println("          Show message detail.");
        System.out.println("  add     <service> -n|--name NAME [-f|--field ...]...");
        System.out.println("          -a|--app-root ROOT [--dry-run] [--json]");
        System.out.println("          Add a message type (auto-allocates local ID).");
        System.out.println("  remove  <service> -n|--name NAME -a|--app-root ROOT [--dry-run] [--json]");
        System.out.println("          Remove a message type.");
        System.out.println();
    }
}
