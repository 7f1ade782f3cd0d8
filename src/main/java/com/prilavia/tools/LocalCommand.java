/*
 * Implements the 'rumi cloud local' command family as a dispatcher over many small nested handler
 * classes. execute and help take the first argument as a subcommand name, lowercase it and check
 * it against the commands set. commandHandler then builds a new handler for that name, and execute
 * passes it the remaining arguments. A handler either prints its usage, or parses its own options
 * with a jargs CmdLineParser and makes one call on a provisioner from LocalProvisioner.create().
 * Nothing is shared between calls, because each dispatch builds a new handler and each execute
 * gets its own provisioner. The names are listed three times, in the commands set, in
 * commandHandler and in printTopLevelUsage, and the three lists must be kept in step.
 */
package com.prilavia.tools;

import com.prilavia.cloud.local.LocalProvisioner;

import jargs.gnu.CmdLineParser;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Entry point for the 'local' subcommands. The help and execute overrides at the bottom route to
 * the nested handlers, and an unknown or missing subcommand name prints the combined usage instead
 * of throwing.
 */
final class LocalCommand extends AbstractCommand {

    /**
     * Handler for launch-admin. It takes no options: execute never reads args, so 'launch-admin -x
     * foo' behaves exactly like 'launch-admin', and no parser error can arise from extra words.
     */
    private final static class LaunchAdminCommand extends AbstractCommand {
        /**
         * Each handler owns its usage text as a static method, so its help and any missing-option
         * branch print the same lines. The blank lines frame the entry when several entries are
         * printed one after another.
         */
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud local launch-admin' - provisions and starts the Rumi admin module");
            System.out.println("");
        }

        /**
         * The argument is never read. This matters because the dispatcher's help passes null here,
         * and dereferencing it would throw NullPointerException.
         */
        @Override
        final void help(String[] args) {
            printUsage();
        }

        /**
         * A provisioner is obtained for this single call and not kept. Any exception it throws
         * passes straight out through the dispatcher's execute to its caller.
         */
        @Override
        final void execute(String[] args) throws Exception {
            LocalProvisioner.create().launchAdmin();
        }
    }

    /**
     * Handler for run-admin-script. It parses -s, -i and -a from the arguments left after the
     * command word, requires the first two, and forwards all three strings unchanged.
     */
    private final static class RunAdminScriptCommand extends AbstractCommand {
        /**
         * Printed both for help and when -s or -i is missing, so this text is the only feedback a
         * user gets for an incomplete call.
         */
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud local run-admin-script <args>' where args are:");
            System.out.println("          [{-s, --system the name of the system whose script to run] (required)");
            System.out.println("          [{-i, --script the script to run] (required)");
            System.out.println("          [{-a, --params the script params in key1=val1,key2=val2,...,keyN=valN format] (default=null)");
            System.out.println("");
        }

        @Override
        final void help(String[] args) {
            printUsage();
        }

        @Override
        final void execute(String[] args) throws Exception {
             // A new parser is built for each call, and the options are registered before parse so
             // that parse recognises them. The same letters mean other things in other handlers;
             // for example, -s is the section in configure.
             final CmdLineParser parser = new CmdLineParser();
             final CmdLineParser.Option systemOption = parser.addStringOption('s', "system");
             final CmdLineParser.Option scriptOption = parser.addStringOption('i', "script");
             final CmdLineParser.Option paramsOption = parser.addStringOption('a', "params");

             // jargs throws for an option that was not registered, such as -q, and execute does
             // not catch it, so it reaches the caller. Plain words that are not options are kept
             // as remaining arguments and are ignored here.
             parser.parse(args);

             // The second argument is the default for an absent option, so each of the three
             // values is null when its flag was not given.
             final String system = (String)parser.getOptionValue(systemOption, null);
             final String script = (String)parser.getOptionValue(scriptOption, null);
             final String params = (String)parser.getOptionValue(paramsOption, null);

             // Only system and script are checked; params may be null and is passed on as null.
             // With -s alone, usage is printed and execute returns normally, so the missing option
             // never surfaces as an exception.
             if ((system != null) && (script != null)) {
                 LocalProvisioner.create().runAdminScript(system, script, params);
             } else {
                 printUsage();
             }
        }
    }

    /**
     * Handler for start-admin. Its usage text describes starting only, whereas launch-admin also
     * provisions, and each maps to its own provisioner method: startAdmin versus launchAdmin.
     */
    private final static class StartAdminCommand extends AbstractCommand {
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud local start-admin' - starts the Rumi admin module");
            System.out.println("");
        }

        /**
         * Like every help here, it ignores its argument and only prints the usage text.
         */
        @Override
        final void help(String[] args) {
            printUsage();
        }

        /**
         * Arguments are ignored, as in every handler that declares no options.
         */
        @Override
        final void execute(String[] args) throws Exception {
            LocalProvisioner.create().startAdmin();
        }
    }

    /**
     * Handler for stop-admin. It has no options, and its help never reads the argument it is
     * given.
     */
    private final static class StopAdminCommand extends AbstractCommand {
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud local stop-admin' - stops the Rumi admin module");
            System.out.println("");
        }

        @Override
        final void help(String[] args) {
            printUsage();
        }

        /**
         * No state is checked before the call; the handler forwards straight to the provisioner.
         */
        @Override
        final void execute(String[] args) throws Exception {
            LocalProvisioner.create().stopAdmin();
        }
    }

    /**
     * Handler for terminate-admin, the last of the four admin lifecycle commands: launch, start,
     * stop and terminate.
     */
    private final static class TerminateAdminCommand extends AbstractCommand {
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud local terminate-admin' - terminates the Rumi admin module");
            System.out.println("");
        }

        @Override
        final void help(String[] args) {
            printUsage();
        }

        /**
         * Any failure of terminateAdmin propagates; nothing is printed here on success or on
         * failure.
         */
        @Override
        final void execute(String[] args) throws Exception {
            LocalProvisioner.create().terminateAdmin();
        }
    }

    /**
     * Handler for launch-monitor. The monitor commands repeat the admin pattern of four verbs,
     * each in its own class making one provisioner call.
     */
    private final static class LaunchMonitorCommand extends AbstractCommand {
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud local launch-monitor' - provisions and starts the Rumi monitor module");
            System.out.println("");
        }

        @Override
        final void help(String[] args) {
            printUsage();
        }

        /**
         * The launch verb maps to launchMonitor, which the usage text describes as provisioning as
         * well as starting.
         */
        @Override
        final void execute(String[] args) throws Exception {
            LocalProvisioner.create().launchMonitor();
        }
    }

    /**
     * Handler for start-monitor. It takes no options, and args is never read.
     */
    private final static class StartMonitorCommand extends AbstractCommand {
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud local start-monitor' - starts the Rumi monitor module");
            System.out.println("");
        }

        @Override
        final void help(String[] args) {
            printUsage();
        }

        @Override
        final void execute(String[] args) throws Exception {
            LocalProvisioner.create().startMonitor();
        }
    }

    /**
     * Handler for stop-monitor. It takes no options, and extra arguments are dropped.
     */
    private final static class StopMonitorCommand extends AbstractCommand {
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud local stop-monitor' - stops the Rumi monitor module");
            System.out.println("");
        }

        @Override
        final void help(String[] args) {
            printUsage();
        }

        @Override
        final void execute(String[] args) throws Exception {
            LocalProvisioner.create().stopMonitor();
        }
    }

    /**
     * Handler for terminate-monitor. It takes no options, and args is never read.
     */
    private final static class TerminateMonitorCommand extends AbstractCommand {
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud local terminate-monitor' - terminates the Rumi monitor module");
            System.out.println("");
        }

        @Override
        final void help(String[] args) {
            printUsage();
        }

        @Override
        final void execute(String[] args) throws Exception {
            LocalProvisioner.create().terminateMonitor();
        }
    }

    /**
     * Handler for launch-solace. The command word says solace while the provisioner method is
     * launchSolaceBroker; commandHandler is the only place the two names are tied together.
     */
    private final static class LaunchSolaceCommand extends AbstractCommand {
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud local launch-solace' - provisions and starts the Solace broker");
            System.out.println("");
        }

        @Override
        final void help(String[] args) {
            printUsage();
        }

        @Override
        final void execute(String[] args) throws Exception {
            LocalProvisioner.create().launchSolaceBroker();
        }
    }

    /**
     * Handler for start-solace. It takes no options.
     */
    private final static class StartSolaceCommand extends AbstractCommand {
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud local start-solace' - starts the Solace broker");
            System.out.println("");
        }

        @Override
        final void help(String[] args) {
            printUsage();
        }

        @Override
        final void execute(String[] args) throws Exception {
            LocalProvisioner.create().startSolaceBroker();
        }
    }

    /**
     * Handler for stop-solace. It takes no options.
     */
    private final static class StopSolaceCommand extends AbstractCommand {
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud local stop-solace' - stops the Solace broker");
            System.out.println("");
        }

        @Override
        final void help(String[] args) {
            printUsage();
        }

        @Override
        final void execute(String[] args) throws Exception {
            LocalProvisioner.create().stopSolaceBroker();
        }
    }

    /**
     * Handler for terminate-solace. It takes no options and ends the Solace group of four verbs.
     */
    private final static class TerminateSolaceCommand extends AbstractCommand {
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud local terminate-solace' - terminates the Solace broker");
            System.out.println("");
        }

        @Override
        final void help(String[] args) {
            printUsage();
        }

        @Override
        final void execute(String[] args) throws Exception {
            LocalProvisioner.create().terminateSolaceBroker();
        }
    }

    /**
     * Handler for launch-kafka. The Kafka group mirrors the Solace group, with command words
     * ending in kafka and provisioner methods ending in KafkaBroker.
     */
    private final static class LaunchKafkaCommand extends AbstractCommand {
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud local launch-kafka' - provisions and starts the Kafka broker");
            System.out.println("");
        }

        @Override
        final void help(String[] args) {
            printUsage();
        }

        @Override
        final void execute(String[] args) throws Exception {
            LocalProvisioner.create().launchKafkaBroker();
        }
    }

    /**
     * Handler for start-kafka. It takes no options.
     */
    private final static class StartKafkaCommand extends AbstractCommand {
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud local start-kafka' - starts the Kafka broker");
            System.out.println("");
        }

        @Override
        final void help(String[] args) {
            printUsage();
        }

        @Override
        final void execute(String[] args) throws Exception {
            LocalProvisioner.create().startKafkaBroker();
        }
    }

    /**
     * Handler for stop-kafka. It takes no options.
     */
    private final static class StopKafkaCommand extends AbstractCommand {
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud local stop-kafka' - stops the Kafka broker");
            System.out.println("");
        }

        @Override
        final void help(String[] args) {
            printUsage();
        }

        @Override
        final void execute(String[] args) throws Exception {
            LocalProvisioner.create().stopKafkaBroker();
        }
    }

    /**
     * Handler for terminate-kafka. It takes no options.
     */
    private final static class TerminateKafkaCommand extends AbstractCommand {
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud local terminate-kafka' - terminates the Kafka broker");
            System.out.println("");
        }

        @Override
        final void help(String[] args) {
            printUsage();
        }

        @Override
        final void execute(String[] args) throws Exception {
            LocalProvisioner.create().terminateKafkaBroker();
        }
    }

    /**
     * Handler for launch-amq. Users type the short form amq in these four command words, while the
     * provision command's -b usage lists activemq, so the two spellings must not be swapped when
     * editing names or usage text.
     */
    private final static class LaunchActiveMQCommand extends AbstractCommand {
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud local launch-amq' - provisions and starts the ActiveMQ broker");
            System.out.println("");
        }

        @Override
        final void help(String[] args) {
            printUsage();
        }

        @Override
        final void execute(String[] args) throws Exception {
            LocalProvisioner.create().launchActiveMQBroker();
        }
    }

    /**
     * Handler for start-amq, which calls startActiveMQBroker. It takes no options.
     */
    private final static class StartActiveMQCommand extends AbstractCommand {
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud local start-amq' - starts the ActiveMQ broker");
            System.out.println("");
        }

        @Override
        final void help(String[] args) {
            printUsage();
        }

        @Override
        final void execute(String[] args) throws Exception {
            LocalProvisioner.create().startActiveMQBroker();
        }
    }

    /**
     * Handler for stop-amq, which calls stopActiveMQBroker. It takes no options.
     */
    private final static class StopActiveMQCommand extends AbstractCommand {
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud local stop-amq' - stops the ActiveMQ broker");
            System.out.println("");
        }

        @Override
        final void help(String[] args) {
            printUsage();
        }

        @Override
        final void execute(String[] args) throws Exception {
            LocalProvisioner.create().stopActiveMQBroker();
        }
    }

    /**
     * Handler for terminate-amq, which calls terminateActiveMQBroker. It takes no options.
     */
    private final static class TerminateActiveMQCommand extends AbstractCommand {
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud local terminate-amq' - terminates the ActiveMQ broker");
            System.out.println("");
        }

        @Override
        final void help(String[] args) {
            printUsage();
        }

        @Override
        final void execute(String[] args) throws Exception {
            LocalProvisioner.create().terminateActiveMQBroker();
        }
    }

    /**
     * Handler for launch-platform. The usage text speaks of the platform modules in the plural,
     * yet they are all covered by the single launchPlatform call made here.
     */
    private final static class LaunchPlatformCommand extends AbstractCommand {
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud local launch-platform' - provisions and starts the Rumi platform modules");
            System.out.println("");
        }

        @Override
        final void help(String[] args) {
            printUsage();
        }

        @Override
        final void execute(String[] args) throws Exception {
            LocalProvisioner.create().launchPlatform();
        }
    }

    /**
     * Handler for start-platform. It takes no options.
     */
    private final static class StartPlatformCommand extends AbstractCommand {
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud local start-platform' - starts the Rumi platform modules");
            System.out.println("");
        }

        @Override
        final void help(String[] args) {
            printUsage();
        }

        @Override
        final void execute(String[] args) throws Exception {
            LocalProvisioner.create().startPlatform();
        }
    }

    /**
     * Handler for stop-platform. It takes no options.
     */
    private final static class StopPlatformCommand extends AbstractCommand {
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud local stop-platform' - stops the Rumi platform modules");
            System.out.println("");
        }

        @Override
        final void help(String[] args) {
            printUsage();
        }

        @Override
        final void execute(String[] args) throws Exception {
            LocalProvisioner.create().stopPlatform();
        }
    }

    /**
     * Handler for terminate-platform. It takes no options and closes the platform group.
     */
    private final static class TerminatePlatformCommand extends AbstractCommand {
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud local terminate-platform' - terminates the Rumi platform modules");
            System.out.println("");
        }

        @Override
        final void help(String[] args) {
            printUsage();
        }

        @Override
        final void execute(String[] args) throws Exception {
            LocalProvisioner.create().terminatePlatform();
        }
    }

    /**
     * Handler for launch-instance. It requires -n and -h, optionally turns a comma-separated -p
     * list into an int array, and chooses between two launchServiceInstance overloads depending on
     * whether ports were given.
     */
    private final static class LaunchServiceInstanceCommand extends AbstractCommand {
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud local launch-instance <args>' where args are:");
            System.out.println("          [{-n, --name the name of the service instance] (required)");
            System.out.println("          [{-h, --hostname the hostname for the service] (required)");
            System.out.println("          [{-p, --ports the comma separated set of service ports to expose] (default=null)");
            System.out.println("");
        }

        @Override
        final void help(String[] args) {
            printUsage();
        }

        @Override
        final void execute(String[] args) throws Exception {
             final CmdLineParser parser = new CmdLineParser();
             final CmdLineParser.Option nameOption = parser.addStringOption('n', "name");
             // Here -h means hostname, not help; help for this handler is reached only through the
             // dispatcher's help.
             final CmdLineParser.Option hostnameOption = parser.addStringOption('h', "hostname");
             final CmdLineParser.Option portsOption = parser.addStringOption('p', "ports");

             parser.parse(args);

             final String name = (String)parser.getOptionValue(nameOption, null);
             final String hostname = (String)parser.getOptionValue(hostnameOption, null);
             // Kept as raw text at this point, because it is split and converted only after the
             // required options are confirmed.
             final String commaSeparatedPorts = (String)parser.getOptionValue(portsOption, null);

             // Both name and hostname are required. If either is absent, usage is printed and -p
             // is never parsed, so a malformed port list goes unreported in that case.
             if ((name != null) && (hostname != null)) {
                 // A missing, empty or blank -p value selects the two-argument overload; for
                 // example, -p '  ' behaves as if -p had been left out.
                 if ((commaSeparatedPorts != null) && !commaSeparatedPorts.trim().isEmpty()) {
                     // For example, '8080, 9090' splits into '8080' and ' 9090', which are trimmed
                     // and parsed to {8080, 9090}. String.split drops trailing empty pieces, so
                     // '8080,' gives {8080}, but ',8080' or '8080,,9090' hands Integer.parseInt an
                     // empty string. That throws NumberFormatException, as does a non-numeric
                     // piece. Parsing happens before the provisioner is created, so a bad list
                     // fails before any provisioning call.
                     final int[] ports = Arrays.stream(commaSeparatedPorts.split(",")).map(String::trim).mapToInt(Integer::parseInt).toArray();
                     LocalProvisioner.create().launchServiceInstance(name, hostname, ports);
                 } else {
                     // Without ports, the two-argument overload is used and no port array is
                     // built.
                     LocalProvisioner.create().launchServiceInstance(name, hostname);
                 }
             } else {
                 printUsage();
             }
        }
    }

    /**
     * Handler for start-instance, which needs only -n. The same one-option shape is repeated in
     * stop-instance and terminate-instance, each with its own parser.
     */
    private final static class StartServiceInstanceCommand extends AbstractCommand {
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud local start-instance <args>' where args are:");
            System.out.println("          [{-n, --name the name of the service instance] (required)");
            System.out.println("");
        }

        @Override
        final void help(String[] args) {
            printUsage();
        }

        @Override
        final void execute(String[] args) throws Exception {
             final CmdLineParser parser = new CmdLineParser();
             final CmdLineParser.Option nameOption = parser.addStringOption('n', "name");

             // Any -h or -p given by mistake is unknown to this parser and makes parse throw.
             parser.parse(args);

             final String name = (String)parser.getOptionValue(nameOption, null);
             // Without -n, usage is printed and the call returns normally.
             if (name != null) {
                 LocalProvisioner.create().startServiceInstance(name);
             } else {
                 printUsage();
             }
        }
    }

    /**
     * Handler for stop-instance, whose only required option is -n.
     */
    private final static class StopServiceInstanceCommand extends AbstractCommand {
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud local stop-instance <args>' where args are:");
            System.out.println("          [{-n, --name the name of the service instance] (required)");
            System.out.println("");
        }

        @Override
        final void help(String[] args) {
            printUsage();
        }

        @Override
        final void execute(String[] args) throws Exception {
             final CmdLineParser parser = new CmdLineParser();
             final CmdLineParser.Option nameOption = parser.addStringOption('n', "name");

             parser.parse(args);

             // Null when -n is absent, which selects the usage branch below.
             final String name = (String)parser.getOptionValue(nameOption, null);
             if (name != null) {
                 LocalProvisioner.create().stopServiceInstance(name);
             } else {
                 printUsage();
             }
        }
    }

    /**
     * Handler for terminate-instance, whose only required option is -n.
     */
    private final static class TerminateServiceInstanceCommand extends AbstractCommand {
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud local terminate-instance <args>' where args are:");
            System.out.println("          [{-n, --name the name of the service instance] (required)");
            System.out.println("");
        }

        @Override
        final void help(String[] args) {
            printUsage();
        }

        @Override
        final void execute(String[] args) throws Exception {
             final CmdLineParser parser = new CmdLineParser();
             final CmdLineParser.Option nameOption = parser.addStringOption('n', "name");

             parser.parse(args);

             // The name is forwarded unchanged; it is not trimmed or lowercased here, unlike the
             // command word in the dispatcher.
             final String name = (String)parser.getOptionValue(nameOption, null);
             if (name != null) {
                 LocalProvisioner.create().terminateServiceInstance(name);
             } else {
                 printUsage();
             }
        }
    }

    /**
     * Handler for list-instances. It takes no options and prints nothing itself apart from help,
     * so any listing output comes from listInstances.
     */
    private final static class ListInstancesCommand extends AbstractCommand {
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud local list-instances' - lists all running containers in the local environment");
            System.out.println("");
        }

        @Override
        final void help(String[] args) {
            printUsage();
        }

        @Override
        final void execute(String[] args) throws Exception {
            LocalProvisioner.create().listInstances();
        }
    }

    /**
     * Handler for run-command. It needs the target name through -n and the command text through
     * -c, both forwarded unchanged to the provisioner.
     */
    private final static class RunCommandOnServiceInstanceCommand extends AbstractCommand {
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud local run-command <args>' where args are:");
            System.out.println("          [{-n, --name the name of the service container] (required)");
            System.out.println("          [{-c, --command the command to run] (required)");
            System.out.println("");
        }

        @Override
        final void help(String[] args) {
            printUsage();
        }

        @Override
        final void execute(String[] args) throws Exception {
             final CmdLineParser parser = new CmdLineParser();
             final CmdLineParser.Option nameOption = parser.addStringOption('n', "name");
             // The string option takes the next argument as its value, so a command containing
             // spaces must arrive as one argument, for example quoted by the shell.
             final CmdLineParser.Option commandOption = parser.addStringOption('c', "command");

             parser.parse(args);

             final String name = (String)parser.getOptionValue(nameOption, null);
             final String command = (String)parser.getOptionValue(commandOption, null);
             // Both options are required; if either is missing, usage is printed and nothing runs.
             if ((name != null) && (command != null)) {
                 LocalProvisioner.create().runCommandOnServiceInstance(name, command);
             } else {
                 printUsage();
             }
        }
    }

    /**
     * Handler for provision. Its only option, -b, is optional and picks which provisioning entry
     * point is used.
     */
    private final static class ProvisionCloudCommand extends AbstractCommand {
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud local provision <args>' where args are:");
            System.out.println("          [{-b, --message-broker the messaging broker to provision] (default=<no broker>)");
            System.out.println("                                 valid values: solace, kafka, activemq");
            System.out.println("");
        }

        @Override
        final void help(String[] args) {
            printUsage();
        }

        @Override
        final void execute(String[] args) throws Exception {
             final CmdLineParser parser = new CmdLineParser();
             // The long form is --message-broker, and the short form is -b.
             final CmdLineParser.Option messageBrokerOption = parser.addStringOption('b', "message-broker");

             parser.parse(args);

             final String messageBroker = (String)parser.getOptionValue(messageBrokerOption, null);
             // Any -b text is forwarded unchanged and not lowercased. It is not checked here
             // against the values listed in the usage text; that is left to
             // provisionEnvironmentWithMessageBroker.
             if (messageBroker != null) {
                 LocalProvisioner.create().provisionEnvironmentWithMessageBroker(messageBroker);
             } else {
                 // With no -b, the broker-less entry point is used.
                 LocalProvisioner.create().provisionEnvironment();
             }
        }
    }

    /**
     * Handler for deploy. It turns the required -x path into a File and passes it on.
     */
    private final static class DeploySystemCommand extends AbstractCommand {
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud local deploy <args>' where args are:");
            System.out.println("          [{-x, --xar the xar file to deploy] (required)");
            System.out.println("");
        }

        @Override
        final void help(String[] args) {
            printUsage();
        }

        @Override
        final void execute(String[] args) throws Exception {
             final CmdLineParser parser = new CmdLineParser();
             final CmdLineParser.Option xarOption = parser.addStringOption('x', "xar");

             parser.parse(args);

             final String xarPath = (String)parser.getOptionValue(xarOption, null);
             if (xarPath != null) {
                 // java.io.File resolves a relative path against the process working directory.
                 // The file's existence is not checked before the call.
                 LocalProvisioner.create().deploySystem(new File(xarPath));
             } else {
                 printUsage();
             }
        }
    }

    /**
     * Handler for configure. It needs all three of -s, -k and -v and forwards them as strings.
     */
    private final static class UpdateCloudConfigCommand extends AbstractCommand {
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud local configure <args>' where args are:");
            System.out.println("          [{-s, --section the configuration section] (required)");
            System.out.println("          [{-k, --key the property key] (required)");
            System.out.println("          [{-v, --value the property value (use 'null' to remove)] (required)");
            System.out.println("");
        }

        @Override
        final void help(String[] args) {
            printUsage();
        }

        @Override
        final void execute(String[] args) throws Exception {
             final CmdLineParser parser = new CmdLineParser();
             final CmdLineParser.Option sectionOption = parser.addStringOption('s', "section");
             final CmdLineParser.Option keyOption = parser.addStringOption('k', "key");
             final CmdLineParser.Option valueOption = parser.addStringOption('v', "value");

             parser.parse(args);

             final String section = (String)parser.getOptionValue(sectionOption, null);
             final String key = (String)parser.getOptionValue(keyOption, null);
             // Typing the word null yields the four-letter string, not a Java null, so it passes
             // the check below and is forwarded unchanged; the usage text assigns it the meaning
             // of removal.
             final String value = (String)parser.getOptionValue(valueOption, null);

             // Any one of the three being absent prints usage instead of calling updateConfig.
             if ((section != null) && (key != null) && (value != null)) {
                 LocalProvisioner.create().updateConfig(section, key, value);
             } else {
                 printUsage();
             }
        }
    }

    /**
     * Handler for start, which covers the whole local environment through startEnvironment. It
     * takes no options.
     */
    private final static class StartCloudCommand extends AbstractCommand {
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud local start' - starts all services in the local private cloud");
            System.out.println("");
        }

        @Override
        final void help(String[] args) {
            printUsage();
        }

        @Override
        final void execute(String[] args) throws Exception {
            LocalProvisioner.create().startEnvironment();
        }
    }

    /**
     * Handler for stop, which covers the whole local environment through stopEnvironment. It takes
     * no options.
     */
    private final static class StopCloudCommand extends AbstractCommand {
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud local stop' - stops all services in the local private cloud");
            System.out.println("");
        }

        @Override
        final void help(String[] args) {
            printUsage();
        }

        @Override
        final void execute(String[] args) throws Exception {
            LocalProvisioner.create().stopEnvironment();
        }
    }

    /**
     * Handler for deprovision. It takes no options and asks for no confirmation before calling
     * deprovisionEnvironment.
     */
    private final static class DeprovisionCloudCommand extends AbstractCommand {
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud local deprovision' - deprovisions the local private cloud");
            System.out.println("");
        }

        @Override
        final void help(String[] args) {
            printUsage();
        }

        @Override
        final void execute(String[] args) throws Exception {
            LocalProvisioner.create().deprovisionEnvironment();
        }
    }

    /**
     * Set of top-level local commands
     */
    private final static Set<String> commands = Stream.of(
        "launch-admin",
        "run-admin-script",
        "start-admin",
        "stop-admin",
        "terminate-admin",
        "launch-monitor",
        "start-monitor",
        "stop-monitor",
        "terminate-monitor",
        "launch-solace",
        "start-solace",
        "stop-solace",
        "terminate-solace",
        "launch-kafka",
        "start-kafka",
        "stop-kafka",
        "terminate-kafka",
        "launch-amq",
        "start-amq",
        "stop-amq",
        "terminate-amq",
        "launch-platform",
        "start-platform",
        "stop-platform",
        "terminate-platform",
        "launch-instance",
        "run-command",
        "start-instance",
        "stop-instance",
        "terminate-instance",
        "list-instances",
        "provision",
        "deploy",
        "configure",
        "start",
        "stop",
        "deprovision"
    ).collect(Collectors.toCollection(HashSet::new));

    /**
     * The list is written by hand and not generated from the commands set, so a new command
     * appears here only if it is added by hand.
     */
    private final void printTopLevelUsage() {
        System.out.println("");
        System.out.println("      Rumi 'cloud local' commands:");
        System.out.println("");
        System.out.println("         launch-admin           Provision and start the Rumi admin module");
        System.out.println("         run-admin-script       Run a Rumi admin script");
        System.out.println("         start-admin            Start the Rumi admin module");
        System.out.println("         stop-admin             Stop the Rumi admin module");
        System.out.println("         terminate-admin        Terminate the Rumi admin module");
        System.out.println("         launch-monitor         Provision and start the Rumi monitor module");
        System.out.println("         start-monitor          Start the Rumi monitor module");
        System.out.println("         stop-monitor           Stop the Rumi monitor module");
        System.out.println("         terminate-monitor      Terminate the Rumi monitor module");
        System.out.println("         launch-solace          Provision and start the Solace broker");
        System.out.println("         start-solace           Start the Solace broker");
        System.out.println("         stop-solace            Stop the Solace broker");
        System.out.println("         terminate-solace       Terminate the Solace broker");
        System.out.println("         launch-kafka           Provision and start the Kafka broker");
        System.out.println("         start-kafka            Start the Kafka broker");
        System.out.println("         stop-kafka             Stop the Kafka broker");
        System.out.println("         terminate-kafka        Terminate the Kafka broker");
        System.out.println("         launch-amq             Provision and start the ActiveMQ broker");
        System.out.println("         start-amq              Start the ActiveMQ broker");
        System.out.println("         stop-amq               Stop the ActiveMQ broker");
        System.out.println("         terminate-amq          Terminate the ActiveMQ broker");
        System.out.println("         launch-platform        Provision and start the Rumi platform modules");
        System.out.println("         start-platform         Start the Rumi platform modules");
        System.out.println("         stop-platform          Stop the Rumi platform modules");
        System.out.println("         terminate-platform     Terminate the Rumi platform modules");
        System.out.println("         launch-instance        Provision and start a Rumi service instance");
        System.out.println("         run-command            Run a command on a Rumi service instance");
        System.out.println("         start-instance         Start a Rumi service instance");
        System.out.println("         stop-instance          Stop a Rumi service instance");
        System.out.println("         terminate-instance     Terminate a Rumi service instance");
        System.out.println("         list-instances         List instances provisioned by Rumi");
        System.out.println("         provision              Provision a local Rumi private cloud");
        System.out.println("         deploy                 Deploy a Rumi system to the local private cloud");
        System.out.println("         configure              Update a configuration property in the local private cloud");
        System.out.println("         start                  Start all services in the local private cloud");
        System.out.println("         stop                   Stop all services in the local private cloud");
        System.out.println("         deprovision            Deprovision the local Rumi private cloud");
        System.out.println("");
        // Refers the user to the help path, which reaches this class's help with the command name
        // as the first argument.
        System.out.println("      Run 'rumi help cloud local <command>' for help on a specific command");
        System.out.println("");
    }

    /**
     * Maps an already lowercased name to a new handler instance by exact, case-sensitive
     * comparison, returning on the first match.
     */
    private final static AbstractCommand commandHandler(final String command) {
        if (command.equals("launch-admin"))
            return new LaunchAdminCommand();
        if (command.equals("run-admin-script"))
            return new RunAdminScriptCommand();
        if (command.equals("start-admin"))
            return new StartAdminCommand();
        if (command.equals("stop-admin"))
            return new StopAdminCommand();
        if (command.equals("terminate-admin"))
            return new TerminateAdminCommand();
        if (command.equals("launch-monitor"))
            return new LaunchMonitorCommand();
        if (command.equals("start-monitor"))
            return new StartMonitorCommand();
        if (command.equals("stop-monitor"))
            return new StopMonitorCommand();
        if (command.equals("terminate-monitor"))
            return new TerminateMonitorCommand();
        if (command.equals("launch-solace"))
            return new LaunchSolaceCommand();
        if (command.equals("start-solace"))
            return new StartSolaceCommand();
        if (command.equals("stop-solace"))
            return new StopSolaceCommand();
        if (command.equals("terminate-solace"))
            return new TerminateSolaceCommand();
        if (command.equals("launch-kafka"))
            return new LaunchKafkaCommand();
        if (command.equals("start-kafka"))
            return new StartKafkaCommand();
        if (command.equals("stop-kafka"))
            return new StopKafkaCommand();
        if (command.equals("terminate-kafka"))
            return new TerminateKafkaCommand();
        if (command.equals("launch-amq"))
            return new LaunchActiveMQCommand();
        if (command.equals("start-amq"))
            return new StartActiveMQCommand();
        if (command.equals("stop-amq"))
            return new StopActiveMQCommand();
        if (command.equals("terminate-amq"))
            return new TerminateActiveMQCommand();
        if (command.equals("launch-platform"))
            return new LaunchPlatformCommand();
        if (command.equals("start-platform"))
            return new StartPlatformCommand();
        if (command.equals("stop-platform"))
            return new StopPlatformCommand();
        if (command.equals("terminate-platform"))
            return new TerminatePlatformCommand();
        if (command.equals("launch-instance"))
            return new LaunchServiceInstanceCommand();
        if (command.equals("run-command"))
            return new RunCommandOnServiceInstanceCommand();
        if (command.equals("start-instance"))
            return new StartServiceInstanceCommand();
        if (command.equals("stop-instance"))
            return new StopServiceInstanceCommand();
        if (command.equals("terminate-instance"))
            return new TerminateServiceInstanceCommand();
        if (command.equals("list-instances"))
            return new ListInstancesCommand();
        if (command.equals("provision"))
            return new ProvisionCloudCommand();
        if (command.equals("deploy"))
            return new DeploySystemCommand();
        if (command.equals("configure"))
            return new UpdateCloudConfigCommand();
        if (command.equals("start"))
            return new StartCloudCommand();
        if (command.equals("stop"))
            return new StopCloudCommand();
        if (command.equals("deprovision"))
            return new DeprovisionCloudCommand();
        // Not reached from help or execute as long as every name in the commands set also has a
        // branch above. A name added to the set but not here would reach this throw, and a direct
        // caller passing an unlisted name also gets IllegalArgumentException.
        throw new IllegalArgumentException("unknown command '" + command + "'");
    }

    /**
     * Prints help for one subcommand or, failing that, the full list. Only the first element is
     * used, and the rest are ignored.
     */
    @Override
    final void help(String[] args) {
        if (args.length > 0) {
            // Lowercased so that 'Deploy' finds the same handler as 'deploy'; every name in the
            // set is lowercase.
            final String command = args[0].toLowerCase();
            if (commands.contains(command)) {
                // Passing null is harmless only because each nested help ignores its argument.
                commandHandler(command).help(null);
            } else {
                // An unrecognised name falls back to the full command list rather than reporting
                // an error.
                printTopLevelUsage();
            }
        } else {
            printTopLevelUsage();
        }
    }

    /**
     * Runs a subcommand. An empty argument list or an unknown first word prints the top-level
     * usage and returns normally.
     */
    @Override
    final void execute(String[] args) throws Exception {
        if (args.length > 0) {
            final String command = args[0].toLowerCase();
            // Membership is checked before commandHandler so that a mistyped name, such as
            // 'lauch-admin', prints the command list instead of throwing IllegalArgumentException.
            if (commands.contains(command)) {
                // Strips the command word; for example, {'launch-instance','-n','svc','-h','web1'}
                // becomes {'-n','svc','-h','web1'} for the handler's parser. A lone name passes an
                // empty array, never null.
                commandHandler(command).execute(args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[0]);
            } else {
                printTopLevelUsage();
            }
        } else {
            printTopLevelUsage();
        }
    }
}
