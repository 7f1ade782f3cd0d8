/*
 * Generates quickstart application code through a two-level command. The outer command lowercases
 * its first argument and checks it against topLevelCommands. It then hands the remaining arguments
 * to one of four nested commands that commandHandler builds; anything else prints the top-level
 * usage. The app command builds AppParams and runs ApplicationBuilder, optionally chaining a
 * processor, a CSV writer and a driver service onto the new app. Each of the other three adds one
 * service to an existing app root through ServiceBuilder, and help follows the same dispatch to
 * the nested command's usage.
 */
package com.prilavia.tools;

import com.prilavia.appbuilder.ApplicationBuilder;
import com.prilavia.appbuilder.ApplicationBuilder.AppParams;
import com.prilavia.appbuilder.ApplicationBuilder.BuildTool;
import com.prilavia.appbuilder.ApplicationBuilder.EncodingType;
import com.prilavia.appbuilder.ApplicationBuilder.MessagingProvider;
import com.prilavia.appbuilder.ServiceBuilder;
import com.prilavia.appbuilder.ServiceBuilder.ServiceHAModel;
import com.prilavia.appbuilder.ServiceBuilder.ServiceParams;
import com.prilavia.appbuilder.ServiceBuilder.ServiceType;

import jargs.gnu.CmdLineParser;
import jargs.gnu.CmdLineParser.Option;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final class QuickstartCommand extends AbstractCommand
{
    /**
     * Creates a new application under the target directory; with -s it stops at the scaffolding,
     * otherwise it adds the three standard services.
     */
    private static final class GenerateQuickstartAppCommand extends AbstractCommand
    {
        // 
        // Printing out help for the command.
        //
        private static final void printUsage()
        {
            System.out.println("");
            System.out.println("      'rumi quickstart app <args>' where args are:");
            System.out.println("          [{-e, --encoding-type] the app's encoding type (default=quark)");
            System.out.println("          [{-m, --messaging-provider] the app's messaging provider (default=activemq)");
            System.out.println("          [{-t, --target-dir] the target directory (default=.)");
            System.out.println("          [{-s, --only-scaffolding] whether to only create the app scaffolding or the full app (default=false)");
            System.out.println("");
        }

        @Override
        final void help(String[] args)
        {
            printUsage();
        }

        @Override
        final void execute(String[] args) throws Exception
        {
            // parse args
            CmdLineParser parser = new CmdLineParser();
            // Options that are not given fall back to the defaults passed to getOptionValue: quark
            // encoding, activemq messaging, the current directory, and a full app rather than
            // scaffolding only.
            Option encodingTypeOption = parser.addStringOption('e', "encoding-type");
            Option messagingProviderOption= parser.addStringOption('m', "messaging-provider");
            Option targetDirOption = parser.addStringOption('t', "target-dir");
            // Here -s means scaffolding only, while in the processor command the same letter means
            // non-clustered.
            Option onlyScaffoldingOption = parser.addBooleanOption('s', "only-scaffolding");

            // parse
            parser.parse(args);

            // extract options
            String encodingTypeStr = (String) parser.getOptionValue(encodingTypeOption, "quark");
            String messagingProviderStr = (String) parser.getOptionValue(messagingProviderOption, "activemq");
            String targetDirStr = (String) parser.getOptionValue(targetDirOption, ".");
            boolean onlyScaffolding = (Boolean) parser.getOptionValue(onlyScaffoldingOption, false);

            // generate the Rumi quickstart application
            final AppParams appParams = new AppParams(
                "Quickstart",
                targetDirStr,
                "org.rumi.quickstart",
                "org.rumi",
                "rumi",
                "4.0.584",
                "4.0.39",
                "2.0.29",
                EncodingType.fromString(encodingTypeStr),
                MessagingProvider.fromString(messagingProviderStr),
                BuildTool.MAVEN);
            // appRoot is read from the parameters before anything is built, so every service below
            // lands under the same root. The encoding and provider strings go to fromString
            // exactly as typed, without lowercasing, and the package names and version strings are
            // fixed.
            final String appRoot = appParams.getAppRoot();
            // createApplication returns a builder whose newServiceBuilder chains the services. The
            // processor gets state replication and a true flag, the same flag the processor
            // command derives as clustered. The CSV writer and driver get no HA model and false.
            if (onlyScaffolding)
            {
                new ApplicationBuilder().createApplication(appParams);
            }
            else 
            {
                // generate an application with a base scaffolding and a set of services
                new ApplicationBuilder()
                    .createApplication(appParams)
                    .newServiceBuilder()
                    .createService(new ServiceParams(
                            appRoot,
                            "Processor",
                            ServiceType.PROCESSOR,
                            ServiceHAModel.STATE_REPLICATION,
                            true,
                            1))
                    .createService(new ServiceParams(
                            appRoot,
                            "CSVWriter",
                            ServiceType.CSVWRITER,
                            null,
                            false,
                            1))
                    .createService(new ServiceParams(
                            appRoot,
                            "Driver",
                            ServiceType.DRIVER,
                            null,
                            false,
                            1));
            }
        }
    }

    /**
     * Adds a processor service with state-replication HA to an existing app root. The boolean
     * given to ServiceParams is the inverse of -s, so by default the processor is clustered.
     */
    private static final class GenerateQuickstartProcessorServiceCommand extends AbstractCommand
    {
        // 
        // Printing out help for the command.
        //
        private static final void printUsage()
        {
            System.out.println("");
            System.out.println("      'rumi quickstart processor' where args are:");
            System.out.println("          [{-a, --app-root] root of the application to add the processor service (default=.)");
            System.out.println("          [{-s, --non-clustered] whether the processor is created non-clustered (default=false)");
            System.out.println("");
        }

        @Override
        final void help(String[] args)
        {
            printUsage();
        }

        @Override
        final void execute(String[] args) throws Exception
        {
            // parse args
            CmdLineParser parser = new CmdLineParser();
            // The root is registered as -r/--app-root and falls back to rumi-quickstart when
            // absent.
            Option appRootOption = parser.addStringOption('r', "app-root");
            Option standaloneOption = parser.addBooleanOption('s', "non-clustered");

            // parse
            parser.parse(args);

            // extract options
            String appRoot = (String) parser.getOptionValue(appRootOption, "rumi-quickstart");

            // generate a processor service of the quickstart application
            final boolean standalone = (Boolean) parser.getOptionValue(standaloneOption, false);
            // Without -s, these parameters match the processor the full app command creates.
            new ServiceBuilder()
                .createService(new ServiceParams(
                        appRoot,
                        "Processor",
                        ServiceType.PROCESSOR,
                        ServiceHAModel.STATE_REPLICATION,
                        !standalone,
                        1));
        }
    }

    /**
     * Adds the Driver service to an existing app root with no HA model and the flag false, the
     * same parameters the app command uses for it.
     */
    private static final class GenerateQuickstartDriverServiceCommand extends AbstractCommand
    {
        // 
        // Printing out help for the command.
        //
        private static final void printUsage()
        {
            System.out.println("");
            System.out.println("      'rumi quickstart driver' where args are:");
            System.out.println("          [{-a, --app-root] root of the application to add the driver service (default=.)");
            System.out.println("");
        }

        @Override
        final void help(String[] args)
        {
            printUsage();
        }

        @Override
        final void execute(String[] args) throws Exception
        {
            // parse args
            CmdLineParser parser = new CmdLineParser();
            // Only -r/--app-root is accepted; without it the root is rumi-quickstart.
            Option appRootOption = parser.addStringOption('r', "app-root");

            // parse
            parser.parse(args);

            // extract options
            String appRoot = (String) parser.getOptionValue(appRootOption, "rumi-quickstart");

            // generate a driver service of the quickstart application
            new ServiceBuilder()
                .createService(new ServiceParams(
                        appRoot,
                        "Driver",
                        ServiceType.DRIVER,
                        null,
                        false,
                        1));
        }
    }

    /**
     * Adds the CSVWriter connector service the same way the driver command adds its service, with
     * no HA model and the flag false.
     */
    private static final class GenerateQuickstartCSVWriterServiceCommand extends AbstractCommand
    {
        // 
        // Printing out help for the command.
        //
        private static final void printUsage()
        {
            System.out.println("");
            System.out.println("      'rumi quickstart csvwriter' where args are:");
            System.out.println("          [{-a, --app-root] root of the application to add the CSV Writer connector service (default=.)");
            System.out.println("");
        }

        @Override
        final void help(String[] args)
        {
            printUsage();
        }

        @Override
        final void execute(String[] args) throws Exception
        {
            // parse args
            CmdLineParser parser = new CmdLineParser();
            Option appRootOption = parser.addStringOption('r', "app-root");

            // parse
            parser.parse(args);

            // extract options
            String appRoot = (String) parser.getOptionValue(appRootOption, "rumi-quickstart");

            // generate a CSV writer service of the quickstart application
            new ServiceBuilder()
                .createService(new ServiceParams(
                        appRoot,
                        "CSVWriter",
                        ServiceType.CSVWRITER,
                        null,
                        false,
                        1));
        }
    }

    // 
    // Valid top-level commands
    private final static Set<String> topLevelCommands = Stream
        .of("app", "processor", "driver", "csvwriter")
        .collect(Collectors.toCollection(HashSet::new));

    // 
    // Printing out help for top-level command.
    private final void printTopLevelUsage()
    {
        // Printed by help and execute alike, whenever the first argument is missing or not in
        // topLevelCommands.
        System.out.println("");
        System.out.println("      Rumi 'quickstart' commands:");
        System.out.println("");
        System.out.println("         app        Generate the Rumi quickstart application");
        System.out.println("         processor  Generate the Rumi quickstart processor service");
        System.out.println("         driver     Generate the Rumi quickstart driver service");
        System.out.println("         csvwriter  Generate the Rumi quickstart CSV writer service");
        System.out.println("");
        System.out.println("      Run 'rumi help quickstart <command>' for help on a specific command");
        System.out.println("");
    }

    /**
     * Maps a lowercased name to a fresh nested command instance. Both callers check
     * topLevelCommands first, so the exception is reached only if this chain and the set stop
     * matching. For a new subcommand to be dispatched, it needs an entry in the set and a branch
     * here.
     */
    private final static AbstractCommand commandHandler(String command)
    {
        if (command.equals("app"))
        {
            return new GenerateQuickstartAppCommand();
        }
        if (command.equals("processor"))
        {
            return new GenerateQuickstartProcessorServiceCommand();
        }
        if (command.equals("driver"))
        {
            return new GenerateQuickstartDriverServiceCommand();
        }
        if (command.equals("csvwriter"))
        {
            return new GenerateQuickstartCSVWriterServiceCommand();
        }
        throw new IllegalArgumentException("unknown command '" + command + "'");
    }

    @Override
    final void help(String[] args)
    {
        // The first argument matches case-insensitively, so App and app both work. The arguments
        // after it are passed on, or an empty array when there are none; for example, [processor]
        // prints the processor usage with no arguments.
        if (args.length > 0)
        {
            String command = args[0].toLowerCase();
            if (topLevelCommands.contains(command))
                commandHandler(command).help(
                        args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[0]);
            else printTopLevelUsage();
        }
        else printTopLevelUsage();
    }

    @Override
    final void execute(String[] args) throws Exception
    {
        // Uses the same dispatch as help: for [app, -t, out], the app command executes with [-t,
        // out]. An empty or unknown first argument only prints usage and generates nothing.
        if (args.length > 0)
        {
            String command = args[0].toLowerCase();
            if (topLevelCommands.contains(command))
                commandHandler(command).execute(
                        args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[0]);
            else printTopLevelUsage();
        }
        else printTopLevelUsage();
    }
}
