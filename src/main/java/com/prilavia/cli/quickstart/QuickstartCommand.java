/*
 * Implements the quickstart command group. Both execute and help lower-case the first argument,
 * check it against a fixed set of four sub-command names, and hand the remaining arguments to a
 * newly built nested handler. Each handler parses its own flags with a jargs parser, fills any
 * missing value with a default, and builds parameter objects for ApplicationBuilder or
 * ServiceBuilder. The full-app handler creates the application first and then chains three service
 * creations on the builder it returns, so the services are added only after the application
 * exists. Unknown or absent sub-commands fall back to printing the top-level usage.
 */
package com.prilavia.cli.quickstart;

import com.prilavia.appbuilder.ApplicationBuilder;
import com.prilavia.appbuilder.ServiceBuilder;
import com.prilavia.cli.AbstractCommand;

import jargs.gnu.CmdLineParser;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class QuickstartCommand extends AbstractCommand {

	/**
	 * Generates a whole application. With -s it creates only the application scaffolding and adds
	 * no services.
	 */
	private final static class GenerateQuickstartAppCommand extends AbstractCommand {
		private final static void printUsage() {
			System.out.println("");
			System.out.println("      'rumi quickstart app <args>' where args are:");
			System.out.println("          [{-e, --encoding-type] the app's encoding type (default=quark)");
			System.out.println("          [{-m, --messaging-provider] the app's messaging provider (default=activemq)");
			System.out.println("          [{-t, --target-dir] the target directory (default=.)");
			System.out.println(
					"          [{-s, --only-scaffolding] whether to only create the app scaffolding or the full app (default=false)");
			System.out.println("");
		}

		@Override
		public final void help(String[] args) {
			printUsage();
		}

		@Override
		public final void execute(String[] args) throws Exception {
			// Parse arguments
			final CmdLineParser parser = new CmdLineParser();
			final CmdLineParser.Option encodingTypeOption = parser.addStringOption('e', "encoding-type");
			final CmdLineParser.Option messagingProviderOption = parser.addStringOption('m', "messaging-provider");
			final CmdLineParser.Option targetDirOption = parser.addStringOption('t', "target-dir");
			final CmdLineParser.Option onlyScaffoldingOption = parser.addBooleanOption('s', "only-scaffolding");
			// Parsing must happen before any getOptionValue call, because option values are only
			// available once the arguments have been parsed.
			parser.parse(args);
			final String encodingTypeStr = (String) parser.getOptionValue(encodingTypeOption, "quark");
			final String messagingProviderStr = (String) parser.getOptionValue(messagingProviderOption, "activemq");
			final String targetDirStr = (String) parser.getOptionValue(targetDirOption, ".");
			// The default is a boxed false, so the cast unboxes to false when -s is absent instead
			// of failing on a null value.
			final boolean onlyScaffolding = (Boolean) parser.getOptionValue(onlyScaffoldingOption, false);

			// Default app params
			ApplicationBuilder.AppParams appParams = new ApplicationBuilder.AppParams("Quickstart", targetDirStr, "org.rumi.quickstart",
					"org.rumi", "rumi", "4.0.584", "4.0.39", "2.0.29", ApplicationBuilder.EncodingType.fromString(encodingTypeStr),
					ApplicationBuilder.MessagingProvider.fromString(messagingProviderStr), ApplicationBuilder.BuildTool.MAVEN);

			// Create app and services
			String appRoot = appParams.getAppRoot();
			// The app root is read from the params before building, so every service created below
			// goes under the same root the application was created in.
			if (onlyScaffolding) {
				new ApplicationBuilder().createApplication(appParams);
			} else {
				// Each createService call returns a builder, so the calls chain in order
				// Processor, CSVWriter, Driver. Only Processor gets the state-replication HA model
				// and a true flag; the other two pass null and false.
				new ApplicationBuilder().createApplication(appParams).newServiceBuilder().createService(
						new ServiceBuilder.ServiceParams(appRoot, "Processor", ServiceBuilder.ServiceType.PROCESSOR,
								ServiceBuilder.ServiceHAModel.STATE_REPLICATION, true, 1)).createService(
										new ServiceBuilder.ServiceParams(appRoot, "CSVWriter", ServiceBuilder.ServiceType.CSVWRITER, null, false,
												1)).createService(
														new ServiceBuilder.ServiceParams(appRoot, "Driver", ServiceBuilder.ServiceType.DRIVER, null,
																false, 1));
			}
		}
	}

	/**
	 * Adds a processor service to an existing app root. The -s flag is inverted into the clustered
	 * argument, so with no flags the processor is created with true, as in the full-app command.
	 */
	private final static class GenerateQuickstartProcessorServiceCommand extends AbstractCommand {
		private final static void printUsage() {
			System.out.println("");
			System.out.println("      'rumi quickstart processor' where args are:");
			System.out.println(
					"          [{-r, --app-root] root of the application to add the processor service (default=rumi-quickstart)");
			System.out.println("          [{-s, --non-clustered] whether the processor is created non-clustered (default=false)");
			System.out.println("");
		}

		@Override
		public final void help(String[] args) {
			printUsage();
		}

		@Override
		public final void execute(String[] args) throws Exception {
			// Parse arguments
			final CmdLineParser parser = new CmdLineParser();
			final CmdLineParser.Option appRootOption = parser.addStringOption('r', "app-root");
			final CmdLineParser.Option standaloneOption = parser.addBooleanOption('s', "non-clustered");
			parser.parse(args);
			final String appRoot = (String) parser.getOptionValue(appRootOption, "rumi-quickstart");
			final boolean standalone = (Boolean) parser.getOptionValue(standaloneOption, false);

			// Create service
			new ServiceBuilder().createService(
					new ServiceBuilder.ServiceParams(appRoot, "Processor", ServiceBuilder.ServiceType.PROCESSOR,
							ServiceBuilder.ServiceHAModel.STATE_REPLICATION, !standalone, 1));
		}
	}

	/**
	 * Adds a driver service under the -r app root, with no HA model and the flag false.
	 */
	private final static class GenerateQuickstartDriverServiceCommand extends AbstractCommand {
		private final static void printUsage() {
			System.out.println("");
			System.out.println("      'rumi quickstart driver' where args are:");
			System.out.println(
					"          [{-r, --app-root] root of the application to add the driver service (default=rumi-quickstart)");
			System.out.println("");
		}

		@Override
		public final void help(String[] args) {
			printUsage();
		}

		@Override
		public final void execute(String[] args) throws Exception {
			// Parse arguments
			final CmdLineParser parser = new CmdLineParser();
			final CmdLineParser.Option appRootOption = parser.addStringOption('r', "app-root");
			parser.parse(args);
			final String appRoot = (String) parser.getOptionValue(appRootOption, "rumi-quickstart");

			// Create service
			new ServiceBuilder().createService(new ServiceBuilder.ServiceParams(appRoot, "Driver", ServiceBuilder.ServiceType.DRIVER,
					null, false, 1));
		}
	}

	/**
	 * Adds a CSV writer service under the -r app root, with the same null HA model and false flag
	 * as the driver.
	 */
	private final static class GenerateQuickstartCSVWriterServiceCommand extends AbstractCommand {
		private final static void printUsage() {
			System.out.println("");
			System.out.println("      'rumi quickstart csvwriter' where args are:");
			System.out.println(
					"          [{-r, --app-root] root of the application to add the CSV Writer connector service (default=rumi-quickstart)");
			System.out.println("");
		}

		@Override
		public final void help(String[] args) {
			printUsage();
		}

		@Override
		public final void execute(String[] args) throws Exception {
			// Parse arguments
			final CmdLineParser parser = new CmdLineParser();
			final CmdLineParser.Option appRootOption = parser.addStringOption('r', "app-root");
			parser.parse(args);
			final String appRoot = (String) parser.getOptionValue(appRootOption, "rumi-quickstart");

			// Create service
			new ServiceBuilder().createService(new ServiceBuilder.ServiceParams(appRoot, "CSVWriter",
					ServiceBuilder.ServiceType.CSVWRITER, null, false, 1));
		}
	}

	/**
	 * Holds the accepted sub-command names, all in lower case; callers lower-case the first
	 * argument before checking, so 'APP' matches 'app'. The set must stay in step with
	 * commandHandler, which throws for any name it has no branch for.
	 */
	private final static Set<String> topLevelCommands = Stream.of("app", "processor", "driver", "csvwriter").collect(
			Collectors.toCollection(HashSet::new));

	// Help message
	private final void printTopLevelUsage() {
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
	 * Returns a fresh handler on each call. Both callers check topLevelCommands first, so the
	 * exception is reached only if the set and these branches disagree.
	 */
	private final static AbstractCommand commandHandler(String command) {
		if (command.equals("app")) {
			return new GenerateQuickstartAppCommand();
		}
		if (command.equals("processor")) {
			return new GenerateQuickstartProcessorServiceCommand();
		}
		if (command.equals("driver")) {
			return new GenerateQuickstartDriverServiceCommand();
		}
		if (command.equals("csvwriter")) {
			return new GenerateQuickstartCSVWriterServiceCommand();
		}
		throw new IllegalArgumentException("unknown command '" + command + "'");
	}

	@Override
	public final void help(String[] args) {
		// Find the command and subcommands
		if (args.length > 0 && !hasHelpFlag(new String[] { args[0] })) {
			final String command = args[0].toLowerCase();

			// If this is a valid command then
			if (topLevelCommands.contains(command)) {
				// Print command help
				commandHandler(command).help(args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[0]);
			} else {
				// Print top level help
				printTopLevelUsage();
			}
		} else {
			// Print top level help
			printTopLevelUsage();
		}
	}

	@Override
	public final void execute(String[] args) throws Exception {
		// Find the command and subcommands
		if (args.length > 0) {
			final String command = args[0].toLowerCase();

			// If this is a valid command then
			if (topLevelCommands.contains(command)) {
				// Determine sub args
				final String[] subArgs = (args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[0]);

				// If we have help then
				if (hasHelpFlag(subArgs)) {
					// Print command help
					commandHandler(command).help(subArgs);
				} else {
					// Execute command handler
					commandHandler(command).execute(subArgs);
				}
			} else {
				// If we have help then
				if (hasHelpFlag(args)) {
					// Print top level help
					printTopLevelUsage();
				} else {
					// Print top level help
					printTopLevelUsage();
				}
			}
		} else {
			// Print top level help
			printTopLevelUsage();
		}
	}
}
