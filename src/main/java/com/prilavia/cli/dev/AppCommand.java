/*
 * Lists Rumi app roots found under a directory, or shows one app's stored parameters, picked by
 * the first argument. Each action builds its own CmdLineParser from DevShared option registrations
 * and parses the remaining arguments. It then prints either JSON or plain text. With no arguments
 * or a help flag it prints usage and returns. An unknown action prints an error and usage, then
 * exits with status 1.
 */
package com.prilavia.cli.dev;

import com.prilavia.appbuilder.AppIntrospector;
import com.prilavia.appbuilder.ApplicationBuilder;

import jargs.gnu.CmdLineParser;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

/**
 * {@code rumi dev app <action>} - inspect scaffolded Rumi apps on disk. This
 * exposes {@code list} and {@code info} against a
 * {@link com.prilavia.appbuilder.AppIntrospector}; scaffolding is reached via
 * {@code rumi quickstart app}.
 */
public final class AppCommand extends AbstractDevCategoryCommand {

    /**
     * The arguments are ignored; help always prints the same usage text.
     */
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
        // Lowercasing lets "LIST" or "Info" select an action, while the error below echoes the
        // user's original spelling from args[0].
        final String action = args[0].toLowerCase();
        // The action word is dropped so each handler's parser sees only options; for {"info",
        // "-a", "x"} the handler gets {"-a", "x"}.
        final String[] rest = Arrays.copyOfRange(args, 1, args.length);
        switch (action) {
            case "list":
                doList(rest);
                break;
            case "info":
                doInfo(rest);
                break;
            default:
                System.err.println("unknown 'rumi dev app' action '" + args[0] + "'");
                printUsage();
                System.exit(1);
        }
    }

    private static void doList(final String[] args) throws Exception {
        final CmdLineParser p = new CmdLineParser();
        final CmdLineParser.Option underOpt = DevShared.registerUnder(p);
        final CmdLineParser.Option jsonOpt = DevShared.registerJsonFlag(p);
        // Options must be registered before parse, so the parser recognises them; any argument the
        // parser rejects fails the action before the directory is looked at.
        p.parse(args);
        final Path under = DevShared.requireUnder(p, underOpt);
        final boolean json = DevShared.isJson(p, jsonOpt);

        final List<Path> apps = AppIntrospector.listRumiApps(under);
        // JSON mode is checked first, so an empty result in JSON mode goes to printJson rather
        // than the "No Rumi apps found" message.
        if (json) {
            DevShared.printJson(apps);
        } else if (apps.isEmpty()) {
            System.out.println("No Rumi apps found under " + under);
        } else {
            for (final Path appRoot : apps) {
                System.out.println(appRoot);
            }
        }
    }

    private static void doInfo(final String[] args) throws Exception {
        final CmdLineParser p = new CmdLineParser();
        final CmdLineParser.Option rootOpt = DevShared.registerAppRoot(p);
        final CmdLineParser.Option jsonOpt = DevShared.registerJsonFlag(p);
        p.parse(args);
        final Path root = DevShared.requireAppRoot(p, rootOpt);
        final boolean json = DevShared.isJson(p, jsonOpt);

        // The parameters are loaded from the given root before the output mode matters, so a load
        // failure ends the action in both modes.
        final ApplicationBuilder.AppParams params = AppIntrospector.loadAppParams(root);
        if (json) {
            DevShared.printJson(params);
        } else {
            // Labels are padded to one width so the ten values line up in a single column.
            System.out.println("appName:             " + params.getAppName());
            System.out.println("appRoot:             " + params.getAppRoot());
            System.out.println("packageName:         " + params.getPackageName());
            System.out.println("groupId:             " + params.getGroupId());
            System.out.println("artifactPrefix:      " + params.getArtifactPrefix());
            System.out.println("rumiVersion:         " + params.getRumiVersion());
            System.out.println("rumiBindingsVersion: " + params.getRumiBindingsVersion());
            System.out.println("rumiMgmtVersion:     " + params.getRumiMgmtVersion());
            System.out.println("encodingType:        " + params.getEncodingType());
            System.out.println("messagingProvider:   " + params.getMessagingProvider());
        }
    }

    private static void printUsage() {
        System.out.println();
        System.out.println("Usage: rumi dev app <action> [options]");
        System.out.println();
        System.out.println("Inspect scaffolded Rumi apps on disk.");
        System.out.println();
        System.out.println("Actions:");
        System.out.println("  list   [-u|--under DIR] [--json]                List Rumi apps under a directory");
        System.out.println("  info   -a|--app-root ROOT [--json]              Show app metadata");
        System.out.println();
        System.out.println("To scaffold a new app, see 'rumi quickstart app --help'.");
        System.out.println();
    }
}
