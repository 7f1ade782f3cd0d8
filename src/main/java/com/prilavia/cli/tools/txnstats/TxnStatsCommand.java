/*
 * Dispatches the txnstats tool to its query or dump subcommand. Both execute and help take the
 * first argument as the subcommand name, matched case-insensitively. They strip that name from the
 * arguments and pass the rest to the matching handler's execute or help. Unknown names print an
 * error followed by the usage text.
 */
package com.prilavia.cli.tools.txnstats;

import com.prilavia.cli.AbstractCommand;
import com.prilavia.cli.tools.txnstats.dump.TxnStatsDumpCommand;
import com.prilavia.cli.tools.txnstats.query.TxnStatsQueryCommand;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class TxnStatsCommand extends AbstractCommand {
    
    /**
     * Must hold the same names commandHandler recognises, because execute checks this set before
     * calling commandHandler and never null-checks the handler it gets back.
     */
    private static final Set<String> subCommands = Stream.of("query", "dump")
        .collect(Collectors.toCollection(HashSet::new));

    private final void printUsage() {
        System.out.println("Usage: rumi tools txnstats <command> [options]");
        System.out.println();
        System.out.println("Transaction stats log analysis tools");
        System.out.println();
        System.out.println("Available commands:");
        System.out.println("  query      Query transaction logs and join results with transaction stats");
        System.out.println("  dump       Dump all entries from a transaction stats log");
        System.out.println();
        System.out.println("Run 'rumi tools txnstats <command> --help' for detailed information on a command.");
    }

    private static final AbstractCommand commandHandler(final String command_) {
        switch (command_.toLowerCase()) {
            case "query":
                return new TxnStatsQueryCommand();
            case "dump":
                return new TxnStatsDumpCommand();
            default:
                return null;
        }
    }

    @Override
    public final void help(String[] args) {
        // Only the first argument is tested for a help flag here, so "dump --help" reaches the
        // dump command's own help.
        if ((args.length == 0) || hasHelpFlag(new String[] { args[0] })) {
            printUsage();
        } else {
            final AbstractCommand commandHandler = commandHandler(args[0]);
            if (commandHandler == null) {
                System.err.println("Unknown txnstats command '" + args[0] + "'");
                System.err.println();
                printUsage();
            } else {
                // Drops the subcommand name, so [dump, x, y] becomes [x, y].
                final String[] subArgs = new String[args.length-1];
                System.arraycopy(args, 1, subArgs, 0, subArgs.length);
                commandHandler.help(subArgs);
            }
        }
    }

    @Override
    public final void execute(final String[] args) throws Exception {
        if (args.length == 0) {
            printUsage();
            System.exit(1);
        } else if (hasHelpFlag(args) && !subCommands.contains(args[0].toLowerCase())) {
            printUsage();
        } else if (!subCommands.contains(args[0].toLowerCase())) {
            System.err.println("Unknown txnstats command '" + args[0] + "'");
            System.err.println();
            printUsage();
            System.exit(1);
        } else {
            final AbstractCommand commandHandler = commandHandler(args[0]);
            final String[] subArgs = new String[args.length-1];
            System.arraycopy(args, 1, subArgs, 0, subArgs.length);
            // Delegates to help if the flag appears anywhere after the subcommand name.
            if (hasHelpFlag(subArgs)) {
                commandHandler.help(subArgs);
            } else {
                commandHandler.execute(subArgs);
            }
        }
    }
}
