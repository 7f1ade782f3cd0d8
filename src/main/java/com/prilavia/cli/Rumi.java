/*
 * Dispatches the command line to a command. A static table, filled once, maps each group word to
 * its members and each member to a constructor. The empty member key marks a group that is itself
 * a command. run drops a leading "help", counts how many words name a command, builds a fresh
 * instance and passes it the remaining words. It calls help when "help" came first or "--help"
 * appears among the remaining words, and otherwise execute, turning any exception into exit code
 * 1.
 */
package com.prilavia.cli;

import com.prilavia.cli.cloud.aws.AwsCommand;
import com.prilavia.cli.cloud.civo.CivoCommand;
import com.prilavia.cli.cloud.local.LocalCommand;
import com.prilavia.cli.dev.DevCommand;
import com.prilavia.cli.quickstart.QuickstartCommand;
import com.prilavia.cli.tools.hbdump.HeartbeatsDumpCommand;
import com.prilavia.cli.tools.perf.latreport.LatReportCommand;
import com.prilavia.cli.tools.tlt.TltCommand;
import com.prilavia.cli.tools.txnstats.TxnStatsCommand;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/** rumi's entry point: picks the command named by the first argument (and, for groups, the second). */
public final class Rumi {

    /**
     * Insertion order is kept, so printUsage lists the groups and members in the order they were
     * registered.
     */
    private static final Map<String, Map<String, Supplier<AbstractCommand>>> commands = new LinkedHashMap<>();

    static {
        // The "" key makes "quickstart" a command by itself, so the next word is passed on as an
        // argument.
        group("quickstart").put("", QuickstartCommand::new);
        group("dev").put("", DevCommand::new);
        group("cloud").put("aws", AwsCommand::new);
        group("cloud").put("civo", CivoCommand::new);
        group("cloud").put("local", LocalCommand::new);
        group("tools").put("hbdump", HeartbeatsDumpCommand::new);
        group("tools").put("latreport", LatReportCommand::new);
        group("tools").put("tlt", TltCommand::new);
        group("tools").put("txnstats", TxnStatsCommand::new);
    }

    private static Map<String, Supplier<AbstractCommand>> group(final String name) {
        // The first use of a group creates its member map.
        return commands.computeIfAbsent(name, n -> new LinkedHashMap<>());
    }

    private static void printUsage() {
        System.out.println();
        System.out.println("Usage: rumi <command> [<subcommand>] [options]");
        System.out.println();
        System.out.println("Commands:");
        System.out.println("  help <command> [<subcommand>...]   Show help on a command");
        for (Map.Entry<String, Map<String, Supplier<AbstractCommand>>> entry : commands.entrySet()) {
            // For quickstart, the only key is "", so the line is printed bare; cloud prints "cloud
            // aws|civo|local".
            final String subs = String.join("|", entry.getValue().keySet());
            System.out.println("  " + entry.getKey() + (subs.isEmpty() ? "" : " " + subs));
        }
        System.out.println();
    }

    /** How many of args name a command: 1 or 2 (a group and its member), 0 when none is named. */
    private static int commandWords(final String[] args) {
        if (args.length == 0 || !commands.containsKey(args[0])) {
            return 0;
        }
        final Map<String, Supplier<AbstractCommand>> group = commands.get(args[0]);
        // A "" member takes precedence, so args[1] is never checked as a member name.
        if (group.containsKey("")) {
            return 1;
        }
        // A group without "" needs a known second word: "rumi cloud" and "rumi cloud gcp" both
        // give 0.
        return args.length > 1 && group.containsKey(args[1]) ? 2 : 0;
    }

    /** Runs the command that args name and gives the process's exit code. */
    public static int run(final String[] args) {
        final boolean help = args.length > 0 && args[0].equals("help");
        // For example, "rumi help cloud aws" becomes the words [cloud, aws].
        final String[] words = help ? Arrays.copyOfRange(args, 1, args.length) : args;
        final int used = commandWords(words);
        if (used == 0) {
            printUsage();
            // A bare "rumi help" exits 0, while "rumi", "rumi help bogus" and unknown words exit
            // 1.
            return help && args.length == 1 ? 0 : 1;
        }
        // The supplier builds a new command object on each run.
        final AbstractCommand command = commands.get(words[0]).get(used == 1 ? "" : words[1]).get();
        // For example, "rumi cloud aws --region x" leaves [--region, x].
        final String[] rest = Arrays.copyOfRange(words, used, words.length);
        try {
            if (help || AbstractCommand.hasHelpFlag(rest)) {
                command.help(rest);
            } else {
                command.execute(rest);
            }
            return 0;
        } catch (Exception e) {
            // Only the message is printed, or toString when there is none; no stack trace is
            // shown.
            System.err.println(e.getMessage() != null ? e.getMessage() : e.toString());
            return 1;
        }
    }

    public static void main(final String[] args) {
        // The exit code from run becomes the process status.
        System.exit(run(args));
    }
}
