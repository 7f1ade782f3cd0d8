/*
 * Turns 'cloud aws' command lines into calls on AwsProvisioner. The top-level help and execute
 * lower-case the first argument, check it against the commands set, get a new handler from
 * commandHandler and pass it the remaining arguments. Every handler follows one pattern: register
 * options on its own CmdLineParser, parse, read each value with a default, then either make one
 * provisioner call or, if a required value is null, print its own usage and return normally.
 * Handlers share no state; only the static commands set and the commandHandler chain tie names to
 * handlers, and the two must stay in step.
 */
package com.prilavia.tools;

import com.prilavia.cloud.aws.AwsProvisioner;
import com.prilavia.cloud.aws.AwsProvisioner.MessageBroker;
import com.prilavia.cloud.aws.AwsProvisioner.PlatformServiceProxyInfo;
import com.prilavia.cloud.aws.AwsProvisioner.ProxiedService;

import jargs.gnu.CmdLineParser;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The 'cloud aws' command group. It dispatches the first argument to one of the nested subcommand
 * handlers and passes the remaining arguments on. Each handler parses its own options and calls
 * AwsProvisioner for the chosen profile and region.
 */
final class AwsCommand extends AbstractCommand {

	/**
	 * Handles 'create-network'. Requires profile and name. Firewall ports are optional and choose
	 * between the two createNetwork overloads.
	 */
	private static final class CreateNetworkCommand extends AbstractCommand {

		/**
		 * Prints this subcommand's option list to standard output. Both help and a failed
		 * required-option check in execute end here, so a create-network call missing its inputs
		 * returns normally after printing this text instead of raising an error.
		 */
		private static final void printUsage() {
			System.out.println("");
			System.out.println("      'rumi cloud aws create-network <args>' where args are:");
			System.out.println("          [{-p, --profile the AWS profile to use] (required)");
			System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
			System.out.println("          [{-n, --name the name of the network (VPC)] (required)");
			System.out.println("          [{-a, --addr the network address in the form of x.y] (default=10.0)");
			System.out.println("          [{-o, --firewall-ports the comma separated set of ports to open in this network's firewall] (default=null)");
			System.out.println("");
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void help(final String[] args) {
			// The argument array is never read, which matters because the top-level help passes
			// null here; any use of args in this method would throw NullPointerException.
			printUsage();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void execute(String[] args) throws Exception {
			// Each handler builds its own parser, so an option letter only means something within
			// this command. The same letter can stand for different options in other commands.
			final CmdLineParser parser = new CmdLineParser();
			// Each option is registered with a short letter and a long name, so '-p dev' and
			// '--profile dev' land on the same Option and are read back through profileOption.
			final CmdLineParser.Option profileOption = parser.addStringOption('p', "profile");
			final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
			final CmdLineParser.Option nameOption = parser.addStringOption('n', "name");
			final CmdLineParser.Option addrOption = parser.addStringOption('a', "addr");
			// The port list is taken as one string and split by hand further down, rather than
			// registered as an integer option.
			final CmdLineParser.Option firewallPortsOption = parser.addStringOption('o', "firewall-ports");

			// parse the command options
			parser.parse(args);

			// Required options default to null; the check below prints usage instead of calling
			// the provisioner when any of them is missing.
			final String profile = (String) parser.getOptionValue(profileOption, null);
			// Region falls back to "us-east-1" when --region is absent.
			final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
			// The network name is required; leaving it out sends execution to the usage branch.
			final String name = (String) parser.getOptionValue(nameOption, null);
			// Network address defaults to "10.0", the two leading octets in the x.y form named in
			// the usage text.
			final String addr = (String) parser.getOptionValue(addrOption, "10.0");
			// Null when --firewall-ports is absent; the branch below treats null and a blank
			// string alike.
			final String commaSeparatedFirewallPorts = (String) parser.getOptionValue(firewallPortsOption, null);
			// Only profile and name are tested, because region and addr always carry a value,
			// given or defaulted, and the port string is optional.
			if ((profile != null) && (name != null)) {
				// Ports are parsed only when the string has non-whitespace content. Entries are
				// trimmed, so "22, 8080" becomes [22, 8080]. An empty or non-numeric entry makes
				// Integer.parseInt throw NumberFormatException.
				if((commaSeparatedFirewallPorts != null) && (!commaSeparatedFirewallPorts.trim().isEmpty())) {
					// The receiver AwsProvisioner.create(profile, region) is evaluated before the
					// port list argument, so a bad port entry throws after the provisioner is
					// obtained but before createNetwork runs.
					AwsProvisioner.create(profile, region).createNetwork(
						name,
						addr,
						Arrays.stream(commaSeparatedFirewallPorts.split(",")).map(String::trim).map(Integer::parseInt).collect(Collectors.toList())
					);
				} else {
					// With no usable port list, the two-argument overload is used instead of
					// passing null or an empty list.
					AwsProvisioner.create(profile, region).createNetwork(name, addr);
				}				
			} else {
				// Nothing is created on this path; the caller sees only the usage text and no
				// exception.
				printUsage();
			}
		}
	}

	/**
	 * Handles 'create-zone'. Requires profile, network and zone, and associates the new hosted
	 * zone with the named network.
	 */
	private static final class CreateZoneCommand extends AbstractCommand {

		/**
		 * Printed by help, and by execute when profile, network or zone is null; this command
		 * takes a zone but no address or ports.
		 */
		private static final void printUsage() {
			System.out.println("");
			System.out.println("      'rumi cloud aws create-zone <args>' where args are:");
			System.out.println("          [{-p, --profile the AWS profile to use] (required)");
			System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
			System.out.println("          [{-n, --network the name of the network (VPC)] (required)");
			System.out.println("          [{-z, --zone the zone to create and associate with the network (required)");
			System.out.println("");
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void help(final String[] args) {
			// Ignores its argument, so it behaves the same whether the caller passes null or an
			// array.
			printUsage();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void execute(String[] args) throws Exception {
			// A fresh parser per execution holds only this command's four string options; an
			// option it does not know makes parse throw, so a flag meant for another subcommand is
			// rejected here.
			final CmdLineParser parser = new CmdLineParser();
			final CmdLineParser.Option profileOption = parser.addStringOption('p', "profile");
			final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
			final CmdLineParser.Option networkOption = parser.addStringOption('n', "network");
			final CmdLineParser.Option zoneOption = parser.addStringOption('z', "zone");

			// parse the command options
			parser.parse(args);

			// Profile, network and zone default to null so the check below can tell whether each
			// was supplied.
			final String profile = (String) parser.getOptionValue(profileOption, null);
			final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
			final String network = (String) parser.getOptionValue(networkOption, null);
			final String zone = (String) parser.getOptionValue(zoneOption, null);
			// All three of profile, network and zone must be non-null; region needs no check since
			// it falls back to us-east-1.
			if ((profile != null) && (network != null) && (zone != null)) {
				// Network is the first argument and zone the second; both are strings, so swapping
				// them would still compile.
				AwsProvisioner.create(profile, region).createHostedZone(network, zone);
			} else {
				// Reached when any of the three required values is missing; no hosted zone is
				// created.
				printUsage();
			}
		}
	}

	/**
	 * Handles 'list-zones'. Requires profile and network, and prints the hosted zones the
	 * provisioner returns for that network under a heading.
	 */
	private static final class ListZonesCommand extends AbstractCommand {

		/**
		 * Printed by help, and by execute when profile or network is null.
		 */
		private static final void printUsage() {
			System.out.println("");
			System.out.println("      'rumi cloud aws create-zone <args>' where args are:");
			System.out.println("          [{-p, --profile the AWS profile to use] (required)");
			System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
			System.out.println("          [{-n, --network the name of the network (VPC)] (required)");
			System.out.println("");
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void help(final String[] args) {
			// help parses nothing, so it prints the usage even when called with no options at all.
			printUsage();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void execute(String[] args) throws Exception {
			// Only three string options are registered; this command has no wait flag and no key
			// pair because it changes nothing.
			final CmdLineParser parser = new CmdLineParser();
			final CmdLineParser.Option profileOption = parser.addStringOption('p', "profile");
			final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
			final CmdLineParser.Option networkOption = parser.addStringOption('n', "network");

			// parse the command options
			parser.parse(args);

			// Values are read only after parse; before it every getOptionValue would simply return
			// its default.
			final String profile = (String) parser.getOptionValue(profileOption, null);
			final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
			final String network = (String) parser.getOptionValue(networkOption, null);
			// A missing profile or network skips the lookup entirely and prints usage instead.
			if ((profile != null) && (network != null)) {
				// The returned list is read with size and a for-each loop straight away, so the
				// listing keeps the provisioner's order with no sorting here.
				final List<String> zones = AwsProvisioner.create(profile, region).getHostedZones(network);
				// The leading blank line, heading and dashed rule form the same framing that
				// list-instances and list-networks use.
				System.out.println("");
				System.out.println("Provisioned Zones");
				System.out.println("-----------------");
				if (zones.size() > 0) {
					for (final String zone : zones) {
						// Two leading spaces indent each zone name under the heading.
						System.out.println("  " + zone);
					}
				} else {
					System.out.println("  <none>");
				}
				// A closing blank line separates the listing from whatever the shell prints next.
				System.out.println("");
			} else {
				// No provisioner is created when the required values are missing.
				printUsage();
			}
		}
	}

	/**
	 * Handles 'launch-jump'. Requires profile, network and key pair.
	 */
	private static final class LaunchJumpCommand extends AbstractCommand {

		/**
		 * Printed by help, and by execute whenever profile, network or key pair is null.
		 */
		private static final void printUsage() {
			System.out.println("");
			System.out.println("      'rumi cloud aws launch-jump <args>' where args are:");
			System.out.println("          [{-p, --profile the AWS profile to use] (required)");
			System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
			System.out.println("          [{-n, --network the name of the network to launch it into] (required)");
			System.out.println("          [{-y, --key-pair the network key pair] (required)");
			System.out.println("");
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void help(final String[] args) {
			// The usage comes straight from printUsage; no options are parsed for help.
			printUsage();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void execute(String[] args) throws Exception {
			// Four string options and no flag, because a launch call takes no wait argument.
			final CmdLineParser parser = new CmdLineParser();
			final CmdLineParser.Option profileOption = parser.addStringOption('p', "profile");
			final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
			final CmdLineParser.Option networkOption = parser.addStringOption('n', "network");
			// The key pair is read as a plain string and handed to the provisioner unchanged.
			final CmdLineParser.Option keyPairOption = parser.addStringOption('k', "key-pair");

			// parse the command options
			parser.parse(args);

			// Null marks the profile as missing; the check below turns that into the usage text.
			final String profile = (String) parser.getOptionValue(profileOption, null);
			final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
			final String network = (String) parser.getOptionValue(networkOption, null);
			final String keyPair = (String) parser.getOptionValue(keyPairOption, null);
			// Profile, network and key pair must all be non-null before create is called.
			if ((profile != null) && (network != null) && (keyPair != null)) {
				// Profile and region are consumed by create; the launch call itself receives only
				// network and key pair.
				AwsProvisioner.create(profile, region).launchJumpServer(network, keyPair);
			} else {
				// Reached when any of the three required values is null; no jump server is
				// launched.
				printUsage();
			}
		}
	}

	/**
	 * Handles 'start-jump'. Requires profile and network; waits for start-up unless --no-wait is
	 * given.
	 */
	private static final class StartJumpCommand extends AbstractCommand {

		/**
		 * Printed by help, and by execute when profile or network is null.
		 */
		private static final void printUsage() {
			System.out.println("");
			System.out.println("      'rumi cloud aws start-jump <args>' where args are:");
			System.out.println("          [{-p, --profile the AWS profile to use] (required)");
			System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
			System.out.println("          [{-n, --network the name of the network to start it into] (required)");
			System.out.println("          [{-o, --no-wait whether to not wait for the instance to fully start] (default=false)");
			System.out.println("");
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void help(final String[] args) {
			// Delegates to the usage text and does not look at its argument.
			printUsage();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void execute(String[] args) throws Exception {
			// The parser is local to this call, so nothing parsed here survives into another
			// invocation.
			final CmdLineParser parser = new CmdLineParser();
			final CmdLineParser.Option profileOption = parser.addStringOption('p', "profile");
			final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
			final CmdLineParser.Option networkOption = parser.addStringOption('n', "network");
			// A boolean option takes no value: '-o' or '--no-wait' on its own makes it true.
			final CmdLineParser.Option nowaitOption = parser.addBooleanOption('o', "no-wait");

			// parse the command options
			parser.parse(args);

			// Profile is one of the two required inputs; region falls back to us-east-1.
			final String profile = (String) parser.getOptionValue(profileOption, null);
			final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
			final String network = (String) parser.getOptionValue(networkOption, null);
			// The boolean option defaults to false, so without --no-wait the provisioner is told
			// to wait.
			final boolean nowait = (boolean) parser.getOptionValue(nowaitOption, false);
			// No key pair is read or checked for a start; profile and network suffice.
			if ((profile != null) && (network != null)) {
				// The flag is inverted because the provisioner takes a wait flag, not a no-wait
				// flag.
				AwsProvisioner.create(profile, region).startJumpServer(network, !nowait);
			} else {
				// Missing profile or network leaves the jump server untouched and prints usage.
				printUsage();
			}
		}
	}

	/**
	 * Handles 'stop-jump'. Requires profile and network; waits unless --no-wait is given.
	 */
	private static final class StopJumpCommand extends AbstractCommand {

		/**
		 * Printed by help, and by execute when profile or network is null.
		 */
		private static final void printUsage() {
			System.out.println("");
			System.out.println("      'rumi cloud aws stop-jump <args>' where args are:");
			System.out.println("          [{-p, --profile the AWS profile to use] (required)");
			System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
			System.out.println("          [{-n, --network the name of the network to stop it into] (required)");
			System.out.println("          [{-o, --no-wait whether to not wait for the instance to fully start] (default=false)");
			System.out.println("");
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void help(final String[] args) {
			// Shows the usage; the argument array is not consulted.
			printUsage();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void execute(String[] args) throws Exception {
			// Same four options as start-jump, so the two commands accept identical argument
			// lists.
			final CmdLineParser parser = new CmdLineParser();
			final CmdLineParser.Option profileOption = parser.addStringOption('p', "profile");
			final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
			final CmdLineParser.Option networkOption = parser.addStringOption('n', "network");
			// Registered as a boolean, so it is never followed by a value on the command line.
			final CmdLineParser.Option nowaitOption = parser.addBooleanOption('o', "no-wait");

			// parse the command options
			parser.parse(args);

			final String profile = (String) parser.getOptionValue(profileOption, null);
			final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
			final String network = (String) parser.getOptionValue(networkOption, null);
			// The (boolean) cast unboxes either the Boolean the parser stored or the false
			// default.
			final boolean nowait = (boolean) parser.getOptionValue(nowaitOption, false);
			// Stopping needs only profile and network.
			if ((profile != null) && (network != null)) {
				// '--no-wait' gives false here and its absence gives true, so by default the call
				// waits for the stop.
				AwsProvisioner.create(profile, region).stopJumpServer(network, !nowait);
			} else {
				// No stop request is made on this path.
				printUsage();
			}
		}
	}

	/**
	 * Handles 'terminate-jump'. Requires profile, network and key pair; waits unless --no-wait is
	 * given.
	 */
	private static final class TerminateJumpCommand extends AbstractCommand {

		/**
		 * Printed by help, and by execute when profile, network or key pair is null.
		 */
		private static final void printUsage() {
			System.out.println("");
			System.out.println("      'rumi cloud aws terminate-jump <args>' where args are:");
			System.out.println("          [{-p, --profile the AWS profile to use] (required)");
			System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
			System.out.println("          [{-n, --network the name of the network to terminate it into] (required)");
			System.out.println("          [{-y, --key-pair the network key pair] (required)");
			System.out.println("          [{-o, --no-wait whether to not wait for the instance to fully start] (default=false)");
			System.out.println("");
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void help(final String[] args) {
			// Shows the usage text without parsing anything.
			printUsage();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void execute(String[] args) throws Exception {
			// Five options: four strings and the no-wait flag.
			final CmdLineParser parser = new CmdLineParser();
			final CmdLineParser.Option profileOption = parser.addStringOption('p', "profile");
			final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
			final CmdLineParser.Option networkOption = parser.addStringOption('n', "network");
			// Terminating reads a key pair, which start-jump and stop-jump do not.
			final CmdLineParser.Option keyPairOption = parser.addStringOption('k', "key-pair");
			final CmdLineParser.Option nowaitOption = parser.addBooleanOption('o', "no-wait");

			// parse the command options
			parser.parse(args);

			final String profile = (String) parser.getOptionValue(profileOption, null);
			final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
			final String network = (String) parser.getOptionValue(networkOption, null);
			final String keyPair = (String) parser.getOptionValue(keyPairOption, null);
			// False unless the flag appeared; inverted before it reaches the provisioner.
			final boolean nowait = (boolean) parser.getOptionValue(nowaitOption, false);
			// Key pair joins profile and network as a required value; the wait flag stays
			// optional.
			if ((profile != null) && (network != null) && (keyPair != null)) {
				// Argument order is network, key pair, then the inverted wait flag.
				AwsProvisioner.create(profile, region).terminateJumpServer(network, keyPair, !nowait);
			} else {
				// Any missing required value prints usage; nothing is terminated.
				printUsage();
			}
		}
	}

	/**
	 * Handles 'launch-admin'. Requires profile, network and key pair. The admin and discovery
	 * proxies are optional and independent of each other.
	 */
	private static final class LaunchAdminCommand extends AbstractCommand {

		/**
		 * Printed by help, and by execute when profile, network or key pair is null; the proxy
		 * options never cause it.
		 */
		private static final void printUsage() {
			System.out.println("");
			System.out.println("      'rumi cloud aws launch-admin <args>' where args are:");
			System.out.println("          [{-p, --profile the AWS profile to use] (required)");
			System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
			System.out.println("          [{-n, --network the name of the network to launch it into] (required)");
			System.out.println("          [{-y, --key-pair the network key pair] (required)");
			System.out.println("          [{-a, --admin-proxy-server the admin proxy server] (default=null)");
			System.out.println("          [{-b, --admin-proxy-port the admin proxy port] (default=0)");
			System.out.println("          [{-c, --discovery-proxy-server the discovery proxy server] (default=null)");
			System.out.println("          [{-d, --discovery-proxy-port the discovery proxy port] (default=0)");
			System.out.println("");
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void help(final String[] args) {
			// Usage only; no parsing takes place for help.
			printUsage();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void execute(String[] args) throws Exception {
			// Six string options and two integer options, the integers being the two proxy ports.
			final CmdLineParser parser = new CmdLineParser();
			final CmdLineParser.Option profileOption = parser.addStringOption('p', "profile");
			final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
			final CmdLineParser.Option networkOption = parser.addStringOption('n', "network");
			final CmdLineParser.Option keyPairOption = parser.addStringOption('k', "key-pair");
			final CmdLineParser.Option adminProxyServerOption = parser.addStringOption('a', "admin-proxy-server");
			// An integer option makes parse convert the text itself; a port that is not a number
			// makes parse throw before any value is read.
			final CmdLineParser.Option adminProxyPortOption = parser.addIntegerOption('b', "admin-proxy-port");
			final CmdLineParser.Option discoveryProxyServerOption = parser.addStringOption('c', "discovery-proxy-server");
			final CmdLineParser.Option discoveryProxyPortOption = parser.addIntegerOption('d', "discovery-proxy-port");

			// parse the command options
			parser.parse(args);

			// Required; with no profile the launch is skipped and usage is printed.
			final String profile = (String) parser.getOptionValue(profileOption, null);
			final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
			final String network = (String) parser.getOptionValue(networkOption, null);
			final String keyPair = (String) parser.getOptionValue(keyPairOption, null);
			// A null admin server only means the server half was not given; the port is judged on
			// its own.
			final String adminProxyServer = (String) parser.getOptionValue(adminProxyServerOption, null);
			// Integer option values are unboxed through the cast; the default 0 means no port was
			// given.
			final int adminProxyPort = (int) parser.getOptionValue(adminProxyPortOption, 0);
			// The discovery pair is read and judged exactly like the admin pair, independently of
			// it.
			final String discoveryProxyServer = (String) parser.getOptionValue(discoveryProxyServerOption, null);
			final int discoveryProxyPort = (int) parser.getOptionValue(discoveryProxyPortOption, 0);
			// Only the three required values are checked; the proxy settings cannot send execution
			// to the usage branch.
			if ((profile != null) && (network != null) && (keyPair != null)) {
				// Each proxy argument is built when either half is given: '-b 8080' alone yields
				// an info with a null server and port 8080, '-a host' alone yields port 0, and
				// neither yields null. A port of 0 or less with no server counts as not given.
				AwsProvisioner.create(profile, region).launchAdminServer(
					network, 
					keyPair,
					(adminProxyServer != null) || (adminProxyPort > 0) ? new AwsProvisioner.PlatformServiceProxyInfo(adminProxyServer, adminProxyPort) : null,
					(discoveryProxyServer != null) || (discoveryProxyPort > 0) ? new AwsProvisioner.PlatformServiceProxyInfo(discoveryProxyServer, discoveryProxyPort) : null					
				);
			} else {
				// Printed when profile, network or key pair is missing, whatever proxy options
				// were given.
				printUsage();
			}
		}
	}

	/**
	 * Handles 'run-admin-script'. Requires profile, network, key pair, system and script. Params
	 * are passed as the raw key=value string, or null when absent.
	 */
	private static final class RunAdminScriptCommand extends AbstractCommand {

		/**
		 * Printed by help, and by execute when any of profile, network, key pair, system or script
		 * is null.
		 */
		private static final void printUsage() {
			System.out.println("");
			System.out.println("      'rumi cloud aws run-admin-script <args>' where args are:");
			System.out.println("          [{-p, --profile the AWS profile to use] (required)");
			System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
			System.out.println("          [{-n, --network the name of the network containing the instance of which to run the command] (required)");
			System.out.println("          [{-y, --key-pair the network key pair] (required)");
			System.out.println("          [{-s, --system the name of the system whose script to run] (required)");
			System.out.println("          [{-i, --script the script to run] (required)");
			System.out.println("          [{-a, --params the script params in key1=val1,key2=val2,...,keyN=valN formay] (default=null)");			
			System.out.println("");
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void help(final String[] args) {
			// The usage is printed without looking at the argument array.
			printUsage();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void execute(String[] args) throws Exception {
			// Seven string options; none is an integer or a flag.
			final CmdLineParser parser = new CmdLineParser();
			final CmdLineParser.Option profileOption = parser.addStringOption('p', "profile");
			final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
			final CmdLineParser.Option networkOption = parser.addStringOption('n', "network");
			final CmdLineParser.Option keyPairOption = parser.addStringOption('k', "key-pair");
			final CmdLineParser.Option systemOption = parser.addStringOption('s', "system");
			final CmdLineParser.Option scriptOption = parser.addStringOption('i', "script");
			final CmdLineParser.Option paramsOption = parser.addStringOption('a', "params");

			// parse the command options
			parser.parse(args);

			final String profile = (String) parser.getOptionValue(profileOption, null);
			final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
			final String network = (String) parser.getOptionValue(networkOption, null);
			final String keyPair = (String) parser.getOptionValue(keyPairOption, null);
			// System is required and passed through as typed.
			final String system = (String) parser.getOptionValue(systemOption, null);
			// Script is required as well; with either missing, nothing runs.
			final String script = (String) parser.getOptionValue(scriptOption, null);
			final String params = (String) parser.getOptionValue(paramsOption, null);
			// Five values are required; only region has a fallback and only params may stay null.
			if ((profile != null) && (network != null) && (keyPair != null) && (system != null) && (script != null)) {
				// Order is network, key pair, system, script, params; all are strings, so a
				// reorder would still compile.
				AwsProvisioner.create(profile, region).runAdminScript(network, keyPair, system, script, params);
			} else {
				// No script runs when a required value is missing.
				printUsage();
			}
		}
	}

	/**
	 * Handles 'start-admin'. Requires profile and network; waits unless --no-wait is given.
	 */
	private static final class StartAdminCommand extends AbstractCommand {

		/**
		 * Printed by help, and by execute when profile or network is null.
		 */
		private static final void printUsage() {
			System.out.println("");
			System.out.println("      'rumi cloud aws start-admin <args>' where args are:");
			System.out.println("          [{-p, --profile the AWS profile to use] (required)");
			System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
			System.out.println("          [{-n, --network the name of the network to start it into] (required)");
			System.out.println("          [{-o, --no-wait whether to not wait for the instance to fully start] (default=false)");
			System.out.println("");
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void help(final String[] args) {
			// Prints the usage; parsing happens only in execute.
			printUsage();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void execute(String[] args) throws Exception {
			// Three string options plus the no-wait flag.
			final CmdLineParser parser = new CmdLineParser();
			final CmdLineParser.Option profileOption = parser.addStringOption('p', "profile");
			final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
			final CmdLineParser.Option networkOption = parser.addStringOption('n', "network");
			final CmdLineParser.Option nowaitOption = parser.addBooleanOption('o', "no-wait");

			// parse the command options
			parser.parse(args);

			final String profile = (String) parser.getOptionValue(profileOption, null);
			final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
			final String network = (String) parser.getOptionValue(networkOption, null);
			// Unboxed from the parser's Boolean, or false when the flag is absent.
			final boolean nowait = (boolean) parser.getOptionValue(nowaitOption, false);
			// Profile and network are enough to start the admin server.
			if ((profile != null) && (network != null)) {
				// With no flag true is passed, so the call waits by default; '-o' passes false.
				AwsProvisioner.create(profile, region).startAdminServer(network, !nowait);
			} else {
				// Nothing is started on this path.
				printUsage();
			}
		}
	}

	/**
	 * Handles 'stop-admin'. Requires profile and network; waits unless --no-wait is given.
	 */
	private static final class StopAdminCommand extends AbstractCommand {

		/**
		 * Printed by help, and by execute when profile or network is null.
		 */
		private static final void printUsage() {
			System.out.println("");
			System.out.println("      'rumi cloud aws stop-admin <args>' where args are:");
			System.out.println("          [{-p, --profile the AWS profile to use] (required)");
			System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
			System.out.println("          [{-n, --network the name of the network to stop it into] (required)");
			System.out.println("          [{-o, --no-wait whether to not wait for the instance to fully start] (default=false)");
			System.out.println("");
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void help(final String[] args) {
			// Usage only; the argument is ignored.
			printUsage();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void execute(String[] args) throws Exception {
			// Same option set as start-admin, so the two commands take the same arguments.
			final CmdLineParser parser = new CmdLineParser();
			final CmdLineParser.Option profileOption = parser.addStringOption('p', "profile");
			final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
			final CmdLineParser.Option networkOption = parser.addStringOption('n', "network");
			final CmdLineParser.Option nowaitOption = parser.addBooleanOption('o', "no-wait");

			// parse the command options
			parser.parse(args);

			final String profile = (String) parser.getOptionValue(profileOption, null);
			final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
			final String network = (String) parser.getOptionValue(networkOption, null);
			// False unless '--no-wait' was given.
			final boolean nowait = (boolean) parser.getOptionValue(nowaitOption, false);
			// The check matches start-admin: profile and network only.
			if ((profile != null) && (network != null)) {
				// Passes !nowait; with '-o' the provisioner is told not to wait for the stop.
				AwsProvisioner.create(profile, region).stopAdminServer(network, !nowait);
			} else {
				// Missing values leave the admin server running and print usage.
				printUsage();
			}
		}
	}

	/**
	 * Handles 'terminate-admin'. Requires profile, network and key pair; waits unless --no-wait is
	 * given.
	 */
	private static final class TerminateAdminCommand extends AbstractCommand {

		/**
		 * Printed by help, and by execute when profile, network or key pair is null.
		 */
		private static final void printUsage() {
			System.out.println("");
			System.out.println("      'rumi cloud aws terminate-admin <args>' where args are:");
			System.out.println("          [{-p, --profile the AWS profile to use] (required)");
			System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
			System.out.println("          [{-n, --network the name of the network to terminate it into] (required)");
			System.out.println("          [{-y, --key-pair the network key pair] (required)");
			System.out.println("          [{-o, --no-wait whether to not wait for the instance to fully start] (default=false)");
			System.out.println("");
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void help(final String[] args) {
			// Shows usage without parsing.
			printUsage();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void execute(String[] args) throws Exception {
			// Adds the key-pair string to the option set that start-admin and stop-admin use.
			final CmdLineParser parser = new CmdLineParser();
			final CmdLineParser.Option profileOption = parser.addStringOption('p', "profile");
			final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
			final CmdLineParser.Option networkOption = parser.addStringOption('n', "network");
			final CmdLineParser.Option keyPairOption = parser.addStringOption('k', "key-pair");
			final CmdLineParser.Option nowaitOption = parser.addBooleanOption('o', "no-wait");

			// parse the command options
			parser.parse(args);

			final String profile = (String) parser.getOptionValue(profileOption, null);
			final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
			final String network = (String) parser.getOptionValue(networkOption, null);
			final String keyPair = (String) parser.getOptionValue(keyPairOption, null);
			// Same flag handling as the other wait-capable commands: absent means false, then
			// inverted below.
			final boolean nowait = (boolean) parser.getOptionValue(nowaitOption, false);
			// All three of profile, network and key pair must be present.
			if ((profile != null) && (network != null) && (keyPair != null)) {
				// Network, key pair and the wait flag, in that order.
				AwsProvisioner.create(profile, region).terminateAdminServer(network, keyPair, !nowait);
			} else {
				// No termination happens when a required value is missing.
				printUsage();
			}
		}
	}

	/**
	 * Handles 'launch-monitor'. Requires profile, network and key pair, with one optional proxy.
	 */
	private static final class LaunchMonitorCommand extends AbstractCommand {

		/**
		 * Printed by help, and by execute when profile, network or key pair is null.
		 */
		private static final void printUsage() {
			System.out.println("");
			System.out.println("      'rumi cloud aws launch-monitor <args>' where args are:");
			System.out.println("          [{-p, --profile the AWS profile to use] (required)");
			System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
			System.out.println("          [{-n, --network the name of the network to launch it into] (required)");
			System.out.println("          [{-y, --key-pair the network key pair] (required)");
			System.out.println("          [{-a, --proxy-server the monitor proxy server] (default=null)");
			System.out.println("          [{-b, --proxy-port the monitor proxy port] (default=0)");
			System.out.println("");
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void help(final String[] args) {
			// Usage only; no options are parsed here.
			printUsage();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void execute(String[] args) throws Exception {
			// Six options: five strings and one integer port.
			final CmdLineParser parser = new CmdLineParser();
			final CmdLineParser.Option profileOption = parser.addStringOption('p', "profile");
			final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
			final CmdLineParser.Option networkOption = parser.addStringOption('n', "network");
			final CmdLineParser.Option keyPairOption = parser.addStringOption('k', "key-pair");
			final CmdLineParser.Option proxyServerOption = parser.addStringOption('a', "proxy-server");
			// The single proxy port is converted to an integer by the parser itself.
			final CmdLineParser.Option proxyPortOption = parser.addIntegerOption('b', "proxy-port");

			// parse the command options
			parser.parse(args);

			final String profile = (String) parser.getOptionValue(profileOption, null);
			final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
			final String network = (String) parser.getOptionValue(networkOption, null);
			final String keyPair = (String) parser.getOptionValue(keyPairOption, null);
			// Null unless '--proxy-server' was given.
			final String proxyServer = (String) parser.getOptionValue(proxyServerOption, null);
			// 0 when '--proxy-port' is absent; together with a null server that means no proxy.
			final int proxyPort = (int) parser.getOptionValue(proxyPortOption, 0);
			// The proxy settings are not part of this check.
			if ((profile != null) && (network != null) && (keyPair != null)) {
				// One optional proxy: built when the server is given or the port is positive, so
				// '-a host -b 0' still gives an info with port 0, while neither option gives null.
				AwsProvisioner.create(profile, region).launchMonitorServer(
					network, 
					keyPair,
					(proxyServer != null) || (proxyPort > 0) ? new AwsProvisioner.PlatformServiceProxyInfo(proxyServer, proxyPort) : null					
				);
			} else {
				// Printed when a required value is missing, even if proxy options were supplied.
				printUsage();
			}
		}
	}

	/**
	 * Handles 'start-monitor'. Requires profile and network; waits unless --no-wait is given.
	 */
	private static final class StartMonitorCommand extends AbstractCommand {

		/**
		 * Printed by help, and by execute when profile or network is null.
		 */
		private static final void printUsage() {
			System.out.println("");
			System.out.println("      'rumi cloud aws start-monitor <args>' where args are:");
			System.out.println("          [{-p, --profile the AWS profile to use] (required)");
			System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
			System.out.println("          [{-n, --network the name of the network to start it into] (required)");
			System.out.println("          [{-o, --no-wait whether to not wait for the instance to fully start] (default=false)");
			System.out.println("");
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void help(final String[] args) {
			// Prints usage; the argument array plays no part.
			printUsage();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void execute(String[] args) throws Exception {
			// Options are the profile, region and network strings and the no-wait flag.
			final CmdLineParser parser = new CmdLineParser();
			final CmdLineParser.Option profileOption = parser.addStringOption('p', "profile");
			final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
			final CmdLineParser.Option networkOption = parser.addStringOption('n', "network");
			final CmdLineParser.Option nowaitOption = parser.addBooleanOption('o', "no-wait");

			// parse the command options
			parser.parse(args);

			final String profile = (String) parser.getOptionValue(profileOption, null);
			final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
			final String network = (String) parser.getOptionValue(networkOption, null);
			// The default false means the monitor start is waited for unless the flag is set.
			final boolean nowait = (boolean) parser.getOptionValue(nowaitOption, false);
			// Profile and network are required; region defaults.
			if ((profile != null) && (network != null)) {
				// Waits unless '-o' was given.
				AwsProvisioner.create(profile, region).startMonitorServer(network, !nowait);
			} else {
				// Nothing is started when either required value is missing.
				printUsage();
			}
		}
	}

	/**
	 * Handles 'stop-monitor'. Requires profile and network; waits unless --no-wait is given.
	 */
	private static final class StopMonitorCommand extends AbstractCommand {

		/**
		 * Printed by help, and by execute when profile or network is null.
		 */
		private static final void printUsage() {
			System.out.println("");
			System.out.println("      'rumi cloud aws stop-monitor <args>' where args are:");
			System.out.println("          [{-p, --profile the AWS profile to use] (required)");
			System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
			System.out.println("          [{-n, --network the name of the network to stop it into] (required)");
			System.out.println("          [{-o, --no-wait whether to not wait for the instance to fully start] (default=false)");
			System.out.println("");
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void help(final String[] args) {
			// Usage text only.
			printUsage();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void execute(String[] args) throws Exception {
			// Same four options as start-monitor.
			final CmdLineParser parser = new CmdLineParser();
			final CmdLineParser.Option profileOption = parser.addStringOption('p', "profile");
			final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
			final CmdLineParser.Option networkOption = parser.addStringOption('n', "network");
			final CmdLineParser.Option nowaitOption = parser.addBooleanOption('o', "no-wait");

			// parse the command options
			parser.parse(args);

			final String profile = (String) parser.getOptionValue(profileOption, null);
			final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
			final String network = (String) parser.getOptionValue(networkOption, null);
			// True only when the no-wait flag appeared on the command line.
			final boolean nowait = (boolean) parser.getOptionValue(nowaitOption, false);
			// Only profile and network are needed to stop the monitor.
			if ((profile != null) && (network != null)) {
				// The inverted flag becomes the wait argument: no flag, true.
				AwsProvisioner.create(profile, region).stopMonitorServer(network, !nowait);
			} else {
				// The monitor is left as it is when a required value is missing.
				printUsage();
			}
		}
	}

	/**
	 * Handles 'terminate-monitor'. Requires profile, network and key pair; waits unless --no-wait
	 * is given.
	 */
	private static final class TerminateMonitorCommand extends AbstractCommand {

		/**
		 * Printed by help, and by execute when profile, network or key pair is null.
		 */
		private static final void printUsage() {
			System.out.println("");
			System.out.println("      'rumi cloud aws terminate-monitor <args>' where args are:");
			System.out.println("          [{-p, --profile the AWS profile to use] (required)");
			System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
			System.out.println("          [{-n, --network the name of the network to terminate it into] (required)");
			System.out.println("          [{-y, --key-pair the network key pair] (required)");
			System.out.println("          [{-w, --wait wait for the instance to fully terminate] (default=false)");
			System.out.println("");
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void help(final String[] args) {
			// Shows usage; no parsing.
			printUsage();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void execute(String[] args) throws Exception {
			// Five options: profile, region, network and key-pair strings plus one flag.
			final CmdLineParser parser = new CmdLineParser();
			final CmdLineParser.Option profileOption = parser.addStringOption('p', "profile");
			final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
			final CmdLineParser.Option networkOption = parser.addStringOption('n', "network");
			final CmdLineParser.Option keyPairOption = parser.addStringOption('k', "key-pair");
			// The flag is registered as no-wait, and execute inverts it into the wait argument
			// below.
			final CmdLineParser.Option nowaitOption = parser.addBooleanOption('o', "no-wait");

			// parse the command options
			parser.parse(args);

			final String profile = (String) parser.getOptionValue(profileOption, null);
			final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
			final String network = (String) parser.getOptionValue(networkOption, null);
			final String keyPair = (String) parser.getOptionValue(keyPairOption, null);
			// Absent flag reads as false, so the default call waits.
			final boolean nowait = (boolean) parser.getOptionValue(nowaitOption, false);
			// Key pair is required alongside profile and network.
			if ((profile != null) && (network != null) && (keyPair != null)) {
				// Network, key pair and the inverted flag, in that order.
				AwsProvisioner.create(profile, region).terminateMonitorServer(network, keyPair, !nowait);
			} else {
				// No termination when a required value is missing.
				printUsage();
			}
		}
	}

	/**
	 * Handles 'launch-solace'. Requires profile, network and key pair, with one optional broker
	 * proxy.
	 */
	private static final class LaunchSolaceCommand extends AbstractCommand {

		/**
		 * Printed by help, and by execute when profile, network or key pair is null.
		 */
		private static final void printUsage() {
			System.out.println("");
			System.out.println("      'rumi cloud aws launch-solace <args>' where args are:");
			System.out.println("          [{-p, --profile the AWS profile to use] (required)");
			System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
			System.out.println("          [{-n, --network the name of the network to launch it into] (required)");
			System.out.println("          [{-y, --key-pair the network key pair] (required)");
			System.out.println("          [{-a, --proxy-server the broker proxy server] (default=null)");
			System.out.println("          [{-b, --proxy-port the broker proxy port] (default=0)");
			System.out.println("");
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void help(final String[] args) {
			// Usage only; the argument is not used.
			printUsage();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void execute(String[] args) throws Exception {
			// Five string options and one integer port option.
			final CmdLineParser parser = new CmdLineParser();
			final CmdLineParser.Option profileOption = parser.addStringOption('p', "profile");
			final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
			final CmdLineParser.Option networkOption = parser.addStringOption('n', "network");
			final CmdLineParser.Option keyPairOption = parser.addStringOption('k', "key-pair");
			final CmdLineParser.Option proxyServerOption = parser.addStringOption('a', "proxy-server");
			// The broker proxy port, converted by the parser; a non-numeric value makes parse
			// throw.
			final CmdLineParser.Option proxyPortOption = parser.addIntegerOption('b', "proxy-port");

			// parse the command options
			parser.parse(args);

			final String profile = (String) parser.getOptionValue(profileOption, null);
			final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
			final String network = (String) parser.getOptionValue(networkOption, null);
			final String keyPair = (String) parser.getOptionValue(keyPairOption, null);
			// Null unless a proxy server was given.
			final String proxyServer = (String) parser.getOptionValue(proxyServerOption, null);
			// 0 when absent; a positive value alone is enough to build a proxy info.
			final int proxyPort = (int) parser.getOptionValue(proxyPortOption, 0);
			// Proxy settings do not affect this check.
			if ((profile != null) && (network != null) && (keyPair != null)) {
				// The proxy info is built when the server is set or the port is positive;
				// otherwise null is passed as the third argument.
				AwsProvisioner.create(profile, region).launchSolaceBroker(
					network, 
					keyPair,
					(proxyServer != null) || (proxyPort > 0) ? new AwsProvisioner.PlatformServiceProxyInfo(proxyServer, proxyPort) : null					
				);
			} else {
				// Printed when profile, network or key pair is missing.
				printUsage();
			}
		}
	}

	/**
	 * Handles 'start-solace'. Requires profile and network; waits unless --no-wait is given.
	 */
	private static final class StartSolaceCommand extends AbstractCommand {

		/**
		 * Printed by help, and by execute when profile or network is null.
		 */
		private static final void printUsage() {
			System.out.println("");
			System.out.println("      'rumi cloud aws start-solace <args>' where args are:");
			System.out.println("          [{-p, --profile the AWS profile to use] (required)");
			System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
			System.out.println("          [{-n, --network the name of the network to start it into] (required)");
			System.out.println("          [{-o, --no-wait whether to not wait for the instance to fully start] (default=false)");
			System.out.println("");
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void help(final String[] args) {
			// Prints usage without reading its argument.
			printUsage();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void execute(String[] args) throws Exception {
			// Profile, region and network strings plus the no-wait flag.
			final CmdLineParser parser = new CmdLineParser();
			final CmdLineParser.Option profileOption = parser.addStringOption('p', "profile");
			final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
			final CmdLineParser.Option networkOption = parser.addStringOption('n', "network");
			final CmdLineParser.Option nowaitOption = parser.addBooleanOption('o', "no-wait");

			// parse the command options
			parser.parse(args);

			final String profile = (String) parser.getOptionValue(profileOption, null);
			final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
			final String network = (String) parser.getOptionValue(networkOption, null);
			// False unless the flag was given.
			final boolean nowait = (boolean) parser.getOptionValue(nowaitOption, false);
			// Profile and network are the only required values.
			if ((profile != null) && (network != null)) {
				// Waits for the broker to start unless '-o' was given.
				AwsProvisioner.create(profile, region).startSolaceBroker(network, !nowait);
			} else {
				// The broker is not started on this path.
				printUsage();
			}
		}
	}

	/**
	 * Handles 'stop-solace'. Requires profile and network; waits unless --no-wait is given.
	 */
	private static final class StopSolaceCommand extends AbstractCommand {

		/**
		 * Printed by help, and by execute when profile or network is null.
		 */
		private static final void printUsage() {
			System.out.println("");
			System.out.println("      'rumi cloud aws stop-solace <args>' where args are:");
			System.out.println("          [{-p, --profile the AWS profile to use] (required)");
			System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
			System.out.println("          [{-n, --network the name of the network to stop it into] (required)");
			System.out.println("          [{-o, --no-wait whether to not wait for the instance to fully start] (default=false)");
			System.out.println("");
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void help(final String[] args) {
			// Usage only.
			printUsage();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void execute(String[] args) throws Exception {
			// Same option set as the start command for this broker.
			final CmdLineParser parser = new CmdLineParser();
			final CmdLineParser.Option profileOption = parser.addStringOption('p', "profile");
			final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
			final CmdLineParser.Option networkOption = parser.addStringOption('n', "network");
			final CmdLineParser.Option nowaitOption = parser.addBooleanOption('o', "no-wait");

			// parse the command options
			parser.parse(args);

			final String profile = (String) parser.getOptionValue(profileOption, null);
			final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
			final String network = (String) parser.getOptionValue(networkOption, null);
			// True only with '--no-wait'.
			final boolean nowait = (boolean) parser.getOptionValue(nowaitOption, false);
			// Profile and network are required.
			if ((profile != null) && (network != null)) {
				// The inverted flag is passed, so by default the stop is waited for.
				AwsProvisioner.create(profile, region).stopSolaceBroker(network, !nowait);
			} else {
				// Nothing is stopped when a required value is missing.
				printUsage();
			}
		}
	}

	/**
	 * Handles 'terminate-solace'. Requires profile, network and key pair; waits unless --no-wait
	 * is given.
	 */
	private static final class TerminateSolaceCommand extends AbstractCommand {

		/**
		 * Printed by help, and by execute when profile, network or key pair is null.
		 */
		private static final void printUsage() {
			System.out.println("");
			System.out.println("      'rumi cloud aws terminate-solace <args>' where args are:");
			System.out.println("          [{-p, --profile the AWS profile to use] (required)");
			System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
			System.out.println("          [{-n, --network the name of the network to terminate it into] (required)");
			System.out.println("          [{-y, --key-pair the network key pair] (required)");
			System.out.println("          [{-o, --no-wait whether to not wait for the instance to fully start] (default=false)");
			System.out.println("");
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void help(final String[] args) {
			// Shows usage without parsing.
			printUsage();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void execute(String[] args) throws Exception {
			// Four strings and the no-wait flag.
			final CmdLineParser parser = new CmdLineParser();
			final CmdLineParser.Option profileOption = parser.addStringOption('p', "profile");
			final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
			final CmdLineParser.Option networkOption = parser.addStringOption('n', "network");
			final CmdLineParser.Option keyPairOption = parser.addStringOption('k', "key-pair");
			final CmdLineParser.Option nowaitOption = parser.addBooleanOption('o', "no-wait");

			// parse the command options
			parser.parse(args);

			final String profile = (String) parser.getOptionValue(profileOption, null);
			final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
			final String network = (String) parser.getOptionValue(networkOption, null);
			final String keyPair = (String) parser.getOptionValue(keyPairOption, null);
			// Absent flag reads as false and becomes a wait of true below.
			final boolean nowait = (boolean) parser.getOptionValue(nowaitOption, false);
			// Key pair is required for termination, unlike start and stop.
			if ((profile != null) && (network != null) && (keyPair != null)) {
				// Network, key pair, then the inverted wait flag.
				AwsProvisioner.create(profile, region).terminateSolaceBroker(network, keyPair, !nowait);
			} else {
				// No termination when a required value is missing.
				printUsage();
			}
		}
	}

	/**
	 * Handles 'launch-kafka'. Requires profile, network and key pair, with one optional broker
	 * proxy.
	 */
	private static final class LaunchKafkaCommand extends AbstractCommand {

		/**
		 * Printed by help, and by execute when profile, network or key pair is null.
		 */
		private static final void printUsage() {
			System.out.println("");
			System.out.println("      'rumi cloud aws launch-kafka <args>' where args are:");
			System.out.println("          [{-p, --profile the AWS profile to use] (required)");
			System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
			System.out.println("          [{-n, --network the name of the network to launch it into] (required)");
			System.out.println("          [{-y, --key-pair the network key pair] (required)");
			System.out.println("          [{-a, --proxy-server the broker proxy server] (default=null)");
			System.out.println("          [{-b, --proxy-port the broker proxy port] (default=0)");
			System.out.println("");
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void help(final String[] args) {
			// Usage text; nothing is parsed.
			printUsage();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void execute(String[] args) throws Exception {
			// Five string options and one integer port option.
			final CmdLineParser parser = new CmdLineParser();
			final CmdLineParser.Option profileOption = parser.addStringOption('p', "profile");
			final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
			final CmdLineParser.Option networkOption = parser.addStringOption('n', "network");
			final CmdLineParser.Option keyPairOption = parser.addStringOption('k', "key-pair");
			final CmdLineParser.Option proxyServerOption = parser.addStringOption('a', "proxy-server");
			// The broker proxy port, parsed as an integer by the parser.
			final CmdLineParser.Option proxyPortOption = parser.addIntegerOption('b', "proxy-port");

			// parse the command options
			parser.parse(args);

			final String profile = (String) parser.getOptionValue(profileOption, null);
			final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
			final String network = (String) parser.getOptionValue(networkOption, null);
			final String keyPair = (String) parser.getOptionValue(keyPairOption, null);
			// Null unless a proxy server was named.
			final String proxyServer = (String) parser.getOptionValue(proxyServerOption, null);
			// 0 when absent; only a positive port counts as given on its own.
			final int proxyPort = (int) parser.getOptionValue(proxyPortOption, 0);
			// The proxy settings are optional and not checked here.
			if ((profile != null) && (network != null) && (keyPair != null)) {
				// Third argument is a proxy info when server or positive port was given, else
				// null; for example '-b 9092' alone gives a null server with port 9092.
				AwsProvisioner.create(profile, region).launchKafkaBroker(
					network, 
					keyPair,
					(proxyServer != null) || (proxyPort > 0) ? new AwsProvisioner.PlatformServiceProxyInfo(proxyServer, proxyPort) : null					
				);
			} else {
				// Printed when profile, network or key pair is missing.
				printUsage();
			}
		}
	}

	/**
	 * Handles 'start-kafka'. Requires profile and network; waits unless --no-wait is given.
	 */
	private static final class StartKafkaCommand extends AbstractCommand {

		/**
		 * Printed by help, and by execute when profile or network is null.
		 */
		private static final void printUsage() {
			System.out.println("");
			System.out.println("      'rumi cloud aws start-kafka <args>' where args are:");
			System.out.println("          [{-p, --profile the AWS profile to use] (required)");
			System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
			System.out.println("          [{-n, --network the name of the network to start it into] (required)");
			System.out.println("          [{-o, --no-wait whether to not wait for the instance to fully start] (default=false)");
			System.out.println("");
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void help(final String[] args) {
			// Prints usage; the argument is ignored.
			printUsage();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void execute(String[] args) throws Exception {
			// Profile, region and network strings and the no-wait flag.
			final CmdLineParser parser = new CmdLineParser();
			final CmdLineParser.Option profileOption = parser.addStringOption('p', "profile");
			final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
			final CmdLineParser.Option networkOption = parser.addStringOption('n', "network");
			final CmdLineParser.Option nowaitOption = parser.addBooleanOption('o', "no-wait");

			// parse the command options
			parser.parse(args);

			final String profile = (String) parser.getOptionValue(profileOption, null);
			final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
			final String network = (String) parser.getOptionValue(networkOption, null);
			// False unless '-o' appeared.
			final boolean nowait = (boolean) parser.getOptionValue(nowaitOption, false);
			// Profile and network are required.
			if ((profile != null) && (network != null)) {
				// Passes true unless the flag was given.
				AwsProvisioner.create(profile, region).startKafkaBroker(network, !nowait);
			} else {
				// The broker stays untouched when a required value is missing.
				printUsage();
			}
		}
	}

	/**
	 * Handles 'stop-kafka'. Requires profile and network; waits unless --no-wait is given.
	 */
	private static final class StopKafkaCommand extends AbstractCommand {

		/**
		 * Printed by help, and by execute when profile or network is null.
		 */
		private static final void printUsage() {
			System.out.println("");
			System.out.println("      'rumi cloud aws stop-kafka <args>' where args are:");
			System.out.println("          [{-p, --profile the AWS profile to use] (required)");
			System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
			System.out.println("          [{-n, --network the name of the network to stop it into] (required)");
			System.out.println("          [{-o, --no-wait whether to not wait for the instance to fully start] (default=false)");
			System.out.println("");
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void help(final String[] args) {
			// Usage only.
			printUsage();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void execute(String[] args) throws Exception {
			// Same four options as the matching start command.
			final CmdLineParser parser = new CmdLineParser();
			final CmdLineParser.Option profileOption = parser.addStringOption('p', "profile");
			final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
			final CmdLineParser.Option networkOption = parser.addStringOption('n', "network");
			final CmdLineParser.Option nowaitOption = parser.addBooleanOption('o', "no-wait");

			// parse the command options
			parser.parse(args);

			final String profile = (String) parser.getOptionValue(profileOption, null);
			final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
			final String network = (String) parser.getOptionValue(networkOption, null);
			// True only with the no-wait flag.
			final boolean nowait = (boolean) parser.getOptionValue(nowaitOption, false);
			// Profile and network suffice for a stop.
			if ((profile != null) && (network != null)) {
				// The call waits for the stop unless '-o' was given.
				AwsProvisioner.create(profile, region).stopKafkaBroker(network, !nowait);
			} else {
				// Nothing is stopped on this path.
				printUsage();
			}
		}
	}

	/**
	 * Handles 'terminate-kafka'. Requires profile, network and key pair; waits unless --no-wait is
	 * given.
	 */
	private static final class TerminateKafkaCommand extends AbstractCommand {

		/**
		 * Printed by help, and by execute when profile, network or key pair is null.
		 */
		private static final void printUsage() {
			System.out.println("");
			System.out.println("      'rumi cloud aws terminate-kafka <args>' where args are:");
			System.out.println("          [{-p, --profile the AWS profile to use] (required)");
			System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
			System.out.println("          [{-n, --network the name of the network to terminate it into] (required)");
			System.out.println("          [{-y, --key-pair the network key pair] (required)");
			System.out.println("          [{-o, --no-wait whether to not wait for the instance to fully start] (default=false)");
			System.out.println("");
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void help(final String[] args) {
			// Shows usage without parsing.
			printUsage();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void execute(String[] args) throws Exception {
			// Four strings and the no-wait flag.
			final CmdLineParser parser = new CmdLineParser();
			final CmdLineParser.Option profileOption = parser.addStringOption('p', "profile");
			final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
			final CmdLineParser.Option networkOption = parser.addStringOption('n', "network");
			final CmdLineParser.Option keyPairOption = parser.addStringOption('k', "key-pair");
			final CmdLineParser.Option nowaitOption = parser.addBooleanOption('o', "no-wait");

			// parse the command options
			parser.parse(args);

			final String profile = (String) parser.getOptionValue(profileOption, null);
			final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
			final String network = (String) parser.getOptionValue(networkOption, null);
			final String keyPair = (String) parser.getOptionValue(keyPairOption, null);
			// Absent flag is false, giving a wait of true below.
			final boolean nowait = (boolean) parser.getOptionValue(nowaitOption, false);
			// Key pair is required in addition to profile and network.
			if ((profile != null) && (network != null) && (keyPair != null)) {
				// Network, key pair and the inverted flag, in that order.
				AwsProvisioner.create(profile, region).terminateKafkaBroker(network, keyPair, !nowait);
			} else {
				// No termination when a required value is missing.
				printUsage();
			}
		}
	}

	/**
	 * Handles 'launch-amq'. Requires profile, network and key pair, with one optional broker
	 * proxy.
	 */
	private static final class LaunchActiveMQCommand extends AbstractCommand {

		/**
		 * Printed by help, and by execute when profile, network or key pair is null.
		 */
		private static final void printUsage() {
			System.out.println("");
			System.out.println("      'rumi cloud aws launch-amq <args>' where args are:");
			System.out.println("          [{-p, --profile the AWS profile to use] (required)");
			System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
			System.out.println("          [{-n, --network the name of the network to launch it into] (required)");
			System.out.println("          [{-y, --key-pair the network key pair] (required)");
			System.out.println("          [{-a, --proxy-server the broker proxy server] (default=null)");
			System.out.println("          [{-b, --proxy-port the broker proxy port] (default=0)");
			System.out.println("");
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void help(final String[] args) {
			// Usage only; no parsing for help.
			printUsage();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void execute(String[] args) throws Exception {
			// Five string options and one integer port.
			final CmdLineParser parser = new CmdLineParser();
			final CmdLineParser.Option profileOption = parser.addStringOption('p', "profile");
			final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
			final CmdLineParser.Option networkOption = parser.addStringOption('n', "network");
			final CmdLineParser.Option keyPairOption = parser.addStringOption('k', "key-pair");
			final CmdLineParser.Option proxyServerOption = parser.addStringOption('a', "proxy-server");
			// Broker proxy port; non-numeric input makes parse throw before any value is read.
			final CmdLineParser.Option proxyPortOption = parser.addIntegerOption('b', "proxy-port");

			// parse the command options
			parser.parse(args);

			final String profile = (String) parser.getOptionValue(profileOption, null);
			final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
			final String network = (String) parser.getOptionValue(networkOption, null);
			final String keyPair = (String) parser.getOptionValue(keyPairOption, null);
			// Null when no proxy server was given.
			final String proxyServer = (String) parser.getOptionValue(proxyServerOption, null);
			// 0 when absent, which with a null server means no proxy.
			final int proxyPort = (int) parser.getOptionValue(proxyPortOption, 0);
			// The proxy options never send execution to usage.
			if ((profile != null) && (network != null) && (keyPair != null)) {
				// Same proxy rule as the other broker launches: server set or port positive gives
				// an info, otherwise null.
				AwsProvisioner.create(profile, region).launchActiveMQBroker(
					network, 
					keyPair,
					(proxyServer != null) || (proxyPort > 0) ? new AwsProvisioner.PlatformServiceProxyInfo(proxyServer, proxyPort) : null					
				);
			} else {
				// Printed when profile, network or key pair is missing.
				printUsage();
			}
		}
	}

	/**
	 * Handles 'start-amq'. Requires profile and network; waits unless --no-wait is given.
	 */
	private static final class StartActiveMQCommand extends AbstractCommand {

		/**
		 * Printed by help, and by execute when profile or network is null.
		 */
		private static final void printUsage() {
			System.out.println("");
			System.out.println("      'rumi cloud aws start-amq <args>' where args are:");
			System.out.println("          [{-p, --profile the AWS profile to use] (required)");
			System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
			System.out.println("          [{-n, --network the name of the network to start it into] (required)");
			System.out.println("          [{-o, --no-wait whether to not wait for the instance to fully start] (default=false)");
			System.out.println("");
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void help(final String[] args) {
			// Prints usage; its argument is not read.
			printUsage();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void execute(String[] args) throws Exception {
			// Profile, region and network strings plus the no-wait flag.
			final CmdLineParser parser = new CmdLineParser();
			final CmdLineParser.Option profileOption = parser.addStringOption('p', "profile");
			final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
			final CmdLineParser.Option networkOption = parser.addStringOption('n', "network");
			final CmdLineParser.Option nowaitOption = parser.addBooleanOption('o', "no-wait");

			// parse the command options
			parser.parse(args);

			final String profile = (String) parser.getOptionValue(profileOption, null);
			final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
			final String network = (String) parser.getOptionValue(networkOption, null);
			// False unless the flag was given.
			final boolean nowait = (boolean) parser.getOptionValue(nowaitOption, false);
			// Profile and network are required.
			if ((profile != null) && (network != null)) {
				// Waits for the start unless '-o' was given.
				AwsProvisioner.create(profile, region).startActiveMQBroker(network, !nowait);
			} else {
				// Nothing is started when a required value is missing.
				printUsage();
			}
		}
	}

	/**
	 * Handles 'stop-amq'. Requires profile and network; waits unless --no-wait is given.
	 */
	private static final class StopActiveMQCommand extends AbstractCommand {

		/**
		 * Printed by help, and by execute when profile or network is null.
		 */
		private static final void printUsage() {
			System.out.println("");
			System.out.println("      'rumi cloud aws stop-amq <args>' where args are:");
			System.out.println("          [{-p, --profile the AWS profile to use] (required)");
			System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
			System.out.println("          [{-n, --network the name of the network to stop it into] (required)");
			System.out.println("          [{-o, --no-wait whether to not wait for the instance to fully start] (default=false)");
			System.out.println("");
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void help(final String[] args) {
			// Usage only.
			printUsage();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void execute(String[] args) throws Exception {
			// Same options as the matching start command.
			final CmdLineParser parser = new CmdLineParser();
			final CmdLineParser.Option profileOption = parser.addStringOption('p', "profile");
			final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
			final CmdLineParser.Option networkOption = parser.addStringOption('n', "network");
			final CmdLineParser.Option nowaitOption = parser.addBooleanOption('o', "no-wait");

			// parse the command options
			parser.parse(args);

			final String profile = (String) parser.getOptionValue(profileOption, null);
			final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
			final String network = (String) parser.getOptionValue(networkOption, null);
			// True only with '--no-wait'.
			final boolean nowait = (boolean) parser.getOptionValue(nowaitOption, false);
			// Profile and network suffice.
			if ((profile != null) && (network != null)) {
				// The inverted flag is passed; no flag means the call waits.
				AwsProvisioner.create(profile, region).stopActiveMQBroker(network, !nowait);
			} else {
				// The broker is left running when a required value is missing.
				printUsage();
			}
		}
	}

	/**
	 * Handles 'terminate-amq'. Requires profile, network and key pair; waits unless --no-wait is
	 * given.
	 */
	private static final class TerminateActiveMQCommand extends AbstractCommand {

		/**
		 * Printed by help, and by execute when profile, network or key pair is null.
		 */
		private static final void printUsage() {
			System.out.println("");
			System.out.println("      'rumi cloud aws terminate-amq <args>' where args are:");
			System.out.println("          [{-p, --profile the AWS profile to use] (required)");
			System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
			System.out.println("          [{-n, --network the name of the network to terminate it into] (required)");
			System.out.println("          [{-y, --key-pair the network key pair] (required)");
			System.out.println("          [{-o, --no-wait whether to not wait for the instance to fully start] (default=false)");
			System.out.println("");
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void help(final String[] args) {
			// Shows usage without parsing.
			printUsage();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void execute(String[] args) throws Exception {
			// Four strings and the no-wait flag.
			final CmdLineParser parser = new CmdLineParser();
			final CmdLineParser.Option profileOption = parser.addStringOption('p', "profile");
			final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
			final CmdLineParser.Option networkOption = parser.addStringOption('n', "network");
			final CmdLineParser.Option keyPairOption = parser.addStringOption('k', "key-pair");
			final CmdLineParser.Option nowaitOption = parser.addBooleanOption('o', "no-wait");

			// parse the command options
			parser.parse(args);

			final String profile = (String) parser.getOptionValue(profileOption, null);
			final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
			final String network = (String) parser.getOptionValue(networkOption, null);
			final String keyPair = (String) parser.getOptionValue(keyPairOption, null);
			// Absent flag reads as false and is inverted below.
			final boolean nowait = (boolean) parser.getOptionValue(nowaitOption, false);
			// Profile, network and key pair are all required.
			if ((profile != null) && (network != null) && (keyPair != null)) {
				// Network, key pair, then the wait flag.
				AwsProvisioner.create(profile, region).terminateActiveMQBroker(network, keyPair, !nowait);
			} else {
				// No termination when a required value is missing.
				printUsage();
			}
		}
	}

	/**
	 * Handles 'launch-platform'. Requires profile, network and key pair. The admin, discovery and
	 * monitor proxies are optional, and each is set only if given.
	 */
	private static final class LaunchPlatformCommand extends AbstractCommand {

		/**
		 * Printed by help, and by execute when profile, network or key pair is null; proxy options
		 * never cause it.
		 */
		private static final void printUsage() {
			System.out.println("");
			System.out.println("      'rumi cloud aws launch-platform <args>' where args are:");
			System.out.println("          [{-p, --profile the AWS profile to use] (required)");
			System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
			System.out.println("          [{-n, --network the name of the network to launch it into] (required)");
			System.out.println("          [{-y, --key-pair the network key pair] (required)");
			System.out.println("          [{-a, --admin-proxy-server the admin proxy server] (default=null)");
			System.out.println("          [{-b, --admin-proxy-port the admin proxy port] (default=0)");
			System.out.println("          [{-c, --discovery-proxy-server the discovery proxy server] (default=null)");
			System.out.println("          [{-d, --discovery-proxy-port the discovery proxy port] (default=0)");
			System.out.println("          [{-e, --monitor-proxy-server the monitor proxy server] (default=null)");
			System.out.println("          [{-f, --monitor-proxy-port the monitor proxy port] (default=0)");
			System.out.println("");
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void help(final String[] args) {
			// Usage only; the argument array is ignored.
			printUsage();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void execute(String[] args) throws Exception {
			// Ten options: seven strings and three integer ports, one server and port pair per
			// proxied service.
			final CmdLineParser parser = new CmdLineParser();
			final CmdLineParser.Option profileOption = parser.addStringOption('p', "profile");
			final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
			final CmdLineParser.Option networkOption = parser.addStringOption('n', "network");
			final CmdLineParser.Option keyPairOption = parser.addStringOption('k', "key-pair");
			final CmdLineParser.Option adminProxyServerOption = parser.addStringOption('a', "admin-proxy-server");
			final CmdLineParser.Option adminProxyPortOption = parser.addIntegerOption('b', "admin-proxy-port");
			final CmdLineParser.Option discoveryProxyServerOption = parser.addStringOption('c', "discovery-proxy-server");
			final CmdLineParser.Option discoveryProxyPortOption = parser.addIntegerOption('d', "discovery-proxy-port");
			final CmdLineParser.Option monitorProxyServerOption = parser.addStringOption('e', "monitor-proxy-server");
			// The monitor pair is added to the admin and discovery pairs that launch-admin also
			// takes.
			final CmdLineParser.Option monitorProxyPortOption = parser.addIntegerOption('f', "monitor-proxy-port");

			// parse the command options
			parser.parse(args);

			final String profile = (String) parser.getOptionValue(profileOption, null);
			final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
			final String network = (String) parser.getOptionValue(networkOption, null);
			final String keyPair = (String) parser.getOptionValue(keyPairOption, null);
			final String adminProxyServer = (String) parser.getOptionValue(adminProxyServerOption, null);
			// 0 when absent, so a missing admin port never counts as given.
			final int adminProxyPort = (int) parser.getOptionValue(adminProxyPortOption, 0);
			final String discoveryProxyServer = (String) parser.getOptionValue(discoveryProxyServerOption, null);
			final int discoveryProxyPort = (int) parser.getOptionValue(discoveryProxyPortOption, 0);
			final String monitorProxyServer = (String) parser.getOptionValue(monitorProxyServerOption, null);
			// Each port defaults to 0, and only a positive port counts as given on its own.
			final int monitorProxyPort = (int) parser.getOptionValue(monitorProxyPortOption, 0);
			// Proxy settings are not checked; only profile, network and key pair decide.
			if ((profile != null) && (network != null) && (keyPair != null)) {
				// Only services that have a server or a positive port get an entry. If none do,
				// null is passed instead of an empty map.
				final Map<ProxiedService, PlatformServiceProxyInfo> proxyInfo = new HashMap<ProxiedService, PlatformServiceProxyInfo>();
				// The admin entry exists only if its server or a positive port was given.
				if ((adminProxyServer != null) || (adminProxyPort > 0)) {
					proxyInfo.put(ProxiedService.admin, new PlatformServiceProxyInfo(adminProxyServer, adminProxyPort));
				}
				// The discovery entry follows the same rule, judged separately from admin.
				if ((discoveryProxyServer != null) || (discoveryProxyPort > 0)) {
					proxyInfo.put(ProxiedService.discovery,
							new PlatformServiceProxyInfo(discoveryProxyServer, discoveryProxyPort));
				}
				// The monitor entry follows the same rule; for example only '-f 9000' adds monitor
				// with a null server and port 9000.
				if ((monitorProxyServer != null) || (monitorProxyPort > 0)) {
					proxyInfo.put(ProxiedService.monitor,
							new PlatformServiceProxyInfo(monitorProxyServer, monitorProxyPort));
				}
				// Network and key pair first, then the proxy map or null.
				AwsProvisioner.create(profile, region).launchPlatform(
					network,
					keyPair,
					proxyInfo.size() > 0 ? proxyInfo : null
				);
			} else {
				// Printed when a required value is missing, whatever proxy options were given.
				printUsage();
			}
		}
	}

	/**
	 * Handles 'start-platform'. Requires profile and network; waits unless --no-wait is given.
	 */
	private static final class StartPlatformCommand extends AbstractCommand {

		/**
		 * Printed by help, and by execute when profile or network is null.
		 */
		private static final void printUsage() {
			System.out.println("");
			System.out.println("      'rumi cloud aws start-platform <args>' where args are:");
			System.out.println("          [{-p, --profile the AWS profile to use] (required)");
			System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
			System.out.println("          [{-n, --network the name of the network to start it into] (required)");
			System.out.println("          [{-o, --no-wait whether to not wait for the instance to fully start] (default=false)");
			System.out.println("");
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void help(final String[] args) {
			// Usage only.
			printUsage();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void execute(String[] args) throws Exception {
			// Profile, region and network strings plus the no-wait flag.
			final CmdLineParser parser = new CmdLineParser();
			final CmdLineParser.Option profileOption = parser.addStringOption('p', "profile");
			final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
			final CmdLineParser.Option networkOption = parser.addStringOption('n', "network");
			final CmdLineParser.Option nowaitOption = parser.addBooleanOption('o', "no-wait");

			// parse the command options
			parser.parse(args);

			final String profile = (String) parser.getOptionValue(profileOption, null);
			final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
			final String network = (String) parser.getOptionValue(networkOption, null);
			// False unless '-o' appeared.
			final boolean nowait = (boolean) parser.getOptionValue(nowaitOption, false);
			// Profile and network are required to start the platform.
			if ((profile != null) && (network != null)) {
				// Waits unless the flag was given.
				AwsProvisioner.create(profile, region).startPlatform(network, !nowait);
			} else {
				// Nothing is started on this path.
				printUsage();
			}
		}
	}

	/**
	 * Handles 'stop-platform'. Requires profile and network; waits unless --no-wait is given.
	 */
	private static final class StopPlatformCommand extends AbstractCommand {

		/**
		 * Printed by help, and by execute when profile or network is null.
		 */
		private static final void printUsage() {
			System.out.println("");
			System.out.println("      'rumi cloud aws stop-platform <args>' where args are:");
			System.out.println("          [{-p, --profile the AWS profile to use] (required)");
			System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
			System.out.println("          [{-n, --network the name of the network to stop it into] (required)");
			System.out.println("          [{-o, --no-wait whether to not wait for the instance to fully start] (default=false)");
			System.out.println("");
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void help(final String[] args) {
			// Prints usage without parsing.
			printUsage();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void execute(String[] args) throws Exception {
			// Same options as start-platform.
			final CmdLineParser parser = new CmdLineParser();
			final CmdLineParser.Option profileOption = parser.addStringOption('p', "profile");
			final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
			final CmdLineParser.Option networkOption = parser.addStringOption('n', "network");
			final CmdLineParser.Option nowaitOption = parser.addBooleanOption('o', "no-wait");

			// parse the command options
			parser.parse(args);

			final String profile = (String) parser.getOptionValue(profileOption, null);
			final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
			final String network = (String) parser.getOptionValue(networkOption, null);
			// True only with the no-wait flag.
			final boolean nowait = (boolean) parser.getOptionValue(nowaitOption, false);
			// Profile and network suffice for a stop.
			if ((profile != null) && (network != null)) {
				// No flag passes true, so the stop is waited for.
				AwsProvisioner.create(profile, region).stopPlatform(network, !nowait);
			} else {
				// The platform is left as it is when a required value is missing.
				printUsage();
			}
		}
	}

	/**
	 * Handles 'terminate-platform'. Requires profile, network and key pair; waits unless --no-wait
	 * is given.
	 */
	private static final class TerminatePlatformCommand extends AbstractCommand {

		/**
		 * Printed by help, and by execute when profile, network or key pair is null.
		 */
		private static final void printUsage() {
			System.out.println("");
			System.out.println("      'rumi cloud aws terminate-platform <args>' where args are:");
			System.out.println("          [{-p, --profile the AWS profile to use] (required)");
			System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
			System.out.println("          [{-n, --network the name of the network to terminate it into] (required)");
			System.out.println("          [{-y, --key-pair the network key pair] (required)");
			System.out.println("          [{-o, --no-wait whether to not wait for the instance to fully start] (default=false)");
			System.out.println("");
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void help(final String[] args) {
			// Usage only.
			printUsage();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void execute(String[] args) throws Exception {
			// Four strings and the no-wait flag.
			final CmdLineParser parser = new CmdLineParser();
			final CmdLineParser.Option profileOption = parser.addStringOption('p', "profile");
			final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
			final CmdLineParser.Option networkOption = parser.addStringOption('n', "network");
			final CmdLineParser.Option keyPairOption = parser.addStringOption('k', "key-pair");
			final CmdLineParser.Option nowaitOption = parser.addBooleanOption('o', "no-wait");

			// parse the command options
			parser.parse(args);

			final String profile = (String) parser.getOptionValue(profileOption, null);
			final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
			final String network = (String) parser.getOptionValue(networkOption, null);
			final String keyPair = (String) parser.getOptionValue(keyPairOption, null);
			// Absent flag reads as false and is inverted below.
			final boolean nowait = (boolean) parser.getOptionValue(nowaitOption, false);
			// Key pair is required along with profile and network.
			if ((profile != null) && (network != null) && (keyPair != null)) {
				// Network, key pair and the inverted flag, in that order.
				AwsProvisioner.create(profile, region).terminatePlatform(network, keyPair, !nowait);
			} else {
				// No termination when a required value is missing.
				printUsage();
			}
		}
	}
	
	/**
	 * Handles 'launch-instance'. Requires profile, network, key pair, type and name. The zone
	 * defaults to "rumi.local", the extra volume to 32 GiB and the public IP to off.
	 */
	private static final class LaunchServiceInstanceCommand extends AbstractCommand {

		/**
		 * Printed by help, and by execute when any of profile, network, key pair, name or type is
		 * null.
		 */
		private static final void printUsage() {
			System.out.println("");
			System.out.println("      'rumi cloud aws launch-instance <args>' where args are:");
			System.out.println("          [{-p, --profile the AWS profile to use] (required)");
			System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
			System.out.println("          [{-n, --network the name of the network in which to launch the instance] (required)");
			System.out.println("          [{-y, --key-pair the network key pair] (required)");
			System.out.println("          [{-t  --type the type of the service instance to launch] (required)");
			System.out.println("          [{-i, --publicIP whether to assign a public IP to the instance] (default=false)");
			System.out.println("          [{-z, --zone the hosted zone to add this instance's DNS entry to] (default=rumi.local)");
			System.out.println("          [{-a, --name the name of the service instance to launch] (required)");
			System.out.println("          [{-o, --nameInZone the zone name of the service instance] (default=instance name in dotted case ('-' replaced with '.'))");
			System.out.println("          [{-l, --additionalNamesInZone the additional names to add the zone for this service instance] (default=null in which case no additional names are added to the zone for this instance)");
			System.out.println("          [{-v, --vsize the size, in GiB, of the additional (non-boot) volume on the instance] (default=32)");
			System.out.println("");
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void help(final String[] args) {
			// Usage only; nothing is parsed.
			printUsage();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void execute(String[] args) throws Exception {
			// Eleven options: nine strings, one flag and one integer.
			final CmdLineParser parser = new CmdLineParser();
			final CmdLineParser.Option profileOption = parser.addStringOption('p', "profile");
			final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
			final CmdLineParser.Option networkOption = parser.addStringOption('n', "network");
			final CmdLineParser.Option keyPairOption = parser.addStringOption('k', "key-pair");
			final CmdLineParser.Option typeOption = parser.addStringOption('t', "type");
			// A flag: present means a public IP is requested, absent means false.
			final CmdLineParser.Option publicIPOption = parser.addBooleanOption('i', "publicIP");
			final CmdLineParser.Option zoneOption = parser.addStringOption('z', "zone");
			final CmdLineParser.Option nameOption = parser.addStringOption('a', "name");
			// Its fallback is computed later, once name is known to be set.
			final CmdLineParser.Option nameInZoneOption = parser.addStringOption('b', "nameInZone");
			// A comma-separated list kept as one string until the call.
			final CmdLineParser.Option additionalNamesInZoneOption = parser.addStringOption('l', "additionalNamesInZone");
			// An integer option; a non-numeric size makes parse throw.
			final CmdLineParser.Option vsizeOption = parser.addIntegerOption('v', "vsize");

			// parse the command options
			parser.parse(args);

			final String profile = (String) parser.getOptionValue(profileOption, null);
			final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
			final String network = (String) parser.getOptionValue(networkOption, null);
			final String keyPair = (String) parser.getOptionValue(keyPairOption, null);
			// Type is required and passed through as typed.
			final String type = (String) parser.getOptionValue(typeOption, null);
			// Unboxed from the stored Boolean or the false default.
			final boolean publicIP = (boolean) parser.getOptionValue(publicIPOption, false);
			// The zone has a fixed fallback, so it is never null when passed on.
			final String zone = (String) parser.getOptionValue(zoneOption, "rumi.local");
			final String name = (String) parser.getOptionValue(nameOption, null);
			// Null when absent; turned into an array or null at the call.
			final String additionalNamesInZone = (String) parser.getOptionValue(additionalNamesInZoneOption, null);
			// Volume size in GiB; 32 when --vsize is absent.
			final int vsize = (int) parser.getOptionValue(vsizeOption, 32);
			// Five required values; zone, public IP, volume size and name in zone all have
			// fallbacks.
			if ((profile != null) && (network != null) && (keyPair != null) && (name != null) && (type != null)) {
				// The default is computed only after name is known to be non-null, since
				// name.replace would otherwise throw. Every hyphen becomes a dot, so "order-svc-1"
				// defaults to "order.svc.1".
				final String nameInZone = (String) parser.getOptionValue(nameInZoneOption, name.replace("-", "."));
				// additionalNamesInZone is split on commas without trimming, so 'a, b' gives 'a'
				// and ' b', and String.split drops trailing empty pieces, so 'a,b,' gives two
				// names. When absent, null is passed rather than an empty array.
				AwsProvisioner.create(profile, region).launchServiceInstance(
					network,
					keyPair,
					type,
					publicIP,
					zone,
					name,
					nameInZone,
					additionalNamesInZone != null ? additionalNamesInZone.split(",") : null,
					vsize
				);
			} else {
				// No instance is launched when a required value is missing.
				printUsage();
			}
		}
	}

	/**
	 * Handles 'attach-volume'. Requires profile, network, key pair and instance name. The type
	 * defaults to "GP3" and the size to 1 GiB. The zone name, volume name, snapshot and mount
	 * point stay null when absent.
	 */
	private static final class AttachNewVolumeToServiceInstanceCommand extends AbstractCommand {
	
		/**
		 * Printed by help, and by execute when profile, network, key pair or instance name is
		 * null.
		 */
		private static final void printUsage() {
			System.out.println("");
			System.out.println("      'rumi cloud aws attach-volume <args>' where args are:");
			System.out.println("          [{-p, --profile the AWS profile to use] (required)");
			System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
			System.out.println("          [{-n, --network the name of the network to launch it into] (required)");
			System.out.println("          [{-k, --key-pair the network key pair] (required)");
			System.out.println("          [{-z, --zone the name of the hosted zone the service belongs to] (default=rumi.local)");
			System.out.println("          [{-i, --instanceName the name of the service instance to attach the volume to] (required)");
			System.out.println("          [{-j, --instanceNameInZone the zone name of the service instance] (default=null in which case the instance name is used as the name in the zone)");			
			System.out.println("          [{-u, --volumeName the name to assign to the volume] (default=null in which case <noname> name is assigned to the volume)");
			System.out.println("          [{-t  --volumeType the volume type (GP3, SC1, ST1)] (default=GP3)");			
			System.out.println("          [{-v, --volumeSize the size, in GiB, of the new volume] (default=1)");
			System.out.println("          [{-s, --snapshot the id of the snapshot to create the volume from] (default=null in which case a volume is created fresh)");
			System.out.println("          [{-m, --mountPoint the mount point] (default=null in which case the volume is not mounted)");			
			System.out.println("");
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void help(final String[] args) {
			// Usage only.
			printUsage();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void execute(String[] args) throws Exception {
			// Twelve options: eleven strings and one integer size.
			final CmdLineParser parser = new CmdLineParser();
			final CmdLineParser.Option profileOption = parser.addStringOption('p', "profile");
			final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
			final CmdLineParser.Option networkOption = parser.addStringOption('n', "network");
			final CmdLineParser.Option keyPairOption = parser.addStringOption('k', "key-pair");
			final CmdLineParser.Option zoneOption = parser.addStringOption('z', "zone");
			final CmdLineParser.Option instanceNameOption = parser.addStringOption('i', "instanceName");
			// Its own option here, with no fallback derived from the instance name.
			final CmdLineParser.Option instanceNameInZoneOption = parser.addStringOption('j', "instanceNameInZone");
			final CmdLineParser.Option volumeNameOption = parser.addStringOption('u', "volumeName");
			// Volume type is free text; it is not checked against a list of types here.
			final CmdLineParser.Option volumeTypeOption = parser.addStringOption('t', "volumeType");			
			// Integer size; parse rejects a non-numeric value.
			final CmdLineParser.Option volumeSizeOption = parser.addIntegerOption('v', "volumeSize");
			final CmdLineParser.Option snapshotOption = parser.addStringOption('s', "snapshot");
			final CmdLineParser.Option mountPointOption = parser.addStringOption('m', "mountPoint");
	
			// parse the command options
			parser.parse(args);
	
			final String profile = (String) parser.getOptionValue(profileOption, null);
			final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
			final String network = (String) parser.getOptionValue(networkOption, null);
			final String keyPair = (String) parser.getOptionValue(keyPairOption, null);
			// Zone has the same fixed fallback as launch-instance.
			final String zone = (String) parser.getOptionValue(zoneOption, "rumi.local");
			final String instanceName = (String) parser.getOptionValue(instanceNameOption, null);
			// Left null when absent rather than derived from instanceName, unlike launch-instance.
			final String instanceNameInZone = (String) parser.getOptionValue(instanceNameInZoneOption, null);
			// Volume name stays null when absent, and is passed on as null.
			final String volumeName = (String) parser.getOptionValue(volumeNameOption, null);
			// Passed on unchanged, so its case is whatever was typed or the fallback.
			final String volumeType = (String) parser.getOptionValue(volumeTypeOption, "GP3");
			// Falls back to 1; no range check is made here, so the value is passed as given.
			final int volumeSize = (int) parser.getOptionValue(volumeSizeOption, 1);
			// Null when no snapshot is named.
			final String snapshotId = (String) parser.getOptionValue(snapshotOption, null);
			// Null when no mount point is given.
			final String mountPoint = (String) parser.getOptionValue(mountPointOption, null);
			// Four values are required; the rest carry fallbacks or may be null.
			if ((profile != null) && (network != null) && (keyPair != null) && (instanceName != null)) {
				// Ten arguments in order: network, key pair, zone, instance name, name in zone,
				// volume name, type, size, snapshot, mount point. Only size is not a string, so
				// most reorderings would compile.
				AwsProvisioner.create(profile, region).attachNewVolumeToServiceInstance(
					network,
					keyPair,
					zone,
					instanceName,
					instanceNameInZone,
					volumeName,
					volumeType,
					volumeSize,
					snapshotId,
					mountPoint					
				);
			} else {
				// No volume is created when a required value is missing.
				printUsage();
			}
		}
	}

	/**
	 * Handles 'run-command'. Requires profile, network, key pair, the instance's name in the zone
	 * and the command text. The zone defaults to "rumi.local".
	 */
	private static final class RunCommandOnServiceInstanceCommand extends AbstractCommand {

		/**
		 * Printed by help, and by execute when profile, network, key pair, name in zone or command
		 * is null.
		 */
		private static final void printUsage() {
			System.out.println("");
			System.out.println("      'rumi cloud aws run-commmand <args>' where args are:");
			System.out.println("          [{-p, --profile the AWS profile to use] (required)");
			System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
			System.out.println("          [{-n, --network the name of the network containing the instance of which to run the command] (required)");
			System.out.println("          [{-y, --key-pair the network key pair] (required)");
			System.out.println("          [{-z, --zone the name of the hosted zone the instance belongs to] (default=rumi.local)");
			System.out.println("          [{-o, --instanceNameInZone the zone name of the instance] (required)");
			System.out.println("          [{-m, --command the command to run] (required)");			
			System.out.println("");
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void help(final String[] args) {
			// Usage only.
			printUsage();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void execute(String[] args) throws Exception {
			// Seven string options; the command text is one option value.
			final CmdLineParser parser = new CmdLineParser();
			final CmdLineParser.Option profileOption = parser.addStringOption('p', "profile");
			final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
			final CmdLineParser.Option networkOption = parser.addStringOption('n', "network");
			final CmdLineParser.Option keyPairOption = parser.addStringOption('k', "key-pair");
			final CmdLineParser.Option zoneOption = parser.addStringOption('z', "zone");
			// The instance is named by its zone name, not by its launch name.
			final CmdLineParser.Option instanceNameInZoneOption = parser.addStringOption('i', "instanceNameInZone");
			// The command is one string value, so a command containing spaces must arrive as a
			// single argument.
			final CmdLineParser.Option commandOption = parser.addStringOption('c', "command");

			// parse the command options
			parser.parse(args);

			final String profile = (String) parser.getOptionValue(profileOption, null);
			final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
			final String network = (String) parser.getOptionValue(networkOption, null);
			final String keyPair = (String) parser.getOptionValue(keyPairOption, null);
			// Zone falls back to the same value as launch-instance.
			final String zone = (String) parser.getOptionValue(zoneOption, "rumi.local");
			final String instanceNameInZone = (String) parser.getOptionValue(instanceNameInZoneOption, null);
			// Required; with no command nothing runs.
			final String command = (String) parser.getOptionValue(commandOption, null);			
			// Five required values; zone and region alone have fallbacks.
			if ((profile != null) && (network != null) && (keyPair != null) && (instanceNameInZone != null) && (command != null)) {
				// Network, key pair, zone, name in zone and command, in that order.
				AwsProvisioner.create(profile, region).runCommandOnServiceInstance(
					network,
					keyPair,
					zone,
					instanceNameInZone,
					command					
				);
			} else {
				// No command runs when a required value is missing.
				printUsage();
			}
		}
	}

	/**
	 * Handles 'start-instance'. Requires profile, network and instance name; waits unless
	 * --no-wait is given.
	 */
	private static final class StartServiceInstanceCommand extends AbstractCommand {

		/**
		 * Printed by help, and by execute when profile, network or name is null.
		 */
		private static final void printUsage() {
			System.out.println("");
			System.out.println("      'rumi cloud aws start-instance <args>' where args are:");
			System.out.println("          [{-p, --profile the AWS profile to use] (required)");
			System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
			System.out.println("          [{-n, --network the name of the network to start it into] (required)");
			System.out.println("          [{-a, --name the name of the service instance to start] (required)");
			System.out.println("          [{-o, --no-wait whether to not wait for the instance to fully start] (default=false)");
			System.out.println("");
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void help(final String[] args) {
			// Prints usage without parsing.
			printUsage();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void execute(String[] args) throws Exception {
			// Profile, region, network and name strings plus the no-wait flag.
			final CmdLineParser parser = new CmdLineParser();
			final CmdLineParser.Option profileOption = parser.addStringOption('p', "profile");
			final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
			final CmdLineParser.Option networkOption = parser.addStringOption('n', "network");
			// The instance is picked by name; no key pair is read.
			final CmdLineParser.Option nameOption = parser.addStringOption('a', "name");
			final CmdLineParser.Option nowaitOption = parser.addBooleanOption('o', "no-wait");

			// parse the command options
			parser.parse(args);

			final String profile = (String) parser.getOptionValue(profileOption, null);
			final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
			final String network = (String) parser.getOptionValue(networkOption, null);
			final String name = (String) parser.getOptionValue(nameOption, null);
			// False unless '-o' appeared.
			final boolean nowait = (boolean) parser.getOptionValue(nowaitOption, false);
			// Three required values: profile, network and name.
			if ((profile != null) && (network != null) && (name != null)) {
				// Network, name and the inverted flag; without '-o' the call waits.
				AwsProvisioner.create(profile, region).startServiceInstance(network, name, !nowait);
			} else {
				// Nothing is started on this path.
				printUsage();
			}
		}
	}

	/**
	 * Handles 'stop-instance'. Requires profile, network and instance name; waits unless --no-wait
	 * is given.
	 */
	private static final class StopServiceInstanceCommand extends AbstractCommand {

		/**
		 * Printed by help, and by execute when profile, network or name is null.
		 */
		private static final void printUsage() {
			System.out.println("");
			System.out.println("      'rumi cloud aws stop-instance <args>' where args are:");
			System.out.println("          [{-p, --profile the AWS profile to use] (required)");
			System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
			System.out.println("          [{-n, --network the name of the network to stop it into] (required)");
			System.out.println("          [{-a, --name the name of the service instance to stop] (required)");
			System.out.println("          [{-o, --no-wait whether to not wait for the instance to fully stop] (default=false)");
			System.out.println("");
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void help(final String[] args) {
			// Usage only.
			printUsage();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void execute(String[] args) throws Exception {
			// Same options as start-instance.
			final CmdLineParser parser = new CmdLineParser();
			final CmdLineParser.Option profileOption = parser.addStringOption('p', "profile");
			final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
			final CmdLineParser.Option networkOption = parser.addStringOption('n', "network");
			final CmdLineParser.Option nameOption = parser.addStringOption('a', "name");
			final CmdLineParser.Option nowaitOption = parser.addBooleanOption('o', "no-wait");

			// parse the command options
			parser.parse(args);

			final String profile = (String) parser.getOptionValue(profileOption, null);
			final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
			final String network = (String) parser.getOptionValue(networkOption, null);
			final String name = (String) parser.getOptionValue(nameOption, null);
			// True only with the no-wait flag.
			final boolean nowait = (boolean) parser.getOptionValue(nowaitOption, false);
			// Profile, network and name are required.
			if ((profile != null) && (network != null) && (name != null)) {
				// Network, name and the inverted flag; no flag means the stop is waited for.
				AwsProvisioner.create(profile, region).stopServiceInstance(network, name, !nowait);
			} else {
				// The instance is left running when a required value is missing.
				printUsage();
			}
		}
	}

	/**
	 * Handles 'terminate-instance'. Requires profile, network, key pair and instance name; waits
	 * unless --no-wait is given.
	 */
	private static final class TerminateServiceInstanceCommand extends AbstractCommand {

		/**
		 * Printed by help, and by execute when profile, network, key pair or name is null.
		 */
		private static final void printUsage() {
			System.out.println("");
			System.out.println("      'rumi cloud aws terminate-instance <args>' where args are:");
			System.out.println("          [{-p, --profile the AWS profile to use] (required)");
			System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
			System.out.println("          [{-n, --network the name of the network to terminate it into] (required)");
			System.out.println("          [{-y, --key-pair the network key pair] (required)");
			System.out.println("          [{-i, --name the name of the service instance to terminate] (required)");
			System.out.println("          [{-o, --no-wait whether to not wait for the instance to fully start] (default=false)");
			System.out.println("");
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void help(final String[] args) {
			// Usage only.
			printUsage();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void execute(String[] args) throws Exception {
			// Five strings and the no-wait flag.
			final CmdLineParser parser = new CmdLineParser();
			final CmdLineParser.Option profileOption = parser.addStringOption('p', "profile");
			final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
			final CmdLineParser.Option networkOption = parser.addStringOption('n', "network");
			final CmdLineParser.Option keyPairOption = parser.addStringOption('k', "key-pair");
			// In this command the instance name comes from '-i'/'--name'.
			final CmdLineParser.Option nameOption = parser.addStringOption('i', "name");
			final CmdLineParser.Option nowaitOption = parser.addBooleanOption('o', "no-wait");

			// parse the command options
			parser.parse(args);

			final String profile = (String) parser.getOptionValue(profileOption, null);
			final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
			final String network = (String) parser.getOptionValue(networkOption, null);
			final String keyPair = (String) parser.getOptionValue(keyPairOption, null);
			final String name = (String) parser.getOptionValue(nameOption, null);
			// Absent flag reads as false and is inverted below.
			final boolean nowait = (boolean) parser.getOptionValue(nowaitOption, false);
			// Four required values, the key pair among them.
			if ((profile != null) && (network != null) && (keyPair != null) && (name != null)) {
				// Network, key pair, name and the wait flag, in that order.
				AwsProvisioner.create(profile, region).terminateServiceInstance(network, keyPair, name, !nowait);
			} else {
				// No termination when a required value is missing.
				printUsage();
			}
		}
	}

	/**
	 * Handles 'list-instances'. Prints platform, message broker and service instances for one
	 * provisioner.
	 */
	private static final class ListInstancesCommand extends AbstractCommand {

		/**
		 * Printed by help, and by execute when profile is null.
		 */
		private static final void printUsage() {
			System.out.println("");
			System.out.println("      'rumi cloud aws list-instances <args>' where args are:");
			System.out.println("          [{-p, --profile the AWS profile to use] (required)");
			System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
			System.out.println("          [{-n, --network the name of the network to list instances in] (required)");
			System.out.println("");
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void help(final String[] args) {
			// Usage only.
			printUsage();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void execute(String[] args) throws Exception {
			// Three string options; no flag, since nothing is changed.
			final CmdLineParser parser = new CmdLineParser();
			final CmdLineParser.Option profileOption = parser.addStringOption('p', "profile");
			final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
			final CmdLineParser.Option networkOption = parser.addStringOption('n', "network");

			// parse the command options
			parser.parse(args);

			final String profile = (String) parser.getOptionValue(profileOption, null);
			final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
			// May stay null, since the check below does not require it.
			final String network = (String) parser.getOptionValue(networkOption, null);
			// Only profile is required here. network is passed to each listing call as given,
			// including null when --network is absent.
			if (profile != null) {
				// One provisioner serves all three listing calls, so they share the same profile
				// and region.
				final AwsProvisioner provisioner = AwsProvisioner.create(profile, region);
				
				// The variable is reused for all three listings, each assignment replacing the
				// previous list.
				List<String> instances = provisioner.getPlatformInstances(network);
				System.out.println("");
				System.out.println("Platform Instances");
				System.out.println("------------------");
				if (instances.size() > 0) {
					for (final String instance : instances) {
						System.out.println("  " + instance);
					}
				} else {
					System.out.println("  <none>");
				}

				// Second listing from the same provisioner and network value.
				instances = provisioner.getMessageBrokerInstances(network);
				System.out.println("");
				System.out.println("Message Broker Instances");
				System.out.println("------------------------");
				if (instances.size() > 0) {
					for (final String instance : instances) {
						System.out.println("  " + instance);
					}
				} else {
					System.out.println("  <none>");
				}

				// Third listing, printed in the same format as the first two.
				instances = provisioner.getServiceInstances(network);
				System.out.println("");
				System.out.println("Service Instances");
				System.out.println("-----------------");
				if (instances.size() > 0) {
					for (final String instance : instances) {
						System.out.println("  " + instance);
					}
				} else {
					System.out.println("  <none>");
				}
				// A closing blank line after all three sections.
				System.out.println("");				
			} else {
				// Printed when profile is missing; no listing is attempted.
				printUsage();
			}
		}
	}

	private static final class ListNetworksCommand extends AbstractCommand {

		/**
		 * Printed by help, and by execute when profile is null.
		 */
		private static final void printUsage() {
			System.out.println("");
			System.out.println("      'rumi cloud aws list-networks <args>' where args are:");
			System.out.println("          [{-p, --profile the AWS profile to use] (required)");
			System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
			System.out.println("");
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void help(final String[] args) {
			// Usage only.
			printUsage();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void execute(String[] args) throws Exception {
			// Only profile and region; this listing takes no network.
			final CmdLineParser parser = new CmdLineParser();
			final CmdLineParser.Option profileOption = parser.addStringOption('p', "profile");
			final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");

			// parse the command options
			parser.parse(args);

			final String profile = (String) parser.getOptionValue(profileOption, null);
			final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
			// Profile is the only required value.
			if (profile != null) {
				// getNetworks takes no arguments, so its scope comes only from the profile and
				// region given to create.
				final List<String> networks = AwsProvisioner.create(profile, region).getNetworks();
				System.out.println("");
				System.out.println("Provisioned Networks");
				System.out.println("--------------------");
				if (networks.size() > 0) {
					for (final String network : networks) {
						// Each network name is indented by two spaces.
						System.out.println("  " + network);
					}
				} else {
					System.out.println("  <none>");
				}
				System.out.println("");
			} else {
				// Printed when profile is missing.
				printUsage();
			}
		}
	}

	/**
	 * Handles 'delete-network'. Requires profile, name and key pair.
	 */
	private static final class DeleteNetworkCommand extends AbstractCommand {

		/**
		 * Printed by help, and by execute when profile, name or key pair is null.
		 */
		private static final void printUsage() {
			System.out.println("");
			System.out.println("      'rumi cloud aws delete-network <args>' where args are:");
			System.out.println("          [{-p, --profile the AWS profile to use] (required)");
			System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
			System.out.println("          [{-n, --name the name of the network (VPC)] (required)");
			System.out.println("          [{-y, --key-pair the network key pair] (required)");
			System.out.println("");
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void help(final String[] args) {
			// Usage only.
			printUsage();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void execute(String[] args) throws Exception {
			// Four string options; no flag or integer.
			final CmdLineParser parser = new CmdLineParser();
			final CmdLineParser.Option profileOption = parser.addStringOption('p', "profile");
			final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
			// Here '-n' is the network's name, the same value create-network takes.
			final CmdLineParser.Option nameOption = parser.addStringOption('n', "name");
			final CmdLineParser.Option keyPairOption = parser.addStringOption('k', "key-pair");

			// parse the command options
			parser.parse(args);

			final String profile = (String) parser.getOptionValue(profileOption, null);
			final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
			final String name = (String) parser.getOptionValue(nameOption, null);
			final String keyPair = (String) parser.getOptionValue(keyPairOption, null);
			// Three required values; region alone has a fallback.
			if ((profile != null) && (name != null) && (keyPair != null)) {
				// Name first, then key pair.
				AwsProvisioner.create(profile, region).deleteNetwork(name, keyPair);
			} else {
				// The network is not deleted when a required value is missing.
				printUsage();
			}
		}
	}

	/**
	 * Handles 'provision'. Requires profile, name and key pair. It passes the address, optional
	 * broker, optional firewall ports, platform proxies and broker proxy in a single provisioning
	 * call.
	 */
	private static final class ProvisionCloudCommand extends AbstractCommand {

		/**
		 * Printed by help, and by execute when profile, name or key pair is null.
		 */
		private static final void printUsage() {
			System.out.println("");
			System.out.println("      'rumi cloud aws provision <args>' where args are:");
			System.out.println("          [{-p, --profile the AWS profile to use] (required)");
			System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
			System.out.println("          [{-n, --name the name of the private cloud] (required)");
			System.out.println("          [{-h, --addr the address of the private cloud's network in the form of x.y] (default=10.0)");
			System.out.println("          [{-k, --key-pair the network key pair] (required)");
			System.out.println("          [{-m, --message-broker the messaging broker to provision too] (default=<no broker>)");
			System.out.println("          [{-o, --firewall-ports the comma separated set of ports to open in this network's firewall] (default=null)");
			System.out.println("          [{-a, --admin-proxy-server the admin proxy server] (default=null)");
			System.out.println("          [{-b, --admin-proxy-port the admin proxy port] (default=0)");
			System.out.println("          [{-c, --discovery-proxy-server the discovery proxy server] (default=null)");
			System.out.println("          [{-d, --discovery-proxy-port the discovery proxy port] (default=0)");
			System.out.println("          [{-e, --monitor-proxy-server the monitor proxy server] (default=null)");
			System.out.println("          [{-f, --monitor-proxy-port the monitor proxy port] (default=0)");
			System.out.println("          [{-g, --broker-proxy-server the broker proxy server] (default=null)");
			System.out.println("          [{-i, --broker-proxy-port the broker proxy port] (default=0)");
			System.out.println("");
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void help(final String[] args) {
			// Usage only.
			printUsage();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void execute(String[] args) throws Exception {
			// Fifteen options: eleven strings and four integer ports.
			final CmdLineParser parser = new CmdLineParser();
			final CmdLineParser.Option profileOption = parser.addStringOption('p', "profile");
			final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
			final CmdLineParser.Option nameOption = parser.addStringOption('n', "name");
			// In this command the address is '-h'/'--addr'; its fallback matches create-network's.
			final CmdLineParser.Option addrOption = parser.addStringOption('h', "addr");
			final CmdLineParser.Option keyPairOption = parser.addStringOption('k', "key-pair");
			// A broker name as a string, turned into a MessageBroker constant below.
			final CmdLineParser.Option messageBrokerOption = parser.addStringOption('m', "message-broker");
			final CmdLineParser.Option firewallPortsOption = parser.addStringOption('o', "firewall-ports");
			final CmdLineParser.Option adminProxyServerOption = parser.addStringOption('a', "admin-proxy-server");
			final CmdLineParser.Option adminProxyPortOption = parser.addIntegerOption('b', "admin-proxy-port");
			final CmdLineParser.Option discoveryProxyServerOption = parser.addStringOption('c', "discovery-proxy-server");
			final CmdLineParser.Option discoveryProxyPortOption = parser.addIntegerOption('d', "discovery-proxy-port");
			final CmdLineParser.Option monitorProxyServerOption = parser.addStringOption('e', "monitor-proxy-server");
			final CmdLineParser.Option monitorProxyPortOption = parser.addIntegerOption('f', "monitor-proxy-port");
			final CmdLineParser.Option brokerProxyServerOption = parser.addStringOption('g', "broker-proxy-server");
			// The broker proxy port, used only when a broker is chosen.
			final CmdLineParser.Option brokerProxyPortOption = parser.addIntegerOption('i', "broker-proxy-port");

			// parse the command options
			parser.parse(args);

			final String profile = (String) parser.getOptionValue(profileOption, null);
			final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
			final String name = (String) parser.getOptionValue(nameOption, null);
			final String addr = (String) parser.getOptionValue(addrOption, "10.0");
			final String keyPair = (String) parser.getOptionValue(keyPairOption, null);
			final String messageBrokerStr = (String) parser.getOptionValue(messageBrokerOption, null);
			// valueOf is case-sensitive and throws IllegalArgumentException for a name that is not
			// a MessageBroker constant. Because this runs before the required-option check, a bad
			// broker name fails even when profile, name or key pair are missing.
			final MessageBroker messageBroker =
				messageBrokerStr != null ? MessageBroker.valueOf(messageBrokerStr) : null;
			// Null when absent; split into a list only after the required check passes.
			final String commaSeparatedFirewallPorts = (String) parser.getOptionValue(firewallPortsOption, null);
			final String adminProxyServer = (String) parser.getOptionValue(adminProxyServerOption, null);
			final int adminProxyPort = (int) parser.getOptionValue(adminProxyPortOption, 0);
			final String discoveryProxyServer = (String) parser.getOptionValue(discoveryProxyServerOption, null);
			final int discoveryProxyPort = (int) parser.getOptionValue(discoveryProxyPortOption, 0);
			final String monitorProxyServer = (String) parser.getOptionValue(monitorProxyServerOption, null);
			final int monitorProxyPort = (int) parser.getOptionValue(monitorProxyPortOption, 0);
			final String brokerProxyServer = (String) parser.getOptionValue(brokerProxyServerOption, null);
			// 0 by default, which with a null server means no broker proxy.
			final int brokerProxyPort = (int) parser.getOptionValue(brokerProxyPortOption, 0);
			// Profile, name and key pair are required; the broker and every proxy setting are
			// optional.
			if ((profile != null) && (name != null) && (keyPair != null)) {
				// Assigned in both branches below, so it is always set before the call.
				List<Integer> firewallPorts;
				if((commaSeparatedFirewallPorts != null) && (!commaSeparatedFirewallPorts.trim().isEmpty())) {
					// Each comma-separated entry is trimmed and parsed, so " 22, 8080 " becomes
					// [22, 8080]. An empty entry such as the middle of "22,,80", or any
					// non-numeric entry, makes Integer.parseInt throw NumberFormatException before
					// anything is provisioned.
					firewallPorts = Arrays.stream(commaSeparatedFirewallPorts.split(",")).map(String::trim).map(Integer::parseInt).collect(Collectors.toList());
				} else {
					// An absent or blank port string is passed on as null, not as an empty list.
					firewallPorts = null;
				}
				// Unlike launch-platform, this map is passed on even when empty.
				final Map<ProxiedService, PlatformServiceProxyInfo> platformProxyInfo = new HashMap<ProxiedService, PlatformServiceProxyInfo>();
				// The admin entry is added when its server or a positive port is given.
				if ((adminProxyServer != null) || (adminProxyPort > 0)) {
					platformProxyInfo.put(ProxiedService.admin, new PlatformServiceProxyInfo(adminProxyServer, adminProxyPort));
				}
				// The discovery entry follows the same rule on its own pair.
				if ((discoveryProxyServer != null) || (discoveryProxyPort > 0)) {
					platformProxyInfo.put(ProxiedService.discovery, new PlatformServiceProxyInfo(discoveryProxyServer, discoveryProxyPort));
				}
				// The monitor entry follows the same rule; with no pair given at all the map stays
				// empty.
				if ((monitorProxyServer != null) || (monitorProxyPort > 0)) {
					platformProxyInfo.put(ProxiedService.monitor, new PlatformServiceProxyInfo(monitorProxyServer, monitorProxyPort));
				}
				// Seven arguments in order: name, address, key pair, broker, ports, platform proxy
				// map, broker proxy. The broker proxy is built only when a broker is chosen, so
				// '-g host' without '-m' passes null.
				AwsProvisioner.create(profile, region).provisionEnvironmentWithMessageBroker(
					name,
					addr,
					keyPair, 
					messageBroker,
					firewallPorts,
					platformProxyInfo,
					messageBroker != null && ((brokerProxyServer != null) || (brokerProxyPort > 0)) ? new PlatformServiceProxyInfo(brokerProxyServer, brokerProxyPort) : null
				);
			} else {
				// Nothing is provisioned when a required value is missing.
				printUsage();
			}
		}
	}

	/**
	 * Handles 'deploy'. Requires profile, name, key pair and xar path. The path is wrapped in a
	 * File as given, without checking that it exists.
	 */
	private static final class DeploySystemCommand extends AbstractCommand {

		/**
		 * Printed by help, and by execute when profile, name, key pair or xar path is null.
		 */
		private static final void printUsage() {
			System.out.println("");
			System.out.println("      'rumi cloud aws deploy <args>' where args are:");
			System.out.println("          [{-p, --profile the AWS profile to use] (required)");
			System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
			System.out.println("          [{-n, --name the name of the private cloud to deploy the system to] (required)");
			System.out.println("          [{-y, --key-pair the network key pair] (required)");
			System.out.println("          [{-x, --xar the xar file] (required)");
			System.out.println("");
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void help(final String[] args) {
			// Usage only.
			printUsage();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void execute(String[] args) throws Exception {
			// Five string options.
			final CmdLineParser parser = new CmdLineParser();
			final CmdLineParser.Option profileOption = parser.addStringOption('p', "profile");
			final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
			final CmdLineParser.Option nameOption = parser.addStringOption('n', "name");
			final CmdLineParser.Option keyPairOption = parser.addStringOption('k', "key-pair");
			// The path is taken as a string; a relative path is resolved by File against the
			// working directory.
			final CmdLineParser.Option xarOption = parser.addStringOption('x', "xar");

			// parse the command options
			parser.parse(args);

			final String profile = (String) parser.getOptionValue(profileOption, null);
			final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
			final String name = (String) parser.getOptionValue(nameOption, null);
			final String keyPair = (String) parser.getOptionValue(keyPairOption, null);
			// Required; null sends execution to usage.
			final String xar = (String) parser.getOptionValue(xarOption, null);
			// Four required values; all must be non-null for the deploy to run.
			if ((profile != null) && (keyPair != null) && (name != null) && (xar != null)) {
				// Name, key pair, then the File built from the path.
				AwsProvisioner.create(profile, region).deploySystem(name, keyPair, new File(xar));
			} else {
				// No deploy happens when a required value is missing.
				printUsage();
			}
		}
	}

	/**
	 * Handles 'configure'. Requires profile, name, key pair, section, key and value.
	 */
	private static final class UpdateCloudConfigCommand extends AbstractCommand {

		/**
		 * Printed by help, and by execute when any of profile, name, key pair, section, key or
		 * value is null.
		 */
		private static final void printUsage() {
			System.out.println("");
			System.out.println("      'rumi cloud aws configure <args>' where args are:");
			System.out.println("          [{-p, --profile the AWS profile to use] (required)");
			System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
			System.out.println("          [{-n, --name the name of the private cloud whose config is to be updated] (required)");
			System.out.println("          [{-y, --key-pair the network key pair] (required)");
			System.out.println("          [{-s, --section the configuration property section] (required)");
			System.out.println("          [{-e, --key the configuration property key] (required)");
			System.out.println("          [{-v, --value the configuration property value] (required)");
			System.out.println("");
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void help(final String[] args) {
			// Usage only.
			printUsage();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void execute(String[] args) throws Exception {
			// Seven string options.
			final CmdLineParser parser = new CmdLineParser();
			final CmdLineParser.Option profileOption = parser.addStringOption('p', "profile");
			final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
			final CmdLineParser.Option nameOption = parser.addStringOption('n', "name");
			final CmdLineParser.Option keyPairOption = parser.addStringOption('k', "key-pair");
			// Section, key and value are all required and read as plain strings.
			final CmdLineParser.Option sectionOption = parser.addStringOption('s', "section");
			final CmdLineParser.Option keyOption = parser.addStringOption('e', "key");
			final CmdLineParser.Option valueOption = parser.addStringOption('v', "value");

			// parse the command options
			parser.parse(args);

			final String profile = (String) parser.getOptionValue(profileOption, null);
			final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
			final String name = (String) parser.getOptionValue(nameOption, null);
			final String keyPair = (String) parser.getOptionValue(keyPairOption, null);
			final String section = (String) parser.getOptionValue(sectionOption, null);
			final String key = (String) parser.getOptionValue(keyOption, null);
			// A value must be given even to clear a setting; the literal 'null' serves that
			// purpose below.
			final String value = (String) parser.getOptionValue(valueOption, null);
			// The single & evaluates both sides, but with two booleans the result is the same as
			// &&.
			if ((profile != null) && (keyPair != null) && (name != null) && (section != null & key != null)
					&& (value != null)) {
				// Any capitalisation of 'null', such as 'NULL', is passed as a real null; every
				// other value is passed as typed.
				AwsProvisioner.create(profile, region).updateConfig(
					name,
					keyPair,
					section,
					key,
					value.equalsIgnoreCase("null") ? null : value
				);
			} else {
				// No configuration is changed when a required value is missing.
				printUsage();
			}
		}
	}

	/**
	 * Handles 'start'. Requires profile and name; waits unless --no-wait is given.
	 */
	private static final class StartCloudCommand extends AbstractCommand {

		/**
		 * Printed by help, and by execute when profile or name is null.
		 */
		private static final void printUsage() {
			System.out.println("");
			System.out.println("      'rumi cloud aws start <args>' where args are:");
			System.out.println("          [{-p, --profile the AWS profile to use] (required)");
			System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
			System.out.println("          [{-n, --name the name of the private cloud to start] (required)");
			System.out.println("          [{-o, --no-wait whether to not wait for the instance to fully start] (default=false)");
			System.out.println("");
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void help(final String[] args) {
			// Usage only.
			printUsage();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void execute(String[] args) throws Exception {
			// Profile, region and name strings plus the no-wait flag.
			final CmdLineParser parser = new CmdLineParser();
			final CmdLineParser.Option profileOption = parser.addStringOption('p', "profile");
			final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
			final CmdLineParser.Option nameOption = parser.addStringOption('n', "name");
			final CmdLineParser.Option nowaitOption = parser.addBooleanOption('o', "no-wait");

			// parse the command options
			parser.parse(args);

			final String profile = (String) parser.getOptionValue(profileOption, null);
			final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
			final String name = (String) parser.getOptionValue(nameOption, null);
			// False unless '-o' appeared.
			final boolean nowait = (boolean) parser.getOptionValue(nowaitOption, false);
			// Profile and name are the only required values.
			if ((profile != null) && (name != null)) {
				// Name and the inverted flag; without '-o' the start is waited for.
				AwsProvisioner.create(profile, region).startEnvironment(name, !nowait);
			} else {
				// Nothing is started on this path.
				printUsage();
			}
		}
	}

	/**
	 * Handles 'stop'. Requires profile and name; waits unless --no-wait is given.
	 */
	private static final class StopCloudCommand extends AbstractCommand {

		/**
		 * Printed by help, and by execute when profile or name is null.
		 */
		private static final void printUsage() {
			System.out.println("");
			System.out.println("      'rumi cloud aws stop <args>' where args are:");
			System.out.println("          [{-p, --profile the AWS profile to use] (required)");
			System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
			System.out.println("          [{-n, --name the name of the private cloud to stop] (required)");
			System.out.println("          [{-o, --no-wait whether to not wait for the instance to fully start] (default=false)");
			System.out.println("");
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void help(final String[] args) {
			// Usage only.
			printUsage();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void execute(String[] args) throws Exception {
			// Same options as the 'start' command.
			final CmdLineParser parser = new CmdLineParser();
			final CmdLineParser.Option profileOption = parser.addStringOption('p', "profile");
			final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
			final CmdLineParser.Option nameOption = parser.addStringOption('n', "name");
			final CmdLineParser.Option nowaitOption = parser.addBooleanOption('o', "no-wait");

			// parse the command options
			parser.parse(args);

			final String profile = (String) parser.getOptionValue(profileOption, null);
			final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
			final String name = (String) parser.getOptionValue(nameOption, null);
			// True only with the no-wait flag.
			final boolean nowait = (boolean) parser.getOptionValue(nowaitOption, false);
			// Profile and name suffice for a stop.
			if ((profile != null) && (name != null)) {
				// No flag passes true, so the call waits for the stop.
				AwsProvisioner.create(profile, region).stopEnvironment(name, !nowait);
			} else {
				// Nothing is stopped when a required value is missing.
				printUsage();
			}
		}
	}
	
	/**
	 * Handles 'deprovision'. Requires profile, name and key pair.
	 */
	private static final class DeprovisionCloudCommand extends AbstractCommand {

		/**
		 * Printed by help, and by execute when profile, name or key pair is null.
		 */
		private static final void printUsage() {
			System.out.println("");
			System.out.println("      'rumi cloud aws deprovision <args>' where args are:");
			System.out.println("          [{-p, --profile the AWS profile to use] (required)");
			System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
			System.out.println("          [{-n, --name the name of the provisioned Rumi private cloud to delete] (required)");
			System.out.println("          [{-y, --key-pair the network key pair] (required)");
			System.out.println("");
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void help(final String[] args) {
			// Usage only.
			printUsage();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final void execute(String[] args) throws Exception {
			// Four string options; no wait flag.
			final CmdLineParser parser = new CmdLineParser();
			final CmdLineParser.Option profileOption = parser.addStringOption('p', "profile");
			final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
			final CmdLineParser.Option nameOption = parser.addStringOption('n', "name");
			final CmdLineParser.Option keyPairOption = parser.addStringOption('k', "key-pair");

			// parse the command options
			parser.parse(args);

			final String profile = (String) parser.getOptionValue(profileOption, null);
			final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
			final String name = (String) parser.getOptionValue(nameOption, null);
			final String keyPair = (String) parser.getOptionValue(keyPairOption, null);
			// Three required values; region alone has a fallback.
			if ((profile != null) && (name != null) && (keyPair != null)) {
				// Name first, then key pair.
				AwsProvisioner.create(profile, region).deprovisionEnvironment(name, keyPair);
			} else {
				// Nothing is deprovisioned when a required value is missing.
				printUsage();
			}
		}
	}
	
	/**
	 * Must list exactly the names that commandHandler accepts. A name here but not there makes
	 * help and execute throw; a name there but not here can never be reached.
	 */
	private static final Set<String> commands = Stream.of(
		"create-network",
		"create-zone",
		"list-zones",
		"launch-jump",
		"start-jump",
		"stop-jump",
		"terminate-jump",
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
		"attach-volume",
		"run-command",
		"start-instance",
		"stop-instance",
		"terminate-instance",
		"list-instances",
		"list-networks",
		"delete-network",
		"provision",
		"deploy",
		"configure",
		"start",
		"stop",
		"deprovision"
	).collect(Collectors.toCollection(HashSet::new));
	
	/**
	 * Lists every subcommand. It is printed when no subcommand or an unknown one is given.
	 */
	private final void printTopLevelUsage() {
		// The listing is kept by hand, so a new subcommand needs a line here as well as entries in
		// commands and commandHandler.
		System.out.println("");
		System.out.println("      Rumi 'cloud aws' commands:");
		System.out.println("");
		System.out.println("         create-network         Create a new Rumi network");
		System.out.println("         create-zone            Create a new hosted zone associated with a Rumi network");
		System.out.println("         list-zones             List the hosted zone associated with a Rumi network");
		System.out.println("         launch-jump            Provision and start the Rumi jump module");
		System.out.println("         start-jump             Start the Rumi jump module");
		System.out.println("         stop-jump              Stop the Rumi jump module");
		System.out.println("         terminate-jump         Terminate the Rumi jump module");
		System.out.println("         launch-admin           Provision and start the Rumi admin module");
		System.out.println("         run-admin-script       Run an Rumi admin script");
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
		System.out.println("         attach-volume          Provision, attach and mount a new volume on a Rumi service instance");
		System.out.println("         run-command            Run a custom command on a Rumi service instance");
		System.out.println("         start-instance         Start the Rumi service instance");
		System.out.println("         stop-instance          Stop the Rumi service instance");
		System.out.println("         terminate-instance     Terminate the Rumi service instance");
		System.out.println("         list-instances         List instances provisioned by Rumi");
		System.out.println("         list-networks          List networks provisioned by Rumi");
		System.out.println("         delete-network         Delete an existing Rumi network");
		System.out.println("         provision              Provision a Rumi private cloud in AWS");
		System.out.println("         deploy                 Deploy a Rumi system to a provisioned Rumi private cloud");
		System.out.println("         configure              Update a configuration property of an AWS Rumi private cloud");
		System.out.println("         start                  Start all provisioned instances in an AWS Rumi private cloud");
		System.out.println("         stop                   Stop all provisioned instances in an AWS Rumi private cloud");
		System.out.println("         deprovision            Deprovision an existing Rumi private cloud in AWS");
		System.out.println("");
		// Points to the help path, which reaches each handler's usage through help below.
		System.out.println("      Run 'rumi help cloud aws <command>' for help on a specific command");
		System.out.println("");
	}
	
	/**
	 * Maps a subcommand name to a freshly built handler, so no parser or state carries over
	 * between invocations. Unknown names throw IllegalArgumentException; callers only pass names
	 * already found in commands.
	 */
	private static final AbstractCommand commandHandler(final String command) {
		// A chain of equals tests checked top to bottom; the first match returns a new handler,
		// and the final else throws for any other name.
		if (command.equals("create-network")) return new CreateNetworkCommand();
		else if (command.equals("create-zone")) return new CreateZoneCommand();
		else if (command.equals("list-zones")) return new ListZonesCommand();
		else if (command.equals("launch-jump")) return new LaunchJumpCommand();
		else if (command.equals("start-jump")) return new StartJumpCommand();
		else if (command.equals("stop-jump")) return new StopJumpCommand();
		else if (command.equals("terminate-jump")) return new TerminateJumpCommand();
		else if (command.equals("launch-admin")) return new LaunchAdminCommand();
		else if (command.equals("run-admin-script")) return new RunAdminScriptCommand();
		else if (command.equals("start-admin")) return new StartAdminCommand();
		else if (command.equals("stop-admin")) return new StopAdminCommand();
		else if (command.equals("terminate-admin")) return new TerminateAdminCommand();
		else if (command.equals("launch-monitor")) return new LaunchMonitorCommand();
		else if (command.equals("start-monitor")) return new StartMonitorCommand();
		else if (command.equals("stop-monitor")) return new StopMonitorCommand();
		else if (command.equals("terminate-monitor")) return new TerminateMonitorCommand();
		else if (command.equals("launch-solace")) return new LaunchSolaceCommand();
		else if (command.equals("start-solace")) return new StartSolaceCommand();
		else if (command.equals("stop-solace")) return new StopSolaceCommand();
		else if (command.equals("terminate-solace")) return new TerminateSolaceCommand();
		else if (command.equals("launch-kafka")) return new LaunchKafkaCommand();
		else if (command.equals("start-kafka")) return new StartKafkaCommand();
		else if (command.equals("stop-kafka")) return new StopKafkaCommand();
		else if (command.equals("terminate-kafka")) return new TerminateKafkaCommand();
		else if (command.equals("launch-amq")) return new LaunchActiveMQCommand();
		else if (command.equals("start-amq")) return new StartActiveMQCommand();
		else if (command.equals("stop-amq")) return new StopActiveMQCommand();
		else if (command.equals("terminate-amq")) return new TerminateActiveMQCommand();
		else if (command.equals("launch-platform")) return new LaunchPlatformCommand();
		else if (command.equals("start-platform")) return new StartPlatformCommand();
		else if (command.equals("stop-platform")) return new StopPlatformCommand();
		else if (command.equals("terminate-platform")) return new TerminatePlatformCommand();
		else if (command.equals("launch-instance")) return new LaunchServiceInstanceCommand();
		else if (command.equals("attach-volume")) return new AttachNewVolumeToServiceInstanceCommand();
		else if (command.equals("run-command")) return new RunCommandOnServiceInstanceCommand();
		else if (command.equals("start-instance")) return new StartServiceInstanceCommand();
		else if (command.equals("stop-instance")) return new StopServiceInstanceCommand();
		else if (command.equals("terminate-instance")) return new TerminateServiceInstanceCommand();
		else if (command.equals("list-instances")) return new ListInstancesCommand();
		else if (command.equals("list-networks")) return new ListNetworksCommand();
		else if (command.equals("delete-network")) return new DeleteNetworkCommand();
		else if (command.equals("provision")) return new ProvisionCloudCommand();
		else if (command.equals("deploy")) return new DeploySystemCommand();
		else if (command.equals("configure")) return new UpdateCloudConfigCommand();
		else if (command.equals("start")) return new StartCloudCommand();
		else if (command.equals("stop")) return new StopCloudCommand();
		else if (command.equals("deprovision")) return new DeprovisionCloudCommand();
		else throw new IllegalArgumentException("unknown command '" + command + "'");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	final void help(final String[] args) {
		// With no arguments, help falls back to the top-level listing.
		if(args.length > 0) {
			// Lower-cased as in execute, so help accepts the same spellings.
			final String command = args[0].toLowerCase();
			// An unknown name prints the top-level listing instead of reaching commandHandler's
			// exception.
			if(commands.contains(command)) {
				// Only the subcommand name is consulted for help; the remaining arguments are
				// dropped. Every nested help ignores its argument, so null is passed.
				commandHandler(command).help(null);
			} else 
				printTopLevelUsage();
		} else 
			printTopLevelUsage();		
	}

	/**
	* {@inheritDoc}
	*/
	@Override
	final void execute(final String[] args) throws Exception {
		// With no arguments, execute prints the top-level listing rather than throwing.
		if(args.length > 0) {
			// Lower-cased before lookup, so "Create-Network" and "create-network" pick the same
			// handler. Every name in the set and in commandHandler must therefore be lower case.
			final String command = args[0].toLowerCase();
			// The set is checked before commandHandler is called because commandHandler throws
			// IllegalArgumentException for unknown names. An unrecognised subcommand therefore
			// prints the top-level usage instead of failing.
			if(commands.contains(command)) {
				// Strips the subcommand name before delegating, so ["provision", "-p", "dev"]
				// reaches the handler as ["-p", "dev"]. If only the name was given, the handler
				// gets an empty array, finds its required options missing and prints its own
				// usage.
				commandHandler(command).execute(args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[0]);
			} else 
				printTopLevelUsage();
		} else 
			printTopLevelUsage();		
	}
}
