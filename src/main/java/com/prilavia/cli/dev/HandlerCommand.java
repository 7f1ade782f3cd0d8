/*
 * Handles rumi dev handler, routing list, get, add and remove to per-action methods that each
 * build their own parser, register options, parse, and then read the app root, flags and
 * positional service name. Reads go through HandlerIntrospector and print a table, a detail block
 * or JSON; add and remove go through JavaSourceEditor with the dry-run flag and report the
 * returned ChangeSet via DevShared.printChangeSet. Missing required input surfaces as
 * IllegalArgumentException; a missing handler or unknown action exits with status 1.
 */
package com.prilavia.cli.dev;

import com.prilavia.appbuilder.HandlerIntrospector;
import com.prilavia.appbuilder.JavaSourceEditor;
import com.prilavia.appbuilder.model.ChangeSet;
import com.prilavia.appbuilder.model.HandlerDef;

import jargs.gnu.CmdLineParser;
import jargs.gnu.CmdLineParser.Option;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

/** rumi dev handler ... */
public final class HandlerCommand extends AbstractDevCategoryCommand {

    @Override
    public void help(String[] args) { printUsage(); }

    @Override
    public void execute(String[] args) throws Exception {
        // Empty arguments or a help flag show usage and return without error.
        if (args.length == 0 || hasHelpFlag(args)) { printUsage(); return; }
        // Lowercasing makes actions case-insensitive; the remaining arguments are passed on
        // without the action word.
        String action = args[0].toLowerCase();
        String[] rest = Arrays.copyOfRange(args, 1, args.length);
        switch (action) {
            case "list":   doList(rest); break;
            case "get":    doGet(rest); break;
            case "add":    doAdd(rest); break;
            case "remove": doRemove(rest); break;
            default:
                System.err.println("unknown 'rumi dev handler' action '" + args[0] + "'");
                printUsage(); System.exit(1);
        }
    }

    private static void doList(String[] args) throws Exception {
        CmdLineParser p = new CmdLineParser();
        Option rootOpt = DevShared.registerAppRoot(p);
        Option jsonOpt = DevShared.registerJsonFlag(p);
        // All options must be registered before parse; values and positionals can only be read
        // afterwards.
        p.parse(args);
        Path root = DevShared.requireAppRoot(p, rootOpt);
        boolean json = DevShared.isJson(p, jsonOpt);
        // The service is the first non-option argument, e.g. "rumi dev handler list orders -a
        // /apps/demo".
        String service = DevShared.requirePositional(p, 0, "service name");

        List<HandlerDef> handlers = HandlerIntrospector.listHandlers(root, service);
        if (json) DevShared.printJson(handlers);
        else {
            if (handlers.isEmpty()) { System.out.println("No handlers on service " + service); return; }
            System.out.println(String.format("%-30s %s", "METHOD", "MESSAGE TYPE"));
            for (HandlerDef h : handlers) {
                System.out.println(String.format("%-30s %s",
                    h.getMethodName(), h.getMessageType() != null ? h.getMessageType() : "<none>"));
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
        // The method name is the second positional, so get needs both service and method.
        String method = DevShared.requirePositional(p, 1, "handler method name");

        HandlerDef h = HandlerIntrospector.getHandler(root, service, method);
        // The return keeps h from being dereferenced if exit does not end the method.
        if (h == null) { System.err.println("handler not found: " + method); System.exit(1); return; }
        if (json) DevShared.printJson(h);
        else {
            System.out.println("method:       " + h.getMethodName());
            System.out.println("messageType:  " + (h.getMessageType() != null ? h.getMessageType() : "<none>"));
            System.out.println("returnType:   " + h.getReturnType());
            System.out.println("startLine:    " + h.getStartLine());
        }
    }

    private static void doAdd(String[] args) throws Exception {
        CmdLineParser p = new CmdLineParser();
        Option rootOpt = DevShared.registerAppRoot(p);
        Option jsonOpt = DevShared.registerJsonFlag(p);
        Option dryOpt  = DevShared.registerDryRunFlag(p);
        Option methodOpt  = p.addStringOption('m', "method");
        Option messageOpt = p.addStringOption('M', "message");
        Option bodyOpt    = p.addStringOption('b', "body");
        p.parse(args);
        Path root = DevShared.requireAppRoot(p, rootOpt);
        boolean json = DevShared.isJson(p, jsonOpt);
        boolean dry = DevShared.isDryRun(p, dryOpt);
        String service = DevShared.requirePositional(p, 0, "service name");
        // Method and message are required flags, and blank values count as missing.
        String method = requireFlag((String) p.getOptionValue(methodOpt), "method");
        String message = requireFlag((String) p.getOptionValue(messageOpt), "message");
        // The body is optional and is passed to the editor as null when omitted.
        String body = (String) p.getOptionValue(bodyOpt);

        // The dry flag goes both to the editor and to printChangeSet, which prints the dry-run
        // banner in text mode.
        ChangeSet cs = JavaSourceEditor.addHandler(root, service, method, message, body, dry);
        DevShared.printChangeSet(cs, json, dry);
    }

    private static void doRemove(String[] args) throws Exception {
        CmdLineParser p = new CmdLineParser();
        Option rootOpt = DevShared.registerAppRoot(p);
        Option jsonOpt = DevShared.registerJsonFlag(p);
        Option dryOpt  = DevShared.registerDryRunFlag(p);
        Option methodOpt = p.addStringOption('m', "method");
        p.parse(args);
        Path root = DevShared.requireAppRoot(p, rootOpt);
        boolean json = DevShared.isJson(p, jsonOpt);
        boolean dry = DevShared.isDryRun(p, dryOpt);
        String service = DevShared.requirePositional(p, 0, "service name");
        String method = requireFlag((String) p.getOptionValue(methodOpt), "method");

        // Removal identifies the handler by method name alone within the given service.
        ChangeSet cs = JavaSourceEditor.removeHandler(root, service, method, dry);
        DevShared.printChangeSet(cs, json, dry);
    }

    /**
     * Returns the value unchanged when non-blank; otherwise throws naming the flag, e.g. "--method
     * is required".
     */
    private static String requireFlag(String value, String flag) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("--" + flag + " is required");
        }
        return value;
    }

    private static void printUsage() {
        System.out.println();
        System.out.println("Usage: rumi dev handler <action> [options]");
        System.out.println();
        System.out.println("Manage @EventHandler methods in a service's Main.java.");
        System.out.println();
        System.out.println("Actions:");
        System.out.println("  list    <service> -a|--app-root ROOT [--json]");
        System.out.println("          List handlers on a service.");
        System.out.println("  get     <service> <method> -a|--app-root ROOT [--json]");
        System.out.println("          Show handler detail.");
        System.out.println("  add     <service> -m|--method NAME -M|--message TYPE");
        System.out.println("          [-b|--body CODE] -a|--app-root ROOT [--dry-run] [--json]");
        System.out.println("          Add a new @EventHandler method. --body is optional (empty TODO body if omitted).");
        System.out.println("  remove  <service> -m|--method NAME -a|--app-root ROOT [--dry-run] [--json]");
        System.out.println("          Remove an @EventHandler method.");
        System.out.println();
    }
}
