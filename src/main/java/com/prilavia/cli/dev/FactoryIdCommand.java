/*
 * Handles rumi dev factory-id by sending its first argument to a list or next action, each of
 * which parses its own options. list fetches the used IDs and their owners under the app root and
 * prints them sorted; next prints the ID that FactoryIdCollector reports as next available. Both
 * write either JSON or plain text.
 */
package com.prilavia.cli.dev;

import com.prilavia.appbuilder.FactoryIdCollector;

import jargs.gnu.CmdLineParser;
import jargs.gnu.CmdLineParser.Option;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/** rumi dev factory-id ... */
public final class FactoryIdCommand extends AbstractDevCategoryCommand {

    @Override
    public void help(String[] args) { printUsage(); }

    @Override
    public void execute(String[] args) throws Exception {
        // No arguments or a help flag prints usage and returns normally instead of failing.
        if (args.length == 0 || hasHelpFlag(args)) { printUsage(); return; }
        // Matching is case-insensitive, so LIST works; the error message echoes the argument as
        // typed, and unknown actions exit with status 1.
        String action = args[0].toLowerCase();
        String[] rest = Arrays.copyOfRange(args, 1, args.length);
        switch (action) {
            case "list": doList(rest); break;
            case "next": doNext(rest); break;
            default:
                System.err.println("unknown 'rumi dev factory-id' action '" + args[0] + "'");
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

        // Copying into a TreeMap orders rows by ascending ID whatever the collector's map order;
        // in JSON the integer keys become field names.
        Map<Integer, String> used = new TreeMap<>(FactoryIdCollector.listUsedIds(root));
        if (json) DevShared.printJson(used);
        else {
            if (used.isEmpty()) { System.out.println("No factory IDs in use"); return; }
            // IDs are left-aligned in six columns, e.g. "42     orders".
            System.out.println(String.format("%-6s %s", "ID", "OWNER"));
            for (Map.Entry<Integer, String> e : used.entrySet()) {
                System.out.println(String.format("%-6d %s", e.getKey(), e.getValue()));
            }
        }
    }

    private static void doNext(String[] args) throws Exception {
        CmdLineParser p = new CmdLineParser();
        Option rootOpt = DevShared.registerAppRoot(p);
        Option jsonOpt = DevShared.registerJsonFlag(p);
        p.parse(args);
        Path root = DevShared.requireAppRoot(p, rootOpt);
        boolean json = DevShared.isJson(p, jsonOpt);

        int next = FactoryIdCollector.nextAvailableId(root);
        // JSON output is a one-field object such as {"nextAvailableId" : 7}; text mode prints the
        // bare number.
        if (json) DevShared.printJson(Map.of("nextAvailableId", next));
        else System.out.println(next);
    }

    private static void printUsage() {
        System.out.println();
        System.out.println("Usage: rumi dev factory-id <action> [options]");
        System.out.println();
        System.out.println("Inspect global factory ID usage across an app.");
        System.out.println();
        System.out.println("Actions:");
        System.out.println("  list    -a|--app-root ROOT [--json]             Map each used factory ID to its owner");
        System.out.println("  next    -a|--app-root ROOT [--json]             Lowest unused factory ID (not reserved)");
        System.out.println();
    }
}
