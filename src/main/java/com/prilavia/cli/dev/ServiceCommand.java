/*
 * Implements the service sub-command of the dev CLI: execute lowercases the first argument to pick
 * one of four actions and hands the remaining tokens to a private static handler. Each handler
 * builds its own CmdLineParser, registers the shared app-root and JSON options through DevShared
 * plus any options of its own, parses, and then reads positionals and flag values. list and get
 * read the app through ServiceIntrospector. add calls ServiceBuilder and then reads the new
 * service back for its report. remove delegates to ServiceRemover and prints the returned
 * ChangeSet. No state is kept between calls.
 */
package com.prilavia.cli.dev;

import com.prilavia.appbuilder.ServiceBuilder;
import com.prilavia.appbuilder.ServiceBuilder.ServiceHAModel;
import com.prilavia.appbuilder.ServiceBuilder.ServiceParams;
import com.prilavia.appbuilder.ServiceBuilder.ServiceType;
import com.prilavia.appbuilder.ServiceIntrospector;
import com.prilavia.appbuilder.ServiceRemover;
import com.prilavia.appbuilder.model.ChangeSet;
import com.prilavia.appbuilder.model.ServiceInfo;

import jargs.gnu.CmdLineParser;
import jargs.gnu.CmdLineParser.Option;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

/**
 * {@code rumi dev service} — manage services (processor, driver, csvwriter) of
 * a Rumi app. Sub-actions: {@code list}, {@code get}, {@code add}, {@code remove}.
 */
public final class ServiceCommand extends AbstractDevCategoryCommand {

    /**
     * help ignores its arguments and prints the same usage text that execute shows.
     */
    @Override
    public void help(String[] args) {
        printUsage();
    }

    @Override
    public void execute(String[] args) throws Exception {
        // With no arguments there is no action to dispatch, so usage is printed and the method
        // returns without an error status.
        if (args.length == 0 || hasHelpFlag(args)) {
            printUsage();
            return;
        }
        // Lowercasing lets "LIST" and "List" match the list case; the error message below still
        // echoes the token as typed.
        String action = args[0].toLowerCase();
        // Drops the action token so each handler's parser sees only options and positionals; for a
        // lone action such as ["list"] this yields an empty array.
        String[] rest = Arrays.copyOfRange(args, 1, args.length);
        switch (action) {
            case "list":   doList(rest);   break;
            case "get":    doGet(rest);    break;
            case "add":    doAdd(rest);    break;
            case "remove": doRemove(rest); break;
            default:
                System.err.println("unknown 'rumi dev service' action '" + args[0] + "'");
                printUsage();
                // Exits with status 1 after printing usage, so scripts can tell an unknown action
                // apart from a successful run.
                System.exit(1);
        }
    }

    // ---- list ---------------------------------------------------------------

    private static void doList(String[] args) throws Exception {
        // Each handler creates a fresh parser, so options registered for one action are not
        // accepted by another.
        CmdLineParser p = new CmdLineParser();
        Option rootOpt = DevShared.registerAppRoot(p);
        Option jsonOpt = DevShared.registerJsonFlag(p);
        p.parse(args);
        Path root = DevShared.requireAppRoot(p, rootOpt);
        boolean json = DevShared.isJson(p, jsonOpt);

        List<ServiceInfo> services = ServiceIntrospector.listServices(root);
        if (json) {
            DevShared.printJson(services);
            return;
        }
        // The empty-list message applies to text output only; in JSON mode the list was already
        // printed as returned, empty or not.
        if (services.isEmpty()) {
            System.out.println("No services in " + root);
            return;
        }
        // Left-justified fixed widths keep the columns aligned: NAME is padded to 30 characters
        // and TYPE to 12. A longer value is not cut and shifts the rest of its row to the right.
        System.out.println(String.format("%-30s %-12s %s", "NAME", "TYPE", "MODULE"));
        for (ServiceInfo s : services) {
            System.out.println(String.format("%-30s %-12s %s",
                    s.getName(), s.getType(), s.getModuleDir()));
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

        String name = DevShared.requirePositional(p, 0, "service name");
        ServiceInfo svc = ServiceIntrospector.getService(root, name);
        // A missing service is reported on stderr with exit status 1; System.exit does not return
        // normally, so the return only closes the branch before svc would be dereferenced.
        if (svc == null) {
            System.err.println("service not found: " + name);
            System.exit(1);
            return;
        }
        if (json) {
            DevShared.printJson(svc);
            return;
        }
        System.out.println("name:           " + svc.getName());
        System.out.println("type:           " + svc.getType());
        System.out.println("moduleDir:      " + svc.getModuleDir());
        // Handlers, messages, state entities and collections are shown only as counts; the --json
        // form prints the whole ServiceInfo.
        System.out.println("handlers:       " + svc.getHandlers().size());
        System.out.println("messages:       " + svc.getMessages().size());
        System.out.println("stateEntities:  " + svc.getStateEntities().size());
        System.out.println("collections:    " + svc.getCollections().size());
    }

    // ---- add ----------------------------------------------------------------

    private static void doAdd(String[] args) throws Exception {
        CmdLineParser p = new CmdLineParser();
        Option rootOpt = DevShared.registerAppRoot(p);
        Option jsonOpt = DevShared.registerJsonFlag(p);
        // In this action, -h is the short form of --ha-model.
        Option typeOpt = p.addStringOption('t', "type");
        Option haOpt = p.addStringOption('h', "ha-model");
        Option clusteredOpt = p.addBooleanOption("clustered");
        Option partitionsOpt = p.addIntegerOption('P', "partitions");
        p.parse(args);

        Path root = DevShared.requireAppRoot(p, rootOpt);
        boolean json = DevShared.isJson(p, jsonOpt);
        String name = DevShared.requirePositional(p, 0, "service name");

        // The type is mandatory: a missing or blank --type fails here with
        // IllegalArgumentException before its value is parsed.
        String typeStr = requireFlag((String) p.getOptionValue(typeOpt), "type");
        ServiceType type = parseType(typeStr);
        String haStr = (String) p.getOptionValue(haOpt);
        ServiceHAModel ha = null;
        // Only processors carry an HA model. For other types ha stays null, and any --ha-model
        // given is ignored without error. A processor with no --ha-model gets STATE_REPLICATION.
        if (type == ServiceType.PROCESSOR) {
            ha = haStr == null ? ServiceHAModel.STATE_REPLICATION : parseHa(haStr);
        }
        // The FALSE default together with Boolean.TRUE.equals yields false whenever --clustered is
        // absent, with no null check needed.
        boolean clustered = Boolean.TRUE.equals(p.getOptionValue(clusteredOpt, Boolean.FALSE));
        // Defaults to 1 partition when -P is absent; the value is not range-checked here, so 0 or
        // a negative number reaches ServiceParams as given.
        int partitions = (Integer) p.getOptionValue(partitionsOpt, 1);

        ServiceParams params = new ServiceParams(
                root.toString(), name, type, ha, clustered, partitions);
        // Creation happens at once, because add registers no dry-run flag.
        new ServiceBuilder().createService(params);

        // Reads the service back so the report shows the name, type and module directory as the
        // introspector sees them; with --json the result is printed even when it is null.
        ServiceInfo added = ServiceIntrospector.getService(root, name);
        if (json) {
            DevShared.printJson(added);
        } else if (added != null) {
            System.out.println("added service '" + added.getName() + "' ("
                    + added.getType() + ") at " + added.getModuleDir());
        } else {
            // This is the fallback when the new service cannot be read back. It reports the
            // requested name and the parsed enum, e.g. "added service 'orders' (PROCESSOR)".
            System.out.println("added service '" + name + "' (" + type + ")");
        }
    }

    // ---- remove -------------------------------------------------------------

    private static void doRemove(String[] args) throws Exception {
        CmdLineParser p = new CmdLineParser();
        Option rootOpt = DevShared.registerAppRoot(p);
        Option jsonOpt = DevShared.registerJsonFlag(p);
        Option dryOpt = DevShared.registerDryRunFlag(p);
        p.parse(args);

        Path root = DevShared.requireAppRoot(p, rootOpt);
        boolean json = DevShared.isJson(p, jsonOpt);
        boolean dry = DevShared.isDryRun(p, dryOpt);
        String name = DevShared.requirePositional(p, 0, "service name");

        // The dry flag goes both to ServiceRemover and to printChangeSet, so dry and real runs
        // report through the same ChangeSet output.
        ChangeSet cs = ServiceRemover.removeService(root, name, dry);
        DevShared.printChangeSet(cs, json, dry);
    }

    // ---- helpers ------------------------------------------------------------

    private static ServiceType parseType(String value) {
        try {
            // Upper-casing makes the match case-insensitive, so "processor" becomes PROCESSOR. An
            // unknown value makes valueOf throw; that exception is replaced by one listing the
            // accepted types, with the original not attached as cause.
            return ServiceType.valueOf(value.toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(
                    "invalid --type '" + value + "' (expected processor|driver|csvwriter)");
        }
    }

    private static ServiceHAModel parseHa(String value) {
        try {
            // Uses the same case-insensitive lookup as parseType, so "state_replication" matches
            // STATE_REPLICATION.
            return ServiceHAModel.valueOf(value.toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(
                    "invalid --ha-model '" + value + "' (expected STATE_REPLICATION|EVENT_SOURCING)");
        }
    }

    private static String requireFlag(String value, String flag) {
        // Null (flag absent) and whitespace-only values such as "  " are both treated as missing.
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("--" + flag + " is required");
        }
        return value;
    }

    private static void printUsage() {
        // Usage goes to stdout, framed by blank lines. It is printed for help, for empty
        // arguments, and before exiting on an unknown action.
        System.out.println();
        System.out.println("Usage: rumi dev service <action> [options]");
        System.out.println();
        System.out.println("Manage services (processor, driver, csvwriter) in a Rumi app.");
        System.out.println();
        System.out.println("Actions:");
        System.out.println("  list    -a|--app-root ROOT [--json]");
        System.out.println("          List services in an app.");
        System.out.println("  get     <name> -a|--app-root ROOT [--json]");
        System.out.println("          Show service detail.");
        System.out.println("  add     <name> -t|--type TYPE -a|--app-root ROOT");
        System.out.println("          [-h|--ha-model MODEL] [--clustered] [-P|--partitions N] [--json]");
        System.out.println("          Add a service. TYPE is processor|driver|csvwriter.");
        System.out.println("          HA model (processor only) is STATE_REPLICATION (default) or EVENT_SOURCING.");
        System.out.println("  remove  <name> -a|--app-root ROOT [--dry-run] [--json]");
        System.out.println("          Remove a service (orchestrated: module dir, parent POM,");
        System.out.println("          system POM dep, config fragments, factory IDs).");
        System.out.println();
    }
}
