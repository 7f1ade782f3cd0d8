/*
 * Routes the "cloud local" subcommands of a command-line tool to small nested handler classes,
 * each of which prints its own usage from help and, from execute, makes one call on the object
 * returned by LocalProvisioner.create(). The outer execute and help lower-case the first argument,
 * check it against the commands set, obtain a handler from commandHandler and pass it the
 * remaining arguments. Handlers that take options parse them with a jargs CmdLineParser and print
 * their usage instead of acting when a required option is absent. No handler keeps state between
 * calls; commandHandler builds a new one for every dispatch. An empty, unknown or help-only first
 * argument prints the top-level usage rather than raising an error.
 */
package com.prilavia.cli.cloud.local;

import com.prilavia.cli.AbstractCommand;
import com.prilavia.cloud.local.LocalProvisioner;

import jargs.gnu.CmdLineParser;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class LocalCommand extends AbstractCommand {

  /**
   * Takes no options: execute never looks at its args, so any extra tokens after launch-admin are
   * accepted without complaint and the single launchAdmin call is made regardless.
   */
  private static final class LaunchAdminCommand extends AbstractCommand {

    /**
     * Every usage block in this class is framed by empty lines so it stands apart from surrounding
     * console output; help prints it whatever args it receives.
     */
    private static final void printUsage() {
      System.out.println("");
      System.out.println("      'rumi cloud local launch-admin' - provisions and starts the Rumi admin module");
      System.out.println("");
    }

    @Override
    public final void help(String[] args) {
      printUsage();
    }

    @Override
    public final void execute(String[] args) throws Exception {
      LocalProvisioner.create().launchAdmin();
    }
  }

  /**
   * The only admin handler that takes options, needing a system name and a script name, with an
   * optional parameter string handed on unparsed.
   */
  private static final class RunAdminScriptCommand extends AbstractCommand {

    private static final void printUsage() {
      System.out.println("");
      System.out.println("      'rumi cloud local run-admin-script <args>' where args are:");
      System.out.println("          [{-s, --system the name of the system whose script to run] (required)");
      System.out.println("          [{-i, --script the script to run] (required)");
      System.out.println("          [{-a, --params the script params in key1=val1,key2=val2,...,keyN=valN format] (default=null)");
      System.out.println("");
    }

    @Override
    public final void help(String[] args) {
      printUsage();
    }

    @Override
    public final void execute(String[] args) throws Exception {
      // A new parser is built on every call, so option registrations never pile up across
      // invocations of the same handler.
      final CmdLineParser parser = new CmdLineParser();
      final CmdLineParser.Option systemOption = parser.addStringOption('s', "system");
      final CmdLineParser.Option scriptOption = parser.addStringOption('i', "script");
      final CmdLineParser.Option paramsOption = parser.addStringOption('a', "params");

      // jargs parse throws an option exception on an unrecognized flag or a flag missing its
      // value, and execute lets it propagate since it declares throws Exception.
      parser.parse(args);

      // getOptionValue with a null default returns null for an option that was not given, which is
      // what the required-option check below relies on.
      final String system = (String) parser.getOptionValue(systemOption, null);
      final String script = (String) parser.getOptionValue(scriptOption, null);
      final String params = (String) parser.getOptionValue(paramsOption, null);

      // Both system and script are required; with only -s sysA given, script is null, the usage is
      // printed and nothing runs, with no exception or error status raised here.
      if(system != null && script != null) {
        // params may be null here, and its key1=val1,... format is not checked in this method; the
        // string reaches runAdminScript exactly as typed.
        LocalProvisioner.create().runAdminScript(system, script, params);
      } else {
        printUsage();
      }
    }
  }

  /**
   * Calls startAdmin directly; this handler does not check that launch-admin was run earlier.
   */
  private static final class StartAdminCommand extends AbstractCommand {

    private static final void printUsage() {
      System.out.println("");
      System.out.println("      'rumi cloud local start-admin' - starts the Rumi admin module");
      System.out.println("");
    }

    @Override
    public final void help(String[] args) {
      printUsage();
    }

    @Override
    public final void execute(String[] args) throws Exception {
      LocalProvisioner.create().startAdmin();
    }
  }

  /**
   * Option-free like the other admin lifecycle commands; any arguments after stop-admin are
   * ignored.
   */
  private static final class StopAdminCommand extends AbstractCommand {

    private static final void printUsage() {
      System.out.println("");
      System.out.println("      'rumi cloud local stop-admin' - stops the Rumi admin module");
      System.out.println("");
    }

    @Override
    public final void help(String[] args) {
      printUsage();
    }

    @Override
    public final void execute(String[] args) throws Exception {
      LocalProvisioner.create().stopAdmin();
    }
  }

  /**
   * Another option-free handler; the difference between stopping and terminating lives entirely in
   * the provisioner method called.
   */
  private static final class TerminateAdminCommand extends AbstractCommand {

    private static final void printUsage() {
      System.out.println("");
      System.out.println("      'rumi cloud local terminate-admin' - terminates the Rumi admin module");
      System.out.println("");
    }

    @Override
    public final void help(String[] args) {
      printUsage();
    }

    @Override
    public final void execute(String[] args) throws Exception {
      LocalProvisioner.create().terminateAdmin();
    }
  }

  /**
   * The four monitor handlers mirror the admin lifecycle handlers one to one, differing only in
   * the provisioner method called; the monitor has no script-running counterpart.
   */
  private static final class LaunchMonitorCommand extends AbstractCommand {

    private static final void printUsage() {
      System.out.println("");
      System.out.println("      'rumi cloud local launch-monitor' - provisions and starts the Rumi monitor module");
      System.out.println("");
    }

    @Override
    public final void help(String[] args) {
      printUsage();
    }

    @Override
    public final void execute(String[] args) throws Exception {
      LocalProvisioner.create().launchMonitor();
    }
  }

  private static final class StartMonitorCommand extends AbstractCommand {

    private static final void printUsage() {
      System.out.println("");
      System.out.println("      'rumi cloud local start-monitor' - starts the Rumi monitor module");
      System.out.println("");
    }

    @Override
    public final void help(String[] args) {
      printUsage();
    }

    @Override
    public final void execute(String[] args) throws Exception {
      LocalProvisioner.create().startMonitor();
    }
  }

  private static final class StopMonitorCommand extends AbstractCommand {

    private static final void printUsage() {
      System.out.println("");
      System.out.println("      'rumi cloud local stop-monitor' - stops the Rumi monitor module");
      System.out.println("");
    }

    @Override
    public final void help(String[] args) {
      printUsage();
    }

    @Override
    public final void execute(String[] args) throws Exception {
      LocalProvisioner.create().stopMonitor();
    }
  }

  private static final class TerminateMonitorCommand extends AbstractCommand {

    private static final void printUsage() {
      System.out.println("");
      System.out.println("      'rumi cloud local terminate-monitor' - terminates the Rumi monitor module");
      System.out.println("");
    }

    @Override
    public final void help(String[] args) {
      printUsage();
    }

    @Override
    public final void execute(String[] args) throws Exception {
      LocalProvisioner.create().terminateMonitor();
    }
  }

  /**
   * Broker handlers use short names on the command line (solace, kafka, amq) but call the matching
   * ...Broker methods on the provisioner; none of them takes options.
   */
  private static final class LaunchSolaceCommand extends AbstractCommand {

    private static final void printUsage() {
      System.out.println("");
      System.out.println("      'rumi cloud local launch-solace' - provisions and starts the Solace broker");
      System.out.println("");
    }

    @Override
    public final void help(String[] args) {
      printUsage();
    }

    @Override
    public final void execute(String[] args) throws Exception {
      LocalProvisioner.create().launchSolaceBroker();
    }
  }

  private static final class StartSolaceCommand extends AbstractCommand {

    private static final void printUsage() {
      System.out.println("");
      System.out.println("      'rumi cloud local start-solace' - starts the Solace broker");
      System.out.println("");
    }

    @Override
    public final void help(String[] args) {
      printUsage();
    }

    @Override
    public final void execute(String[] args) throws Exception {
      LocalProvisioner.create().startSolaceBroker();
    }
  }

  private static final class StopSolaceCommand extends AbstractCommand {

    private static final void printUsage() {
      System.out.println("");
      System.out.println("      'rumi cloud local stop-solace' - stops the Solace broker");
      System.out.println("");
    }

    @Override
    public final void help(String[] args) {
      printUsage();
    }

    @Override
    public final void execute(String[] args) throws Exception {
      LocalProvisioner.create().stopSolaceBroker();
    }
  }

  private static final class TerminateSolaceCommand extends AbstractCommand {

    private static final void printUsage() {
      System.out.println("");
      System.out.println("      'rumi cloud local terminate-solace' - terminates the Solace broker");
      System.out.println("");
    }

    @Override
    public final void help(String[] args) {
      printUsage();
    }

    @Override
    public final void execute(String[] args) throws Exception {
      LocalProvisioner.create().terminateSolaceBroker();
    }
  }

  /**
   * Kafka lifecycle handlers follow the same launch, start, stop, terminate pattern as the Solace
   * ones.
   */
  private static final class LaunchKafkaCommand extends AbstractCommand {

    private static final void printUsage() {
      System.out.println("");
      System.out.println("      'rumi cloud local launch-kafka' - provisions and starts the Kafka broker");
      System.out.println("");
    }

    @Override
    public final void help(String[] args) {
      printUsage();
    }

    @Override
    public final void execute(String[] args) throws Exception {
      LocalProvisioner.create().launchKafkaBroker();
    }
  }

  private static final class StartKafkaCommand extends AbstractCommand {

    private static final void printUsage() {
      System.out.println("");
      System.out.println("      'rumi cloud local start-kafka' - starts the Kafka broker");
      System.out.println("");
    }

    @Override
    public final void help(String[] args) {
      printUsage();
    }

    @Override
    public final void execute(String[] args) throws Exception {
      LocalProvisioner.create().startKafkaBroker();
    }
  }

  private static final class StopKafkaCommand extends AbstractCommand {

    private static final void printUsage() {
      System.out.println("");
      System.out.println("      'rumi cloud local stop-kafka' - stops the Kafka broker");
      System.out.println("");
    }

    @Override
    public final void help(String[] args) {
      printUsage();
    }

    @Override
    public final void execute(String[] args) throws Exception {
      LocalProvisioner.create().stopKafkaBroker();
    }
  }

  private static final class TerminateKafkaCommand extends AbstractCommand {

    private static final void printUsage() {
      System.out.println("");
      System.out.println("      'rumi cloud local terminate-kafka' - terminates the Kafka broker");
      System.out.println("");
    }

    @Override
    public final void help(String[] args) {
      printUsage();
    }

    @Override
    public final void execute(String[] args) throws Exception {
      LocalProvisioner.create().terminateKafkaBroker();
    }
  }

  /**
   * Registered under the name launch-amq, while the provision command's usage lists activemq as
   * the broker value, so the two spellings are not interchangeable at the command line.
   */
  private static final class LaunchActiveMQCommand extends AbstractCommand {

    private static final void printUsage() {
      System.out.println("");
      System.out.println("      'rumi cloud local launch-amq' - provisions and starts the ActiveMQ broker");
      System.out.println("");
    }

    @Override
    public final void help(String[] args) {
      printUsage();
    }

    @Override
    public final void execute(String[] args) throws Exception {
      LocalProvisioner.create().launchActiveMQBroker();
    }
  }

  private static final class StartActiveMQCommand extends AbstractCommand {

    private static final void printUsage() {
      System.out.println("");
      System.out.println("      'rumi cloud local start-amq' - starts the ActiveMQ broker");
      System.out.println("");
    }

    @Override
    public final void help(String[] args) {
      printUsage();
    }

    @Override
    public final void execute(String[] args) throws Exception {
      LocalProvisioner.create().startActiveMQBroker();
    }
  }

  private static final class StopActiveMQCommand extends AbstractCommand {

    private static final void printUsage() {
      System.out.println("");
      System.out.println("      'rumi cloud local stop-amq' - stops the ActiveMQ broker");
      System.out.println("");
    }

    @Override
    public final void help(String[] args) {
      printUsage();
    }

    @Override
    public final void execute(String[] args) throws Exception {
      LocalProvisioner.create().stopActiveMQBroker();
    }
  }

  private static final class TerminateActiveMQCommand extends AbstractCommand {

    private static final void printUsage() {
      System.out.println("");
      System.out.println("      'rumi cloud local terminate-amq' - terminates the ActiveMQ broker");
      System.out.println("");
    }

    @Override
    public final void help(String[] args) {
      printUsage();
    }

    @Override
    public final void execute(String[] args) throws Exception {
      LocalProvisioner.create().terminateActiveMQBroker();
    }
  }

  /**
   * Platform handlers act on the platform modules as a group through single provisioner calls and,
   * like the other lifecycle handlers, take no options.
   */
  private static final class LaunchPlatformCommand extends AbstractCommand {

    private static final void printUsage() {
      System.out.println("");
      System.out.println("      'rumi cloud local launch-platform' - provisions and starts the Rumi platform modules");
      System.out.println("");
    }

    @Override
    public final void help(String[] args) {
      printUsage();
    }

    @Override
    public final void execute(String[] args) throws Exception {
      LocalProvisioner.create().launchPlatform();
    }
  }

  private static final class StartPlatformCommand extends AbstractCommand {

    private static final void printUsage() {
      System.out.println("");
      System.out.println("      'rumi cloud local start-platform' - starts the Rumi platform modules");
      System.out.println("");
    }

    @Override
    public final void help(String[] args) {
      printUsage();
    }

    @Override
    public final void execute(String[] args) throws Exception {
      LocalProvisioner.create().startPlatform();
    }
  }

  private static final class StopPlatformCommand extends AbstractCommand {

    private static final void printUsage() {
      System.out.println("");
      System.out.println("      'rumi cloud local stop-platform' - stops the Rumi platform modules");
      System.out.println("");
    }

    @Override
    public final void help(String[] args) {
      printUsage();
    }

    @Override
    public final void execute(String[] args) throws Exception {
      LocalProvisioner.create().stopPlatform();
    }
  }

  private static final class TerminatePlatformCommand extends AbstractCommand {

    private static final void printUsage() {
      System.out.println("");
      System.out.println("      'rumi cloud local terminate-platform' - terminates the Rumi platform modules");
      System.out.println("");
    }

    @Override
    public final void help(String[] args) {
      printUsage();
    }

    @Override
    public final void execute(String[] args) throws Exception {
      LocalProvisioner.create().terminatePlatform();
    }
  }

  /**
   * Needs a name and a hostname; the optional port list selects which launchServiceInstance
   * overload is called.
   */
  private static final class LaunchServiceInstanceCommand extends AbstractCommand {

    private static final void printUsage() {
      System.out.println("");
      System.out.println("      'rumi cloud local launch-instance <args>' where args are:");
      System.out.println("          [{-n, --name the name of the service instance] (required)");
      System.out.println("          [{-t, --hostname the hostname for the service] (required)");
      System.out.println("          [{-p, --ports the comma separated set of service ports to expose] (default=null)");
      System.out.println("");
    }

    @Override
    public final void help(String[] args) {
      printUsage();
    }

    @Override
    public final void execute(String[] args) throws Exception {
      // Options are matched by short or long form, so -n svc and --name svc are equivalent.
      final CmdLineParser parser = new CmdLineParser();
      final CmdLineParser.Option nameOption = parser.addStringOption('n', "name");
      final CmdLineParser.Option hostnameOption = parser.addStringOption('t', "hostname");
      final CmdLineParser.Option portsOption = parser.addStringOption('p', "ports");

      parser.parse(args);

      final String name = (String) parser.getOptionValue(nameOption, null);
      final String hostname = (String) parser.getOptionValue(hostnameOption, null);
      final String commaSeparatedPorts = (String) parser.getOptionValue(portsOption, null);

      // Both name and hostname are required; missing either prints the usage and skips
      // provisioning entirely, even if ports were supplied.
      if(name != null && hostname != null) {
        // A blank ports value such as -p "  " is treated like no ports at all and goes to the
        // two-argument overload, avoiding an Integer.parseInt("") failure.
        if(commaSeparatedPorts != null && commaSeparatedPorts.trim().isEmpty() == false) {
          // Example: "8080, 9090" splits to "8080" and " 9090", trims and parses to {8080, 9090};
          // "80," gives {80} since split drops trailing empty strings, but ",80" yields an empty
          // first element and a NumberFormatException, as does any non-numeric entry.
          final int[] ports = Arrays.stream(commaSeparatedPorts.split(","))
            .map(String::trim)
            .mapToInt(Integer::parseInt)
            .toArray();
          // Ports are passed as parsed, with no range or duplicate check here, so "80,80" arrives
          // as {80, 80}.
          LocalProvisioner.create().launchServiceInstance(name, hostname, ports);
        } else {
          // Reached when -p is absent or blank; the port choice for this overload is made by the
          // provisioner.
          LocalProvisioner.create().launchServiceInstance(name, hostname);
        }
      } else {
        printUsage();
      }
    }
  }

  /**
   * Start, stop and terminate for an instance each need only the instance name; no hostname or
   * ports are read.
   */
  private static final class StartServiceInstanceCommand extends AbstractCommand {

    private static final void printUsage() {
      System.out.println("");
      System.out.println("      'rumi cloud local start-instance <args>' where args are:");
      System.out.println("          [{-n, --name the name of the service instance] (required)");
      System.out.println("");
    }

    @Override
    public final void help(String[] args) {
      printUsage();
    }

    @Override
    public final void execute(String[] args) throws Exception {
      final CmdLineParser parser = new CmdLineParser();
      final CmdLineParser.Option nameOption = parser.addStringOption('n', "name");

      parser.parse(args);

      final String name = (String) parser.getOptionValue(nameOption, null);

      // With no name the usage is printed and startServiceInstance is never called.
      if(name != null) {
        LocalProvisioner.create().startServiceInstance(name);
      } else {
        printUsage();
      }
    }
  }

  /**
   * Same single required option as start-instance; a missing -n prints usage instead of stopping
   * anything.
   */
  private static final class StopServiceInstanceCommand extends AbstractCommand {

    private static final void printUsage() {
      System.out.println("");
      System.out.println("      'rumi cloud local stop-instance <args>' where args are:");
      System.out.println("          [{-n, --name the name of the service instance] (required)");
      System.out.println("");
    }

    @Override
    public final void help(String[] args) {
      printUsage();
    }

    @Override
    public final void execute(String[] args) throws Exception {
      final CmdLineParser parser = new CmdLineParser();
      final CmdLineParser.Option nameOption = parser.addStringOption('n', "name");

      parser.parse(args);

      final String name = (String) parser.getOptionValue(nameOption, null);

      // The name is passed exactly as given; no trimming or lower-casing is applied to it.
      if(name != null) {
        LocalProvisioner.create().stopServiceInstance(name);
      } else {
        printUsage();
      }
    }
  }

  /**
   * Mirrors stop-instance but calls terminateServiceInstance; the name check below guards the call
   * the same way.
   */
  private static final class TerminateServiceInstanceCommand extends AbstractCommand {

    private static final void printUsage() {
      System.out.println("");
      System.out.println("      'rumi cloud local terminate-instance <args>' where args are:");
      System.out.println("          [{-n, --name the name of the service instance] (required)");
      System.out.println("");
    }

    @Override
    public final void help(String[] args) {
      printUsage();
    }

    @Override
    public final void execute(String[] args) throws Exception {
      final CmdLineParser parser = new CmdLineParser();
      final CmdLineParser.Option nameOption = parser.addStringOption('n', "name");

      parser.parse(args);

      final String name = (String) parser.getOptionValue(nameOption, null);
      // A null name prints the usage; an empty string given as -n "" is not null and is passed to
      // the provisioner as is.
      if(name != null) {
        LocalProvisioner.create().terminateServiceInstance(name);
      } else {
        printUsage();
      }
    }
  }

  /**
   * Takes no options and calls listInstances, which is responsible for all of the output this
   * command produces.
   */
  private static final class ListInstancesCommand extends AbstractCommand {

    private static final void printUsage() {
      System.out.println("");
      System.out.println("      'rumi cloud local list-instances' - lists all running containers in the local environment");
      System.out.println("");
    }

    @Override
    public final void help(String[] args) {
      printUsage();
    }

    @Override
    public final void execute(String[] args) throws Exception {
      LocalProvisioner.create().listInstances();
    }
  }

  /**
   * Runs a command inside a named service container; both options are required.
   */
  private static final class RunCommandOnServiceInstanceCommand extends AbstractCommand {

    private static final void printUsage() {
      System.out.println("");
      System.out.println("      'rumi cloud local run-command <args>' where args are:");
      System.out.println("          [{-n, --name the name of the service container] (required)");
      System.out.println("          [{-c, --command the command to run] (required)");
      System.out.println("");
    }

    @Override
    public final void help(String[] args) {
      printUsage();
    }

    @Override
    public final void execute(String[] args) throws Exception {
      final CmdLineParser parser = new CmdLineParser();
      final CmdLineParser.Option nameOption = parser.addStringOption('n', "name");
      final CmdLineParser.Option commandOption = parser.addStringOption('c', "command");

      parser.parse(args);

      // Only the single token after -c becomes the command, so a command containing spaces must
      // arrive as one quoted argument from the shell.
      final String name = (String) parser.getOptionValue(nameOption, null);
      final String command = (String) parser.getOptionValue(commandOption, null);

      // Missing either name or command prints usage; the command text is not inspected or split
      // before being handed to runCommandOnServiceInstance.
      if(name != null && command != null) {
        LocalProvisioner.create().runCommandOnServiceInstance(name, command);
      } else {
        printUsage();
      }
    }
  }

  /**
   * Provisions the environment, optionally with one message broker chosen by -b; unlike most
   * handlers here, no option is required.
   */
  private static final class ProvisionCloudCommand extends AbstractCommand {

    private static final void printUsage() {
      System.out.println("");
      System.out.println("      'rumi cloud local provision <args>' where args are:");
      System.out.println("          [{-b, --message-broker the messaging broker to provision] (default=<no broker>)");
      System.out.println("                                 valid values: solace, kafka, activemq");
      System.out.println("");
    }

    @Override
    public final void help(String[] args) {
      printUsage();
    }

    @Override
    public final void execute(String[] args) throws Exception {
      final CmdLineParser parser = new CmdLineParser();
      final CmdLineParser.Option messageBrokerOption = parser.addStringOption('b', "message-broker");

      parser.parse(args);

      final String messageBroker = (String) parser.getOptionValue(messageBrokerOption, null);
      // The broker name is forwarded unvalidated and with its original case, so checking it
      // against solace, kafka or activemq happens inside provisionEnvironmentWithMessageBroker if
      // anywhere.
      if(messageBroker != null) {
        LocalProvisioner.create().provisionEnvironmentWithMessageBroker(messageBroker);
      } else {
        // With no -b the environment is provisioned without a broker, matching the "<no broker>"
        // default in the usage text.
        LocalProvisioner.create().provisionEnvironment();
      }
    }
  }

  /**
   * Deploys a system from a xar file whose path is given with -x.
   */
  private static final class DeploySystemCommand extends AbstractCommand {

    private static final void printUsage() {
      System.out.println("");
      System.out.println("      'rumi cloud local deploy <args>' where args are:");
      System.out.println("          [{-x, --xar the xar file to deploy] (required)");
      System.out.println("");
    }

    @Override
    public final void help(String[] args) {
      printUsage();
    }

    @Override
    public final void execute(String[] args) throws Exception {
      final CmdLineParser parser = new CmdLineParser();
      final CmdLineParser.Option xarOption = parser.addStringOption('x', "xar");

      parser.parse(args);

      final String xarPath = (String) parser.getOptionValue(xarOption, null);
      if(xarPath != null) {
        // The path is wrapped in a File without checking here that it exists or is readable, so a
        // bad path surfaces only from deploySystem.
        LocalProvisioner.create().deploySystem(new File(xarPath));
      } else {
        printUsage();
      }
    }
  }

  /**
   * Sets one configuration property identified by section and key; all three options are required.
   */
  private static final class UpdateCloudConfigCommand extends AbstractCommand {

    private static final void printUsage() {
      System.out.println("");
      System.out.println("      'rumi cloud local configure <args>' where args are:");
      System.out.println("          [{-s, --section the configuration section] (required)");
      System.out.println("          [{-k, --key the property key] (required)");
      System.out.println("          [{-v, --value the property value (use 'null' to remove)] (required)");
      System.out.println("");
    }

    @Override
    public final void help(String[] args) {
      printUsage();
    }

    @Override
    public final void execute(String[] args) throws Exception {
      final CmdLineParser parser = new CmdLineParser();
      final CmdLineParser.Option sectionOption = parser.addStringOption('s', "section");
      final CmdLineParser.Option keyOption = parser.addStringOption('k', "key");
      final CmdLineParser.Option valueOption = parser.addStringOption('v', "value");

      parser.parse(args);

      final String section = (String) parser.getOptionValue(sectionOption, null);
      final String key = (String) parser.getOptionValue(keyOption, null);
      final String value = (String) parser.getOptionValue(valueOption, null);

      // Any missing option prints the usage; a value given as the literal text null is a non-null
      // string here and is forwarded like any other value, so removal semantics rest with
      // updateConfig.
      if(section != null && key != null && value != null) {
        LocalProvisioner.create().updateConfig(section, key, value);
      } else {
        printUsage();
      }
    }
  }

  /**
   * Acts on the whole environment in one call rather than on individual modules or brokers.
   */
  private static final class StartCloudCommand extends AbstractCommand {

    private static final void printUsage() {
      System.out.println("");
      System.out.println("      'rumi cloud local start' - starts all services in the local private cloud");
      System.out.println("");
    }

    @Override
    public final void help(String[] args) {
      printUsage();
    }

    @Override
    public final void execute(String[] args) throws Exception {
      LocalProvisioner.create().startEnvironment();
    }
  }

  /**
   * Environment-wide counterpart of start; takes no options.
   */
  private static final class StopCloudCommand extends AbstractCommand {

    private static final void printUsage() {
      System.out.println("");
      System.out.println("      'rumi cloud local stop' - stops all services in the local private cloud");
      System.out.println("");
    }

    @Override
    public final void help(String[] args) {
      printUsage();
    }

    @Override
    public final void execute(String[] args) throws Exception {
      LocalProvisioner.create().stopEnvironment();
    }
  }

  /**
   * Environment-wide teardown through deprovisionEnvironment; extra arguments are ignored.
   */
  private static final class DeprovisionCloudCommand extends AbstractCommand {

    private static final void printUsage() {
      System.out.println("");
      System.out.println("      'rumi cloud local deprovision' - deprovisions the local private cloud");
      System.out.println("");
    }

    @Override
    public final void help(String[] args) {
      printUsage();
    }

    @Override
    public final void execute(String[] args) throws Exception {
      LocalProvisioner.create().deprovisionEnvironment();
    }
  }

  /**
   * The list of valid commands
   */
  private static final Set<String> commands = Stream.of(
    "launch-admin", "run-admin-script", "start-admin", "stop-admin", "terminate-admin",
    "launch-monitor", "start-monitor", "stop-monitor", "terminate-monitor",
    "launch-solace", "start-solace", "stop-solace", "terminate-solace",
    "launch-kafka", "start-kafka", "stop-kafka", "terminate-kafka",
    "launch-amq", "start-amq", "stop-amq", "terminate-amq",
    "launch-platform", "start-platform", "stop-platform", "terminate-platform",
    "launch-instance", "run-command", "start-instance", "stop-instance", "terminate-instance",
    "list-instances",
    "provision", "deploy", "configure", "start", "stop", "deprovision"
  ).collect(Collectors.toCollection(HashSet::new));

  /**
   * Shown when no subcommand is given, when the subcommand is not in the commands set, or when
   * help is asked for at this level; its entries should stay aligned with the commands set and
   * commandHandler.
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
    System.out.println("      Run 'rumi help cloud local <command>' for help on a specific command");
    System.out.println("");
  }

  /**
   * Maps a lower-case subcommand name to a new handler by testing names in order; the names tested
   * here must match the commands set exactly, because callers consult the set first and any name
   * present there but missing here reaches the IllegalArgumentException below.
   */
  private final static AbstractCommand commandHandler(final String command) {
    if(command.equals("launch-admin")) {
      return new LaunchAdminCommand();
    } else if(command.equals("run-admin-script")) {
      return new RunAdminScriptCommand();
    } else if(command.equals("start-admin")) {
      return new StartAdminCommand();
    } else if(command.equals("stop-admin")) {
      return new StopAdminCommand();
    } else if(command.equals("terminate-admin")) {
      return new TerminateAdminCommand();
    } else if(command.equals("launch-monitor")) {
      return new LaunchMonitorCommand();
    } else if(command.equals("start-monitor")) {
      return new StartMonitorCommand();
    } else if(command.equals("stop-monitor")) {
      return new StopMonitorCommand();
    } else if(command.equals("terminate-monitor")) {
      return new TerminateMonitorCommand();
    } else if(command.equals("launch-solace")) {
      return new LaunchSolaceCommand();
    } else if(command.equals("start-solace")) {
      return new StartSolaceCommand();
    } else if(command.equals("stop-solace")) {
      return new StopSolaceCommand();
    } else if(command.equals("terminate-solace")) {
      return new TerminateSolaceCommand();
    } else if(command.equals("launch-kafka")) {
      return new LaunchKafkaCommand();
    } else if(command.equals("start-kafka")) {
      return new StartKafkaCommand();
    } else if(command.equals("stop-kafka")) {
      return new StopKafkaCommand();
    } else if(command.equals("terminate-kafka")) {
      return new TerminateKafkaCommand();
    } else if(command.equals("launch-amq")) {
      return new LaunchActiveMQCommand();
    } else if(command.equals("start-amq")) {
      return new StartActiveMQCommand();
    } else if(command.equals("stop-amq")) {
      return new StopActiveMQCommand();
    } else if(command.equals("terminate-amq")) {
      return new TerminateActiveMQCommand();
    } else if(command.equals("launch-platform")) {
      return new LaunchPlatformCommand();
    } else if(command.equals("start-platform")) {
      return new StartPlatformCommand();
    } else if(command.equals("stop-platform")) {
      return new StopPlatformCommand();
    } else if(command.equals("terminate-platform")) {
      return new TerminatePlatformCommand();
    } else if(command.equals("launch-instance")) {
      return new LaunchServiceInstanceCommand();
    } else if(command.equals("run-command")) {
      return new RunCommandOnServiceInstanceCommand();
    } else if(command.equals("start-instance")) {
      return new StartServiceInstanceCommand();
    } else if(command.equals("stop-instance")) {
      return new StopServiceInstanceCommand();
    } else if(command.equals("terminate-instance")) {
      return new TerminateServiceInstanceCommand();
    } else if(command.equals("list-instances")) {
      return new ListInstancesCommand();
    } else if(command.equals("provision")) {
      return new ProvisionCloudCommand();
    } else if(command.equals("deploy")) {
      return new DeploySystemCommand();
    } else if(command.equals("configure")) {
      return new UpdateCloudConfigCommand();
    } else if(command.equals("start")) {
      return new StartCloudCommand();
    } else if(command.equals("stop")) {
      return new StopCloudCommand();
    } else if(command.equals("deprovision")) {
      return new DeprovisionCloudCommand();
    } else {
      // Callers check the commands set before calling, so this branch is hit only when the set and
      // the chain above disagree.
      throw new IllegalArgumentException("unknown command '" + command + "'");
    }
  }

  /**
   * Help handler
   */
  @Override
  public final void help(final String[] args) {
    // Only the first argument is tested for a help flag; when it is one, or when args is empty,
    // the top-level usage is printed instead of any subcommand help.
    if(args.length > 0 && hasHelpFlag(new String[] {args[0]}) == false) {
      // look for command
      final String command = args[0].toLowerCase();
      // The name was lower-cased above, so "Deploy" and "DEPLOY" both resolve to the deploy
      // handler; an unrecognized name falls back to the top-level usage.
      if(commands.contains(command)) {
        // handle command
        final AbstractCommand handler = commandHandler(command);
        // The subcommand name is stripped before delegation; for args {"deploy"} the handler
        // receives an empty array, and every handler's help ignores its arguments anyway.
        handler.help(args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[] {});
      } else {
        // print usage
        printTopLevelUsage();
      }
    } else {
      // print usage
      printTopLevelUsage();
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see com.prilavia.cli.AbstractCommand#execute(java.lang.String[])
   */
  @Override
  public final void execute(final String[] args) throws Exception {
    // is there a command?
    if(args.length > 0) {
      // look for command
      final String command = args[0].toLowerCase();
      // Lower-casing makes "START-KAFKA" match start-kafka; a name not in the set prints the
      // top-level usage whether or not a help flag is present, so an unknown subcommand never
      // throws or executes anything.
      if(commands.contains(command)) {
        // handle command
        final AbstractCommand handler = commandHandler(command);
        // subArgs excludes the subcommand name, so a handler's parser sees only its own options,
        // such as {"-x", "app.xar"} for deploy.
        final String[] subArgs = args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[] {};

        // A help flag among subArgs diverts to the handler's usage without running it, so a deploy
        // or configure call with a help flag prints usage and changes nothing.
        if(hasHelpFlag(subArgs)) {
          handler.help(subArgs);
        } else {
          // Any exception from option parsing, number parsing or the provisioner call propagates
          // to the caller unchanged.
          handler.execute(subArgs);
        }
      } else if(hasHelpFlag(args)) {
        // print usage
        printTopLevelUsage();
      } else {
        // print usage
        printTopLevelUsage();
      }
    } else {
      // print usage
      printTopLevelUsage();
    }
  }
}
