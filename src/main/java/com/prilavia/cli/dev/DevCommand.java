/*
 * Routes `rumi dev <category> ...` to one of seven category commands and passes them the arguments
 * after the category. The categories set and the switch in commandHandler list the same seven
 * names, both matched on lowercased input. execute checks the name against the set before creating
 * a handler. help calls commandHandler directly and treats a null result as an unknown category. A
 * new handler instance is created for each call.
 */
package com.prilavia.cli.dev;

import com.prilavia.cli.AbstractCommand;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** rumi dev -- incremental evolution of an existing Rumi app (atomic CRUD on services, handlers, messages, state, config). */
public final class DevCommand extends AbstractCommand {

    /**
     * execute calls the handler without a null check once a name passes this set, so the set must
     * stay in step with the switch below.
     */
    private static final Set<String> categories = Stream.of(
        "app", "service", "handler", "message", "state", "config", "factory-id"
    ).collect(Collectors.toCollection(HashSet::new));

    /**
     * Returns a new command for each known category and null for anything else.
     */
    private static AbstractCommand commandHandler(final String category) {
        switch (category.toLowerCase()) {
            case "app":
                return new AppCommand();
            case "service":
                return new ServiceCommand();
            case "handler":
                return new HandlerCommand();
            case "message":
                return new MessageCommand();
            case "state":
                return new StateCommand();
            case "config":
                return new ConfigCommand();
            case "factory-id":
                return new FactoryIdCommand();
            default:
                return null;
        }
    }

    private static void printTopLevelUsage() {
        System.out.println();
        System.out.println("Usage: rumi dev <category> <action> [options]");
        System.out.println();
        System.out.println("Incrementally evolve an existing Rumi app - add, remove, and inspect");
        System.out.println("services, handlers, messages, state entities, and config fragments.");
        System.out.println();
        System.out.println("Categories:");
        System.out.println("  app          Inspect scaffolded Rumi apps");
        System.out.println("  service      Rumi service CRUD (processor, driver, csvwriter)");
        System.out.println("  handler      @EventHandler methods in a service's Main.java");
        System.out.println("  message      X-ADML message type definitions");
        System.out.println("  state        X-ADML state entity definitions");
        System.out.println("  config       X-DDL config fragments + schema validation");
        System.out.println("  factory-id   Global factory ID inspection");
        System.out.println();
        System.out.println("Run 'rumi dev <category> --help' for category-specific actions.");
        System.out.println();
    }

    @Override
    public void help(final String[] args) {
        // Only args[0] is tested, so a help flag in first position shows top-level usage, while
        // {"config", "--help"} forwards {"--help"} to the config command's help.
        if (args.length == 0 || hasHelpFlag(new String[] {args[0]})) {
            printTopLevelUsage();
        } else {
            final AbstractCommand handler = commandHandler(args[0]);
            if (handler == null) {
                System.err.println("Unknown dev category '" + args[0] + "'");
                System.err.println();
                printTopLevelUsage();
            } else {
                // The category is dropped, so for {"config", "add"} the handler's help receives
                // {"add"}.
                final String[] subArgs = new String[args.length - 1];
                System.arraycopy(args, 1, subArgs, 0, subArgs.length);
                handler.help(subArgs);
            }
        }
    }

    @Override
    public void execute(final String[] args) throws Exception {
        // With no arguments, execute prints usage and then exits 1, unlike help, which just
        // prints.
        if (args.length == 0) {
            printTopLevelUsage();
            System.exit(1);
        } else if (hasHelpFlag(args) && !categories.contains(args[0].toLowerCase())) {
            printTopLevelUsage();
        } else if (!categories.contains(args[0].toLowerCase())) {
            System.err.println("Unknown dev category '" + args[0] + "'");
            System.err.println();
            printTopLevelUsage();
            System.exit(1);
        } else {
            final AbstractCommand handler = commandHandler(args[0]);
            final String[] subArgs = new String[args.length - 1];
            System.arraycopy(args, 1, subArgs, 0, subArgs.length);
            // A help flag after the category goes to the handler's help instead of execute. For
            // {"config", "add", "--help"}, the config command's help receives {"add", "--help"}.
            if (hasHelpFlag(subArgs)) {
                handler.help(subArgs);
            } else {
                handler.execute(subArgs);
            }
        }
    }
}
