/*
 * Turns the arguments of the AWS cloud subcommands into calls on AwsProvisioner. execute and help
 * lowercase the first argument, look it up in the commands set, and let commandHandler build a
 * fresh handler that gets the remaining arguments with the name removed. Each handler registers
 * its own options on a new CmdLineParser and reads them with defaults. When a required value is
 * missing it prints its usage and returns; otherwise it creates a provisioner from profile and
 * region and calls it. Along the way it does small conversions such as splitting port lists,
 * building proxy-info objects and negating the no-wait flag. The commands set, commandHandler and
 * printTopLevelUsage each name the subcommands, and they are kept in step by hand.
 */
package com.prilavia.cli.cloud.aws;

import com.prilavia.cli.AbstractCommand;
import com.prilavia.cloud.aws.AwsProvisioner;
import com.prilavia.cloud.aws.AwsProvisioner.MessageBroker;
import com.prilavia.cloud.aws.AwsProvisioner.PlatformServiceProxyInfo;
import com.prilavia.cloud.aws.AwsProvisioner.ProxiedService;
import com.prilavia.cloud.aws.AwsProvisioner.UserServiceProxyInfo;

import jargs.gnu.CmdLineParser;
import jargs.gnu.CmdLineParser.Option;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Entry point for the "cloud aws" subcommands. Each subcommand parses its own options and checks
 * that its required ones are present. If any is missing it prints its usage and returns normally.
 * Otherwise it builds one AwsProvisioner from the profile and region (default us-east-1) and makes
 * a single call on it.
 */
public final class AwsCommand extends AbstractCommand {

    /**
     * Creates a named network from an address prefix, optionally opening a list of firewall ports.
     * Profile and name are required.
     */
    private static final class CreateNetworkCommand extends AbstractCommand {

        /**
         * This text is printed for help and again when a required option is missing, so it should
         * list exactly the options registered in execute.
         */
        private static final void printUsage() {
            // Each line pairs a short letter with the long name registered in execute. The
            // bracketed default mirrors the value passed to getOptionValue there, such as
            // us-east-1 for -r and 10.0 for -a, so changing one without the other makes the
            // printed help disagree with the behaviour.
            System.out.println("");
            System.out.println("      'rumi cloud aws create-network <args>' where args are:");
            System.out.println("          [{-p, --profile the AWS profile to use] (required)");
            System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
            System.out.println("          [{-n, --name the name of the network (VPC)] (required)");
            System.out.println("          [{-a, --addr the network address in the form of x.y] (default=10.0)");
            // The -o value is one text list. execute splits it on commas and trims each item, so
            // "22, 80" and "22,80" open the same two ports.
            System.out.println("          [{-o, --firewall-ports the comma separated set of ports to open in this network's firewall] (default=null)");
            System.out.println("");
        }

        /**
         * help ignores its arguments and only prints, so it cannot fail on options that parse in
         * execute would reject.
         */
        @Override
        public final void help(final String[] args) {
            printUsage();
        }

        /**
         * Control reaches the provisioner only after parsing and the required-option check.
         * Anything thrown by parse, by port conversion or by createNetwork propagates to the
         * caller unchanged, since nothing here catches.
         */
        @Override
        public final void execute(final String[] args) throws Exception {
            // A fresh parser on each call keeps this subcommand's option set apart from every
            // other handler. Each handler registers its own letters.
            final CmdLineParser parser = new CmdLineParser();
            final Option profileOption = parser.addStringOption('p', "profile");
            final Option regionOption = parser.addStringOption('r', "region");
            // Here -n gives the name of the network being created. In the subcommands that act on
            // an existing network the same letter selects that network instead.
            final Option nameOption = parser.addStringOption('n', "name");
            // -a is the address prefix only in this subcommand. The launch commands reuse -a for a
            // proxy server, and provision takes the address with -h.
            final Option addrOption = parser.addStringOption('a', "addr");
            // In the start, stop and terminate subcommands -o is the no-wait flag. Here it carries
            // the firewall port list, which does not clash because every handler has its own
            // parser.
            final Option firewallPortsOption = parser.addStringOption('o', "firewall-ports");
            // Parsing throws for an unknown option or a value that cannot be converted, so a bad
            // argument stops the command before any AWS call.
            parser.parse(args);

            // A null default marks the profile as not given. There is no fallback profile, and the
            // check below turns its absence into the usage text.
            final String profile = (String) parser.getOptionValue(profileOption, null);
            // Region always resolves to a value, us-east-1 unless -r is given, so it never takes
            // part in the required-option check.
            final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
            // The network name defaults to null and is required. An empty string given explicitly
            // is not null and passes the check, so the provisioner would receive "".
            final String name = (String) parser.getOptionValue(nameOption, null);
            // The address prefix defaults to "10.0" and is passed through unchecked. The x.y form
            // is enforced only by whatever the provisioner does with it.
            final String addr = (String) parser.getOptionValue(addrOption, "10.0");
            // The port text stays unparsed until after the required-option check. A malformed list
            // with profile or name missing therefore only prints usage, without throwing.
            final String commaSeparatedFirewallPorts = (String) parser.getOptionValue(firewallPortsOption, null);

            // Region and address always have defaults, so only profile and name can be missing.
            if (profile != null && name != null) {
                // A blank or whitespace-only port list counts as absent. The two-argument overload
                // is then used rather than passing an empty list.
                if (commaSeparatedFirewallPorts != null && !commaSeparatedFirewallPorts.trim().isEmpty()) {
                    // Example: "22, 8080" gives [22, 8080]. An inner empty item such as "22,,80"
                    // throws NumberFormatException before the network is created.
                    AwsProvisioner
                        .create(profile, region)
                        .createNetwork(
                            name,
                            addr, 
                            Arrays
                                .stream(commaSeparatedFirewallPorts.split(","))
                                    .map(String::trim)
                                    .map(Integer::parseInt)
                                    .collect(Collectors.toList())
                        );
                } else {
                    // Without a usable port list the two-argument overload is called, so no port
                    // list at all reaches the provisioner, not even an empty one.
                    AwsProvisioner
                    .create(profile, region)
                    .createNetwork(
                        name,
                        addr
                    );
                }
            } else {
                // A missing profile or name prints usage and returns normally. The command ends
                // without an exception even though nothing was created.
                printUsage();
            }
        }
    }

    /**
     * Creates a hosted zone and associates it with an existing network. Profile, network and zone
     * are all required.
     */
    private static final class CreateZoneCommand extends AbstractCommand {

        /**
         * Profile, network and zone are listed as required, matching the three null checks that
         * execute applies before calling the provisioner.
         */
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud aws create-zone <args>' where args are:");
            System.out.println("          [{-p, --profile the AWS profile to use] (required)");
            System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
            System.out.println("          [{-n, --network the name of the network (VPC)] (required)");
            // The zone value names the zone to create, and execute gives it no default, unlike the
            // zone options of launch-instance, attach-volume and run-command.
            System.out.println("          [{-z, --zone the zone to create and associate with the network (required)");
            System.out.println("");
        }

        /**
         * help prints the same usage block that a failed required-option check prints, without
         * parsing any arguments.
         */
        @Override
        public final void help(final String[] args) {
            printUsage();
        }

        @Override
        public final void execute(final String[] args) throws Exception {
            // Only four options are registered, so any other option letter makes parse throw
            // before any value is read.
            final CmdLineParser parser = new CmdLineParser();
            final Option profileOption = parser.addStringOption('p', "profile");
            final Option regionOption = parser.addStringOption('r', "region");
            // -n names an existing network here, the one the new zone is associated with.
            // create-network uses the same letter for the network being created.
            final Option networkOption = parser.addStringOption('n', "network");
            final Option zoneOption = parser.addStringOption('z', "zone");
            parser.parse(args);

            // Profile has no default, so leaving out -p leads to the usage branch rather than a
            // provisioner call.
            final String profile = (String) parser.getOptionValue(profileOption, null);
            final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
            final String network = (String) parser.getOptionValue(networkOption, null);
            // Zone defaults to null, so it must be given. This subcommand never makes up a zone
            // name.
            final String zone = (String) parser.getOptionValue(zoneOption, null);

            // The zone is created only when profile, network and zone are all present. Otherwise
            // the usage text is shown.
            if (profile != null && network != null && zone != null) {
                // AwsProvisioner.create runs only after all three checks pass, so a missing option
                // never creates a provisioner. Network and zone are passed in that order to
                // createHostedZone.
                AwsProvisioner
                    .create(profile, region)
                    .createHostedZone(
                        network,
                        zone
                    );
            } else {
                // Any one of the three missing options gives the same usage output, with no hint
                // of which one was absent.
                printUsage();
            }
        }
    }    

    /**
     * Prints the hosted zones associated with a network, one per line. Profile and network are
     * required.
     */
    private static final class ListZonesCommand extends AbstractCommand {

        /**
         * Only profile and network are required. The result is printed to standard output, and
         * nothing is returned to the caller.
         */
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud aws list-zones <args>' where args are:");
            System.out.println("          [{-p, --profile the AWS profile to use] (required)");
            System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
            System.out.println("          [{-n, --network the name of the network (VPC)] (required)");
            System.out.println("");
        }

        /**
         * As in the other handlers, help prints the usage block and does not look at its
         * arguments.
         */
        @Override
        public final void help(final String[] args) {
            printUsage();
        }

        @Override
        public final void execute(final String[] args) throws Exception {
            final CmdLineParser parser = new CmdLineParser();
            final Option profileOption = parser.addStringOption('p', "profile");
            final Option regionOption = parser.addStringOption('r', "region");
            final Option networkOption = parser.addStringOption('n', "network");
            // parse throws for any option other than -p, -r and -n, which stops the command before
            // any lookup.
            parser.parse(args);

            final String profile = (String) parser.getOptionValue(profileOption, null);
            final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
            final String network = (String) parser.getOptionValue(networkOption, null);

            // Both values must be present before the provisioner is built. Region is always set by
            // its default and is not checked.
            if (profile != null && network != null) {
                // The returned list is used without a null check, so this code relies on
                // getHostedZones returning a list, empty when the network has no zones.
                final List<String> zones = AwsProvisioner
                        .create(profile, region)
                        .getHostedZones(
                            network
                        );

                // A blank line, a title and an underline frame the results. The same layout is
                // used by list-networks and by each section of list-instances.
                System.out.println("");
                System.out.println("Provisioned Zones");
                System.out.println("-----------------");
                if (zones.size() > 0) {
                    // Zones are printed in the order the list yields them. No sorting or
                    // de-duplication happens here.
                    for (final Iterator<String> iterator = zones.iterator(); iterator.hasNext(); ) {
                        final String zone = iterator.next();
                        // Two leading spaces indent each entry under its heading.
                        System.out.println("  " + zone);
                    }
                } else {
                    System.out.println("  <none>");
                }
                // A trailing blank line separates the listing from any output that follows.
                System.out.println("");
            } else {
                // Without profile or network, usage is printed and no provisioner is created.
                printUsage();
            }
        }
    }

    /**
     * Launches the jump server into a network. Profile, network and key pair are required.
     */
    private static final class LaunchJumpCommand extends AbstractCommand {

        /**
         * Key pair is required in addition to profile and network, matching the three checks in
         * execute.
         */
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud aws launch-jump <args>' where args are:");
            System.out.println("          [{-p, --profile the AWS profile to use] (required)");
            System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
            System.out.println("          [{-n, --network the name of the network to launch it into] (required)");
            System.out.println("          [{-k, --key-pair the network key pair] (required)");
            System.out.println("");
        }

        /**
         * help prints the usage without parsing, so it works even for arguments that execute would
         * reject.
         */
        @Override
        public final void help(final String[] args) {
            printUsage();
        }

        /**
         * Launching makes one call with network and key pair. Unlike start-jump, this subcommand
         * registers no no-wait option and passes no wait flag.
         */
        @Override
        public final void execute(final String[] args) throws Exception {
            final CmdLineParser parser = new CmdLineParser();
            final Option profileOption = parser.addStringOption('p', "profile");
            final Option regionOption = parser.addStringOption('r', "region");
            final Option networkOption = parser.addStringOption('n', "network");
            // -k is the key pair in every subcommand that takes one, so the letter keeps one
            // meaning across launch, terminate, run and configure commands.
            final Option keyPairOption = parser.addStringOption('k', "key-pair");
            parser.parse(args);

            final String profile = (String) parser.getOptionValue(profileOption, null);
            final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
            final String network = (String) parser.getOptionValue(networkOption, null);
            // The key pair has a null default and is required. Its text is passed on without any
            // check of its form.
            final String keyPair = (String) parser.getOptionValue(keyPairOption, null);

            // All three required values must be non-null. Any missing one routes to usage, and no
            // AWS call is made.
            if (profile != null && network != null && keyPair != null) {
                // The provisioner receives network first and key pair second. Both are plain
                // strings, so the compiler would not catch the two being swapped.
                AwsProvisioner
                    .create(profile, region)
                    .launchJumpServer(
                        network,
                        keyPair
                    );
            } else {
                // Missing values end here, after printing, with a normal return.
                printUsage();
            }
        }
    }

    /**
     * Starts the jump server of a network. By default the call waits for the instance, and -o
     * turns that off.
     */
    private static final class StartJumpCommand extends AbstractCommand {

        /**
         * The -o flag takes no value. Its presence alone turns off waiting, which is why the text
         * shows default=false.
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
         * help ignores its arguments. The same text appears when execute finds profile or network
         * missing.
         */
        @Override
        public final void help(final String[] args) {
            printUsage();
        }

        /**
         * By default the call waits. -o inverts that through the negation passed to
         * startJumpServer.
         */
        @Override
        public final void execute(final String[] args) throws Exception {
            final CmdLineParser parser = new CmdLineParser();
            final Option profileOption = parser.addStringOption('p', "profile");
            final Option regionOption = parser.addStringOption('r', "region");
            final Option networkOption = parser.addStringOption('n', "network");
            // A boolean option takes no value. Its presence alone makes getOptionValue return
            // true, and absence returns the false default.
            final Option nowaitOption = parser.addBooleanOption('o', "no-wait");
            // Only -p, -r, -n and -o are registered. Any other dashed option makes parse throw
            // before the profile is read.
            parser.parse(args);

            final String profile = (String) parser.getOptionValue(profileOption, null);
            final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
            final String network = (String) parser.getOptionValue(networkOption, null);
            // The cast unboxes a Boolean. With a false default the value is never null, so the
            // unboxing cannot throw.
            final boolean nowait = (boolean) parser.getOptionValue(nowaitOption, false);

            // No key pair is needed to start the jump server, only profile and network.
            if (profile != null && network != null) {
                // !nowait converts the no-wait flag into the wait flag the provisioner takes:
                // without -o it passes true and the call waits, and with -o it passes false.
                AwsProvisioner
                    .create(profile, region)
                    .startJumpServer(
                        network,
                        !nowait
                    );
            } else {
                // If profile or network is missing, usage is printed and nothing is started.
                printUsage();
            }
        }
    }

    /**
     * Stops the jump server of a network. Unlike terminate-jump, it needs no key pair.
     */
    private static final class StopJumpCommand extends AbstractCommand {

        /**
         * This block lists the same options as start-jump, and execute registers exactly these
         * four.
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
         * help prints the usage and does not parse the arguments.
         */
        @Override
        public final void help(final String[] args) {
            printUsage();
        }

        /**
         * Stopping follows the same shape as start-jump: parse, require profile and network, then
         * one provisioner call with the inverted no-wait flag.
         */
        @Override
        public final void execute(final String[] args) throws Exception {
            final CmdLineParser parser = new CmdLineParser();
            final Option profileOption = parser.addStringOption('p', "profile");
            final Option regionOption = parser.addStringOption('r', "region");
            final Option networkOption = parser.addStringOption('n', "network");
            // -o is a boolean option, so "-o" and "--no-wait" both set it without taking a value.
            final Option nowaitOption = parser.addBooleanOption('o', "no-wait");
            parser.parse(args);

            final String profile = (String) parser.getOptionValue(profileOption, null);
            final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
            final String network = (String) parser.getOptionValue(networkOption, null);
            // Without -o the default false makes nowait false, and the call below passes true, so
            // stopping waits by default.
            final boolean nowait = (boolean) parser.getOptionValue(nowaitOption, false);

            if (profile != null && network != null) {
                // stopJumpServer gets the network and the wait flag. No key pair is read or
                // passed.
                AwsProvisioner
                    .create(profile, region)
                    .stopJumpServer(
                        network,
                        !nowait
                    );
            } else {
                // A missing profile or network leads only to the usage text.
                printUsage();
            }
        }
    }

    /**
     * Terminates the jump server. The key pair is required here as well as profile and network.
     */
    private static final class TerminateJumpCommand extends AbstractCommand {

        /**
         * Terminate lists the key pair as required, which start and stop of the jump server do not
         * ask for.
         */
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud aws terminate-jump <args>' where args are:");
            System.out.println("          [{-p, --profile the AWS profile to use] (required)");
            System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
            System.out.println("          [{-n, --network the name of the network to terminate it into] (required)");
            System.out.println("          [{-k, --key-pair the network key pair] (required)");
            System.out.println("          [{-o, --no-wait whether to not wait for the instance to fully start] (default=false)");
            System.out.println("");
        }

        /**
         * help prints the usage block without looking at the arguments.
         */
        @Override
        public final void help(final String[] args) {
            printUsage();
        }

        /**
         * Three required values and one flag are read. The flag only decides whether
         * terminateJumpServer waits.
         */
        @Override
        public final void execute(final String[] args) throws Exception {
            final CmdLineParser parser = new CmdLineParser();
            final Option profileOption = parser.addStringOption('p', "profile");
            final Option regionOption = parser.addStringOption('r', "region");
            final Option networkOption = parser.addStringOption('n', "network");
            final Option keyPairOption = parser.addStringOption('k', "key-pair");
            final Option nowaitOption = parser.addBooleanOption('o', "no-wait");
            // Parsing happens before any value is read. A bad option aborts the command with an
            // exception from parse.
            parser.parse(args);

            final String profile = (String) parser.getOptionValue(profileOption, null);
            final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
            final String network = (String) parser.getOptionValue(networkOption, null);
            // The key pair is read with a null default so that its absence sends the command to
            // usage.
            final String keyPair = (String) parser.getOptionValue(keyPairOption, null);
            final boolean nowait = (boolean) parser.getOptionValue(nowaitOption, false);

            // Profile, network and key pair must all be present. The no-wait flag always has a
            // value and is not checked.
            if (profile != null && network != null && keyPair != null) {
                // The arguments are network, key pair and the wait flag, in that order. Giving -o
                // makes the last one false.
                AwsProvisioner
                    .create(profile, region)
                    .terminateJumpServer(
                        network,
                        keyPair,
                        !nowait
                    );
            } else {
                // Without all three required values nothing is terminated and only usage is
                // printed.
                printUsage();
            }
        }
    }

    /**
     * Launches the admin server with optional proxies for its admin and discovery services. Each
     * proxy is given as a server/port pair.
     */
    private static final class LaunchAdminCommand extends AbstractCommand {

        /**
         * Two optional server and port pairs follow the required options. The servers default to
         * null and the ports to 0, which execute treats as not given.
         */
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud aws launch-admin <args>' where args are:");
            System.out.println("          [{-p, --profile the AWS profile to use] (required)");
            System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
            System.out.println("          [{-n, --network the name of the network to launch it into] (required)");
            System.out.println("          [{-k, --key-pair the network key pair] (required)");
            System.out.println("          [{-a, --admin-proxy-server the admin proxy server] (default=null)");
            System.out.println("          [{-b, --admin-proxy-port the admin proxy port] (default=0)");
            System.out.println("          [{-c, --discovery-proxy-server the discovery proxy server] (default=null)");
            System.out.println("          [{-d, --discovery-proxy-port the discovery proxy port] (default=0)");
            System.out.println("");
        }

        /**
         * help prints the usage and ignores its arguments.
         */
        @Override
        public final void help(final String[] args) {
            printUsage();
        }

        /**
         * Each proxy pair becomes a PlatformServiceProxyInfo or null on its own, so the admin and
         * discovery settings do not affect each other.
         */
        @Override
        public final void execute(final String[] args) throws Exception {
            final CmdLineParser parser = new CmdLineParser();
            final Option profileOption = parser.addStringOption('p', "profile");
            final Option regionOption = parser.addStringOption('r', "region");
            final Option networkOption = parser.addStringOption('n', "network");
            final Option keyPairOption = parser.addStringOption('k', "key-pair");
            final Option adminProxyServerOption = parser.addStringOption('a', "admin-proxy-server");
            // addIntegerOption makes parse convert the value. "-b abc" throws during parse, before
            // anything is checked or launched.
            final Option adminProxyPortOption = parser.addIntegerOption('b', "admin-proxy-port");
            final Option discoveryProxyServerOption = parser.addStringOption('c', "discovery-proxy-server");
            // The discovery port is an integer option as well, under the letter -d.
            final Option discoveryProxyPortOption = parser.addIntegerOption('d', "discovery-proxy-port");
            parser.parse(args);

            final String profile = (String) parser.getOptionValue(profileOption, null);
            final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
            final String network = (String) parser.getOptionValue(networkOption, null);
            final String keyPair = (String) parser.getOptionValue(keyPairOption, null);
            // A null server default means not given, which the proxy test below combines with the
            // port.
            final String adminProxyServer = (String) parser.getOptionValue(adminProxyServerOption, null);
            // A missing integer option yields the boxed default 0. The cast to int therefore never
            // unboxes null.
            final int adminProxyPort = (int) parser.getOptionValue(adminProxyPortOption, 0);
            final String discoveryProxyServer = (String) parser.getOptionValue(discoveryProxyServerOption, null);
            // The discovery port uses the same 0 default as the admin port and is tested the same
            // way below.
            final int discoveryProxyPort = (int) parser.getOptionValue(discoveryProxyPortOption, 0);
            

            // Example: "-a h" alone gives an admin proxy ("h", 0), and "-b 9000" alone gives
            // (null, 9000). "-b -5" alone gives null because the port is not positive and no
            // server is set. With neither option the admin argument is null.
            if (profile != null && network != null && keyPair != null) {
                // launchAdminServer receives network, key pair, then the admin proxy and the
                // discovery proxy, each of which may be null.
                AwsProvisioner
                    .create(profile, region)
                    .launchAdminServer(
                        network,
                        keyPair,
                        (adminProxyServer == null && adminProxyPort <= 0)
                            ? null
                            : new PlatformServiceProxyInfo(adminProxyServer, adminProxyPort),
                        (discoveryProxyServer == null && discoveryProxyPort <= 0)
                            ? null
                            : new PlatformServiceProxyInfo(discoveryProxyServer, discoveryProxyPort)
                    );
            } else {
                // Missing profile, network or key pair prints usage, and the proxy options are
                // then ignored.
                printUsage();
            }
        }
    }

    /**
     * Runs a named script of a system on the admin server. Profile, network, key pair, system and
     * script are all required.
     */
    private static final class RunAdminScriptCommand extends AbstractCommand {

        /**
         * Five options are required. Only params, given with -a, is optional.
         */
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud aws run-admin-script <args>' where args are:");
            System.out.println("          [{-p, --profile the AWS profile to use] (required)");
            System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
            System.out.println("          [{-n, --network the name of the network containing the instance of which to run the command] (required)");
            System.out.println("          [{-k, --key-pair the network key pair] (required)");
            System.out.println("          [{-s, --system the name of the system whose script to run] (required)");
            System.out.println("          [{-i, --script the script to run] (required)");
            System.out.println("          [{-a, --params the script params in key1=val1,key2=val2,...,keyN=valN formay] (default=null)");
            System.out.println("");
        }

        /**
         * help prints the usage block and does not parse.
         */
        @Override
        public final void help(final String[] args) {
            printUsage();
        }

        /**
         * All values are strings and reach runAdminScript in the order network, key pair, system,
         * script and params.
         */
        @Override
        public final void execute(final String[] args) throws Exception {
            final CmdLineParser parser = new CmdLineParser();
            final Option profileOption = parser.addStringOption('p', "profile");
            final Option regionOption = parser.addStringOption('r', "region");
            final Option networkOption = parser.addStringOption('n', "network");
            final Option keyPairOption = parser.addStringOption('k', "key-pair");
            // -s is the system name here. attach-volume uses -s for a snapshot id, and the two do
            // not clash because each handler has its own parser.
            final Option systemOption = parser.addStringOption('s', "system");
            // The script is taken with -i. Other subcommands use that letter for the public IP
            // flag, for instance names or for the broker proxy port.
            final Option scriptOption = parser.addStringOption('i', "script");
            // -a carries params here rather than a proxy server as in the launch commands.
            final Option paramsOption = parser.addStringOption('a', "params");
            parser.parse(args);

            final String profile = (String) parser.getOptionValue(profileOption, null);
            final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
            final String network = (String) parser.getOptionValue(networkOption, null);
            final String keyPair = (String) parser.getOptionValue(keyPairOption, null);
            final String system = (String) parser.getOptionValue(systemOption, null);
            final String script = (String) parser.getOptionValue(scriptOption, null);
            // Params are forwarded as the raw "key1=val1,..." string. No splitting or checking
            // happens here, and null means no params.
            final String params = (String) parser.getOptionValue(paramsOption, null);

            // Params is not part of the check, so a run without -a still goes ahead and passes
            // null.
            if (profile != null && network != null && keyPair != null && system != null && script != null) {
                // The provisioner is created only after all five required values are present.
                AwsProvisioner
                    .create(profile, region)
                    .runAdminScript(
                        network,
                        keyPair,
                        system,
                        script,
                        params
                    );
            } else {
                // Without any one of the five required values, usage is printed and no script
                // runs.
                printUsage();
            }
        }
    }    

    /**
     * Starts the admin server of a network. It waits unless -o is given.
     */
    private static final class StartAdminCommand extends AbstractCommand {

        /**
         * Only profile and network are required. Waiting is controlled by the -o flag.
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
         * help prints the usage without reading the arguments.
         */
        @Override
        public final void help(final String[] args) {
            printUsage();
        }

        /**
         * The admin server is found through its network name alone. No key pair is needed to start
         * it.
         */
        @Override
        public final void execute(final String[] args) throws Exception {
            final CmdLineParser parser = new CmdLineParser();
            final Option profileOption = parser.addStringOption('p', "profile");
            final Option regionOption = parser.addStringOption('r', "region");
            final Option networkOption = parser.addStringOption('n', "network");
            // A boolean option, so its presence alone sets it.
            final Option nowaitOption = parser.addBooleanOption('o', "no-wait");
            parser.parse(args);

            final String profile = (String) parser.getOptionValue(profileOption, null);
            final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
            final String network = (String) parser.getOptionValue(networkOption, null);
            // The false default keeps the unboxing cast from seeing null.
            final boolean nowait = (boolean) parser.getOptionValue(nowaitOption, false);

            // Both required values must be given. Region is defaulted and not checked.
            if (profile != null && network != null) {
                // startAdminServer gets true, and therefore waits, unless -o was given.
                AwsProvisioner
                    .create(profile, region)
                    .startAdminServer(
                        network,
                        !nowait
                    );
            } else {
                // Missing values print usage and start nothing.
                printUsage();
            }
        }
    }

    /**
     * Stops the admin server of a network. It waits unless -o is given.
     */
    private static final class StopAdminCommand extends AbstractCommand {

        /**
         * This block lists exactly the four options registered in execute.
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
         * help prints the usage and ignores its arguments.
         */
        @Override
        public final void help(final String[] args) {
            printUsage();
        }

        /**
         * Stopping the admin server needs only profile and network, like starting it.
         */
        @Override
        public final void execute(final String[] args) throws Exception {
            final CmdLineParser parser = new CmdLineParser();
            final Option profileOption = parser.addStringOption('p', "profile");
            final Option regionOption = parser.addStringOption('r', "region");
            final Option networkOption = parser.addStringOption('n', "network");
            final Option nowaitOption = parser.addBooleanOption('o', "no-wait");
            // parse throws for options other than -p, -r, -n and -o, so the command stops before
            // any AWS call.
            parser.parse(args);

            final String profile = (String) parser.getOptionValue(profileOption, null);
            final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
            final String network = (String) parser.getOptionValue(networkOption, null);
            // nowait is false unless -o appears, so the negation below requests a wait by default.
            final boolean nowait = (boolean) parser.getOptionValue(nowaitOption, false);

            // No key pair is checked, because stopping takes none.
            if (profile != null && network != null) {
                // Arguments are the network and the inverted no-wait flag.
                AwsProvisioner
                    .create(profile, region)
                    .stopAdminServer(
                        network,
                        !nowait
                    );
            } else {
                // Usage is printed when profile or network is missing.
                printUsage();
            }
        }
    }

    /**
     * Terminates the admin server. This needs the key pair as well as the network.
     */
    private static final class TerminateAdminCommand extends AbstractCommand {

        /**
         * Terminating the admin server adds the key pair to the required options.
         */
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud aws terminate-admin <args>' where args are:");
            System.out.println("          [{-p, --profile the AWS profile to use] (required)");
            System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
            System.out.println("          [{-n, --network the name of the network to terminate it into] (required)");
            System.out.println("          [{-k, --key-pair the network key pair] (required)");
            System.out.println("          [{-o, --no-wait whether to not wait for the instance to fully start] (default=false)");
            System.out.println("");
        }

        /**
         * help prints the usage block without parsing.
         */
        @Override
        public final void help(final String[] args) {
            printUsage();
        }

        /**
         * Three required strings and one flag are read, and one call is made when all three
         * strings are present.
         */
        @Override
        public final void execute(final String[] args) throws Exception {
            final CmdLineParser parser = new CmdLineParser();
            final Option profileOption = parser.addStringOption('p', "profile");
            final Option regionOption = parser.addStringOption('r', "region");
            final Option networkOption = parser.addStringOption('n', "network");
            final Option keyPairOption = parser.addStringOption('k', "key-pair");
            final Option nowaitOption = parser.addBooleanOption('o', "no-wait");
            // Any unknown option or a value missing after an option makes parse throw here.
            parser.parse(args);

            final String profile = (String) parser.getOptionValue(profileOption, null);
            final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
            final String network = (String) parser.getOptionValue(networkOption, null);
            // The key pair defaults to null so that a missing -k can be detected.
            final String keyPair = (String) parser.getOptionValue(keyPairOption, null);
            final boolean nowait = (boolean) parser.getOptionValue(nowaitOption, false);

            // The flag always has a value, so only the three strings decide between terminating
            // and printing usage.
            if (profile != null && network != null && keyPair != null) {
                // The wait flag is the last argument and is true unless -o was given.
                AwsProvisioner
                    .create(profile, region)
                    .terminateAdminServer(
                        network,
                        keyPair,
                        !nowait
                    );
            } else {
                // Without all three required values nothing is terminated.
                printUsage();
            }
        }
    }

    /**
     * Launches the monitor server with one optional proxy. Proxy info is null only when neither a
     * server nor a positive port is given.
     */
    private static final class LaunchMonitorCommand extends AbstractCommand {

        /**
         * The monitor launch takes one optional proxy pair, -a for the server and -b for the port.
         */
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud aws launch-monitor <args>' where args are:");
            System.out.println("          [{-p, --profile the AWS profile to use] (required)");
            System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
            System.out.println("          [{-n, --network the name of the network to launch it into] (required)");
            System.out.println("          [{-k, --key-pair the network key pair] (required)");
            System.out.println("          [{-a, --proxy-server the monitor proxy server] (default=null)");
            System.out.println("          [{-b, --proxy-port the monitor proxy port] (default=0)");
            System.out.println("");
        }

        /**
         * help prints the usage and does not look at its arguments.
         */
        @Override
        public final void help(final String[] args) {
            printUsage();
        }

        /**
         * The flow matches launch-admin with a single proxy pair instead of two.
         */
        @Override
        public final void execute(final String[] args) throws Exception {
            final CmdLineParser parser = new CmdLineParser();
            final Option profileOption = parser.addStringOption('p', "profile");
            final Option regionOption = parser.addStringOption('r', "region");
            final Option networkOption = parser.addStringOption('n', "network");
            final Option keyPairOption = parser.addStringOption('k', "key-pair");
            final Option proxyServerOption = parser.addStringOption('a', "proxy-server");
            // -b is an integer option, so parse rejects non-numeric text with an exception.
            final Option proxyPortOption = parser.addIntegerOption('b', "proxy-port");
            parser.parse(args);

            final String profile = (String) parser.getOptionValue(profileOption, null);
            final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
            final String network = (String) parser.getOptionValue(networkOption, null);
            final String keyPair = (String) parser.getOptionValue(keyPairOption, null);
            // The proxy server defaults to null, meaning not given.
            final String proxyServer = (String) parser.getOptionValue(proxyServerOption, null);
            // The port defaults to 0, which counts as not given in the test below.
            final int proxyPort = (int) parser.getOptionValue(proxyPortOption, 0);

            // Only profile, network and key pair are required. The proxy pair never blocks the
            // launch.
            if (profile != null && network != null && keyPair != null) {
                // Example: "-a h -b 443" gives ("h", 443), "-b 0" alone gives null, and "-a h"
                // alone gives ("h", 0), so a server without a port still produces proxy info.
                AwsProvisioner
                    .create(profile, region)
                    .launchMonitorServer(
                        network,
                        keyPair,
                        (proxyServer == null && proxyPort <= 0)
                            ? null
                            : new PlatformServiceProxyInfo(proxyServer, proxyPort)
                    );
            } else {
                // Usage is printed if a required value is missing, and the proxy options are then
                // ignored.
                printUsage();
            }
        }
    }

    /**
     * Starts the monitor server of a network. It waits unless -o is given.
     */
    private static final class StartMonitorCommand extends AbstractCommand {

        /**
         * Only profile and network are required to start the monitor server.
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
         * help prints the usage block without parsing.
         */
        @Override
        public final void help(final String[] args) {
            printUsage();
        }

        /**
         * One provisioner call is made, and its wait flag comes from the absence of -o.
         */
        @Override
        public final void execute(final String[] args) throws Exception {
            final CmdLineParser parser = new CmdLineParser();
            final Option profileOption = parser.addStringOption('p', "profile");
            final Option regionOption = parser.addStringOption('r', "region");
            final Option networkOption = parser.addStringOption('n', "network");
            final Option nowaitOption = parser.addBooleanOption('o', "no-wait");
            // parse runs before any value is read, so a bad option ends the command with an
            // exception.
            parser.parse(args);

            final String profile = (String) parser.getOptionValue(profileOption, null);
            final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
            final String network = (String) parser.getOptionValue(networkOption, null);
            // The Boolean default false means the cast never unboxes null.
            final boolean nowait = (boolean) parser.getOptionValue(nowaitOption, false);

            // Region always has a value, so only profile and network are tested.
            if (profile != null && network != null) {
                // startMonitorServer receives true, and waits, unless -o was given.
                AwsProvisioner
                    .create(profile, region)
                    .startMonitorServer(
                        network,
                        !nowait
                    );
            } else {
                // Missing values print usage and start nothing.
                printUsage();
            }
        }
    }

    /**
     * Stops the monitor server of a network. It waits unless -o is given.
     */
    private static final class StopMonitorCommand extends AbstractCommand {

        /**
         * The stop command lists the same four options that execute registers.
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
         * help prints the usage and ignores its arguments.
         */
        @Override
        public final void help(final String[] args) {
            printUsage();
        }

        /**
         * No key pair is needed to stop the monitor server.
         */
        @Override
        public final void execute(final String[] args) throws Exception {
            final CmdLineParser parser = new CmdLineParser();
            final Option profileOption = parser.addStringOption('p', "profile");
            final Option regionOption = parser.addStringOption('r', "region");
            final Option networkOption = parser.addStringOption('n', "network");
            final Option nowaitOption = parser.addBooleanOption('o', "no-wait");
            // Unknown options make parse throw before anything is read.
            parser.parse(args);

            final String profile = (String) parser.getOptionValue(profileOption, null);
            final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
            final String network = (String) parser.getOptionValue(networkOption, null);
            // nowait is true only when -o or --no-wait appears on the command line.
            final boolean nowait = (boolean) parser.getOptionValue(nowaitOption, false);

            // Both required values must be present before the provisioner is built.
            if (profile != null && network != null) {
                // The second argument is the inverted no-wait flag, so stopping waits by default.
                AwsProvisioner
                    .create(profile, region)
                    .stopMonitorServer(
                        network,
                        !nowait
                    );
            } else {
                // A missing required value prints usage only.
                printUsage();
            }
        }
    }

    /**
     * Terminates the monitor server. This needs the key pair as well as the network.
     */
    private static final class TerminateMonitorCommand extends AbstractCommand {

        /**
         * The key pair is required in addition to profile and network.
         */
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud aws terminate-monitor <args>' where args are:");
            System.out.println("          [{-p, --profile the AWS profile to use] (required)");
            System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
            System.out.println("          [{-n, --network the name of the network to terminate it into] (required)");
            System.out.println("          [{-k, --key-pair the network key pair] (required)");
            System.out.println("          [{-o, --no-wait whether to not wait for the instance to fully terminate] (default=false)");
            System.out.println("");
        }

        /**
         * help prints the usage block without parsing.
         */
        @Override
        public final void help(final String[] args) {
            printUsage();
        }

        /**
         * Three required strings are checked. The flag only decides whether the termination call
         * waits.
         */
        @Override
        public final void execute(final String[] args) throws Exception {
            final CmdLineParser parser = new CmdLineParser();
            final Option profileOption = parser.addStringOption('p', "profile");
            final Option regionOption = parser.addStringOption('r', "region");
            final Option networkOption = parser.addStringOption('n', "network");
            final Option keyPairOption = parser.addStringOption('k', "key-pair");
            final Option nowaitOption = parser.addBooleanOption('o', "no-wait");
            // A bad option aborts here with an exception from parse, before the key pair is read.
            parser.parse(args);

            final String profile = (String) parser.getOptionValue(profileOption, null);
            final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
            final String network = (String) parser.getOptionValue(networkOption, null);
            // Null is the key pair's default so that its absence routes to usage.
            final String keyPair = (String) parser.getOptionValue(keyPairOption, null);
            final boolean nowait = (boolean) parser.getOptionValue(nowaitOption, false);

            // All three required strings must be non-null, and the flag always has a value.
            if (profile != null && network != null && keyPair != null) {
                // Arguments are network, key pair and the wait flag, which is false when -o was
                // given.
                AwsProvisioner
                    .create(profile, region)
                    .terminateMonitorServer(
                        network,
                        keyPair,
                        !nowait
                    );
            } else {
                // Usage is printed and nothing is terminated when a required value is missing.
                printUsage();
            }
        }
    }

    /**
     * Launches this command's broker into a network with one optional proxy. It follows the same
     * null rule as the other launch commands.
     */
    private static final class LaunchSolaceCommand extends AbstractCommand {

        /**
         * The broker launch takes the same required options as the other launch commands plus one
         * optional proxy pair.
         */
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud aws launch-solace <args>' where args are:");
            System.out.println("          [{-p, --profile the AWS profile to use] (required)");
            System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
            System.out.println("          [{-n, --network the name of the network to launch it into] (required)");
            System.out.println("          [{-k, --key-pair the network key pair] (required)");
            System.out.println("          [{-a, --proxy-server the broker proxy server] (default=null)");
            System.out.println("          [{-b, --proxy-port the broker proxy port] (default=0)");
            System.out.println("");
        }

        /**
         * help prints the usage and ignores its arguments.
         */
        @Override
        public final void help(final String[] args) {
            printUsage();
        }

        /**
         * The flow is parse, read, check the three required values, then build the proxy info
         * inline and launch.
         */
        @Override
        public final void execute(final String[] args) throws Exception {
            final CmdLineParser parser = new CmdLineParser();
            final Option profileOption = parser.addStringOption('p', "profile");
            final Option regionOption = parser.addStringOption('r', "region");
            final Option networkOption = parser.addStringOption('n', "network");
            final Option keyPairOption = parser.addStringOption('k', "key-pair");
            final Option proxyServerOption = parser.addStringOption('a', "proxy-server");
            // Integer parsing of -b happens in parse, so "-b x" fails before any launch.
            final Option proxyPortOption = parser.addIntegerOption('b', "proxy-port");
            parser.parse(args);

            final String profile = (String) parser.getOptionValue(profileOption, null);
            final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
            final String network = (String) parser.getOptionValue(networkOption, null);
            final String keyPair = (String) parser.getOptionValue(keyPairOption, null);
            // A null server means not given, and it is combined with the port below.
            final String proxyServer = (String) parser.getOptionValue(proxyServerOption, null);
            // The port defaults to 0, which is treated as not given unless a server is set.
            final int proxyPort = (int) parser.getOptionValue(proxyPortOption, 0);
            

            // The proxy pair is optional and never prevents the launch.
            if (profile != null && network != null && keyPair != null) {
                // Example: "-b 55555" alone gives (null, 55555), and neither option gives null for
                // the proxy argument.
                AwsProvisioner
                    .create(profile, region)
                    .launchSolaceBroker(
                        network,
                        keyPair,
                        (proxyServer == null && proxyPort <= 0)
                            ? null
                            : new PlatformServiceProxyInfo(proxyServer, proxyPort)
                    );
            } else {
                // Missing required values print usage, and the proxy options are then ignored.
                printUsage();
            }
        }
    }

    /**
     * Starts this command's broker. It waits unless -o is given.
     */
    private static final class StartSolaceCommand extends AbstractCommand {

        /**
         * Starting the broker needs only profile and network.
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
         * help prints the usage block without parsing.
         */
        @Override
        public final void help(final String[] args) {
            printUsage();
        }

        /**
         * One call is made, with a wait flag that is true unless -o is present.
         */
        @Override
        public final void execute(final String[] args) throws Exception {
            final CmdLineParser parser = new CmdLineParser();
            final Option profileOption = parser.addStringOption('p', "profile");
            final Option regionOption = parser.addStringOption('r', "region");
            final Option networkOption = parser.addStringOption('n', "network");
            final Option nowaitOption = parser.addBooleanOption('o', "no-wait");
            // parse throws for unknown options, so the command stops before any value is used.
            parser.parse(args);

            final String profile = (String) parser.getOptionValue(profileOption, null);
            final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
            final String network = (String) parser.getOptionValue(networkOption, null);
            // The false default keeps this cast from unboxing null.
            final boolean nowait = (boolean) parser.getOptionValue(nowaitOption, false);

            // Profile and network are the only checked values here.
            if (profile != null && network != null) {
                // startSolaceBroker gets the network and the inverted no-wait flag.
                AwsProvisioner
                    .create(profile, region)
                    .startSolaceBroker(
                        network,
                        !nowait
                    );
            } else {
                // Missing values lead to usage and no start.
                printUsage();
            }
        }
    }

    /**
     * Stops this command's broker. It waits unless -o is given.
     */
    private static final class StopSolaceCommand extends AbstractCommand {

        /**
         * The stop command lists the four options that execute registers.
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
         * help prints the usage and ignores its arguments.
         */
        @Override
        public final void help(final String[] args) {
            printUsage();
        }

        /**
         * Stopping the broker needs no key pair, only profile and network.
         */
        @Override
        public final void execute(final String[] args) throws Exception {
            final CmdLineParser parser = new CmdLineParser();
            final Option profileOption = parser.addStringOption('p', "profile");
            final Option regionOption = parser.addStringOption('r', "region");
            final Option networkOption = parser.addStringOption('n', "network");
            final Option nowaitOption = parser.addBooleanOption('o', "no-wait");
            // A bad option aborts here before the profile is read.
            parser.parse(args);

            final String profile = (String) parser.getOptionValue(profileOption, null);
            final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
            final String network = (String) parser.getOptionValue(networkOption, null);
            // nowait becomes true only if -o or --no-wait is present.
            final boolean nowait = (boolean) parser.getOptionValue(nowaitOption, false);

            // Both required values must be present before the provisioner is built.
            if (profile != null && network != null) {
                // The call waits by default, because the negation of a false nowait is true.
                AwsProvisioner
                    .create(profile, region)
                    .stopSolaceBroker(
                        network,
                        !nowait
                    );
            } else {
                // A missing value prints usage and stops nothing.
                printUsage();
            }
        }
    }

    /**
     * Terminates this command's broker. This needs the key pair as well as the network.
     */
    private static final class TerminateSolaceCommand extends AbstractCommand {

        /**
         * The key pair is required to terminate the broker, unlike starting or stopping it.
         */
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud aws terminate-solace <args>' where args are:");
            System.out.println("          [{-p, --profile the AWS profile to use] (required)");
            System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
            System.out.println("          [{-n, --network the name of the network to terminate it into] (required)");
            System.out.println("          [{-k, --key-pair the network key pair] (required)");
            System.out.println("          [{-o, --no-wait whether to not wait for the instance to fully start] (default=false)");
            System.out.println("");
        }

        /**
         * help prints the usage without parsing.
         */
        @Override
        public final void help(final String[] args) {
            printUsage();
        }

        /**
         * Three required strings decide whether the termination call is made. The flag only sets
         * waiting.
         */
        @Override
        public final void execute(final String[] args) throws Exception {
            final CmdLineParser parser = new CmdLineParser();
            final Option profileOption = parser.addStringOption('p', "profile");
            final Option regionOption = parser.addStringOption('r', "region");
            final Option networkOption = parser.addStringOption('n', "network");
            final Option keyPairOption = parser.addStringOption('k', "key-pair");
            final Option nowaitOption = parser.addBooleanOption('o', "no-wait");
            // parse throws for unknown options or an option missing its value.
            parser.parse(args);

            final String profile = (String) parser.getOptionValue(profileOption, null);
            final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
            final String network = (String) parser.getOptionValue(networkOption, null);
            // A null default lets the check below detect a missing -k.
            final String keyPair = (String) parser.getOptionValue(keyPairOption, null);
            final boolean nowait = (boolean) parser.getOptionValue(nowaitOption, false);

            // Profile, network and key pair must all be non-null.
            if (profile != null && network != null && keyPair != null) {
                // The last argument is false when -o was given, and true otherwise.
                AwsProvisioner
                    .create(profile, region)
                    .terminateSolaceBroker(
                        network,
                        keyPair,
                        !nowait
                    );
            } else {
                // Missing values print usage and terminate nothing.
                printUsage();
            }
        }
    }

    /**
     * Launches this command's broker into a network with one optional proxy. The option letters
     * match the other broker launch commands.
     */
    private static final class LaunchKafkaCommand extends AbstractCommand {

        /**
         * This launch takes one optional proxy pair and the same three required options as the
         * other broker launches.
         */
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud aws launch-kafka <args>' where args are:");
            System.out.println("          [{-p, --profile the AWS profile to use] (required)");
            System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
            System.out.println("          [{-n, --network the name of the network to launch it into] (required)");
            System.out.println("          [{-k, --key-pair the network key pair] (required)");
            System.out.println("          [{-a, --proxy-server the broker proxy server] (default=null)");
            System.out.println("          [{-b, --proxy-port the broker proxy port] (default=0)");
            System.out.println("");
        }

        /**
         * help prints the usage and ignores its arguments.
         */
        @Override
        public final void help(final String[] args) {
            printUsage();
        }

        /**
         * The proxy info is built inline in the call, after the three required values are checked.
         */
        @Override
        public final void execute(final String[] args) throws Exception {
            final CmdLineParser parser = new CmdLineParser();
            final Option profileOption = parser.addStringOption('p', "profile");
            final Option regionOption = parser.addStringOption('r', "region");
            final Option networkOption = parser.addStringOption('n', "network");
            final Option keyPairOption = parser.addStringOption('k', "key-pair");
            final Option proxyServerOption = parser.addStringOption('a', "proxy-server");
            // The port is an integer option, so parse converts it or throws.
            final Option proxyPortOption = parser.addIntegerOption('b', "proxy-port");
            parser.parse(args);

            final String profile = (String) parser.getOptionValue(profileOption, null);
            final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
            final String network = (String) parser.getOptionValue(networkOption, null);
            final String keyPair = (String) parser.getOptionValue(keyPairOption, null);
            // The server defaults to null and counts as given only when present.
            final String proxyServer = (String) parser.getOptionValue(proxyServerOption, null);
            // A port of 0 or below with no server leaves the proxy argument null.
            final int proxyPort = (int) parser.getOptionValue(proxyPortOption, 0);
            

            // The proxy pair is not part of the required check.
            if (profile != null && network != null && keyPair != null) {
                // Example: "-a h -b 9092" gives ("h", 9092), and no proxy options give null.
                AwsProvisioner
                    .create(profile, region)
                    .launchKafkaBroker(
                        network,
                        keyPair,
                        (proxyServer == null && proxyPort <= 0)
                            ? null
                            : new PlatformServiceProxyInfo(proxyServer, proxyPort)
                    );
            } else {
                // Missing required values print usage only.
                printUsage();
            }
        }
    }

    /**
     * Starts this command's broker. It waits unless -o is given.
     */
    private static final class StartKafkaCommand extends AbstractCommand {

        /**
         * Profile and network are required to start the broker.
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
         * help prints the usage block without parsing.
         */
        @Override
        public final void help(final String[] args) {
            printUsage();
        }

        /**
         * One provisioner call is made, waiting unless -o was given.
         */
        @Override
        public final void execute(final String[] args) throws Exception {
            final CmdLineParser parser = new CmdLineParser();
            final Option profileOption = parser.addStringOption('p', "profile");
            final Option regionOption = parser.addStringOption('r', "region");
            final Option networkOption = parser.addStringOption('n', "network");
            final Option nowaitOption = parser.addBooleanOption('o', "no-wait");
            // parse throws for options outside -p, -r, -n and -o.
            parser.parse(args);

            final String profile = (String) parser.getOptionValue(profileOption, null);
            final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
            final String network = (String) parser.getOptionValue(networkOption, null);
            // The Boolean default false means the unboxing cast never sees null.
            final boolean nowait = (boolean) parser.getOptionValue(nowaitOption, false);

            // Only profile and network are checked, and region is defaulted.
            if (profile != null && network != null) {
                // startKafkaBroker receives the network and true unless -o was given.
                AwsProvisioner
                    .create(profile, region)
                    .startKafkaBroker(
                        network,
                        !nowait
                    );
            } else {
                // Missing values print usage and start nothing.
                printUsage();
            }
        }
    }

    /**
     * Stops this command's broker. It waits unless -o is given.
     */
    private static final class StopKafkaCommand extends AbstractCommand {

        /**
         * This block lists the same four options that execute registers.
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
         * help prints the usage and ignores its arguments.
         */
        @Override
        public final void help(final String[] args) {
            printUsage();
        }

        /**
         * Stopping needs only profile and network. No key pair is read.
         */
        @Override
        public final void execute(final String[] args) throws Exception {
            final CmdLineParser parser = new CmdLineParser();
            final Option profileOption = parser.addStringOption('p', "profile");
            final Option regionOption = parser.addStringOption('r', "region");
            final Option networkOption = parser.addStringOption('n', "network");
            final Option nowaitOption = parser.addBooleanOption('o', "no-wait");
            // A bad option stops the command here with an exception.
            parser.parse(args);

            final String profile = (String) parser.getOptionValue(profileOption, null);
            final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
            final String network = (String) parser.getOptionValue(networkOption, null);
            // nowait is true only when the flag appears.
            final boolean nowait = (boolean) parser.getOptionValue(nowaitOption, false);

            // Both required values must be present.
            if (profile != null && network != null) {
                // The wait flag passed here is the negation of nowait, so stopping waits by
                // default.
                AwsProvisioner
                    .create(profile, region)
                    .stopKafkaBroker(
                        network,
                        !nowait
                    );
            } else {
                // A missing required value leads to usage only.
                printUsage();
            }
        }
    }

    /**
     * Terminates this command's broker. This needs the key pair as well as the network.
     */
    private static final class TerminateKafkaCommand extends AbstractCommand {

        /**
         * Terminating the broker requires the key pair as well.
         */
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud aws terminate-kafka <args>' where args are:");
            System.out.println("          [{-p, --profile the AWS profile to use] (required)");
            System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
            System.out.println("          [{-n, --network the name of the network to terminate it into] (required)");
            System.out.println("          [{-k, --key-pair the network key pair] (required)");
            System.out.println("          [{-o, --no-wait whether to not wait for the instance to fully start] (default=false)");
            System.out.println("");
        }

        /**
         * help prints the usage without parsing.
         */
        @Override
        public final void help(final String[] args) {
            printUsage();
        }

        /**
         * Three required strings gate the call, and the flag only sets waiting.
         */
        @Override
        public final void execute(final String[] args) throws Exception {
            final CmdLineParser parser = new CmdLineParser();
            final Option profileOption = parser.addStringOption('p', "profile");
            final Option regionOption = parser.addStringOption('r', "region");
            final Option networkOption = parser.addStringOption('n', "network");
            final Option keyPairOption = parser.addStringOption('k', "key-pair");
            final Option nowaitOption = parser.addBooleanOption('o', "no-wait");
            // parse throws for unknown options before the key pair is read.
            parser.parse(args);

            final String profile = (String) parser.getOptionValue(profileOption, null);
            final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
            final String network = (String) parser.getOptionValue(networkOption, null);
            // A null default lets a missing -k route to usage.
            final String keyPair = (String) parser.getOptionValue(keyPairOption, null);
            final boolean nowait = (boolean) parser.getOptionValue(nowaitOption, false);

            // All three required strings must be non-null.
            if (profile != null && network != null && keyPair != null) {
                // Arguments are network, key pair and the wait flag, in that order.
                AwsProvisioner
                    .create(profile, region)
                    .terminateKafkaBroker(
                        network,
                        keyPair,
                        !nowait
                    );
            } else {
                // Missing values print usage and terminate nothing.
                printUsage();
            }
        }
    }

    /**
     * Launches this command's broker into a network with one optional proxy. The option letters
     * match the other broker launch commands.
     */
    private static final class LaunchActiveMQCommand extends AbstractCommand {

        /**
         * This launch shares the option letters of the other broker launches: -a for the proxy
         * server and -b for the proxy port.
         */
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud aws launch-amq <args>' where args are:");
            System.out.println("          [{-p, --profile the AWS profile to use] (required)");
            System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
            System.out.println("          [{-n, --network the name of the network to launch it into] (required)");
            System.out.println("          [{-k, --key-pair the network key pair] (required)");
            System.out.println("          [{-a, --proxy-server the broker proxy server] (default=null)");
            System.out.println("          [{-b, --proxy-port the broker proxy port] (default=0)");
            System.out.println("");
        }

        /**
         * help prints the usage and ignores its arguments.
         */
        @Override
        public final void help(final String[] args) {
            printUsage();
        }

        /**
         * The three required values are checked before the proxy info is built inline in the call.
         */
        @Override
        public final void execute(final String[] args) throws Exception {
            final CmdLineParser parser = new CmdLineParser();
            final Option profileOption = parser.addStringOption('p', "profile");
            final Option regionOption = parser.addStringOption('r', "region");
            final Option networkOption = parser.addStringOption('n', "network");
            final Option keyPairOption = parser.addStringOption('k', "key-pair");
            final Option proxyServerOption = parser.addStringOption('a', "proxy-server");
            // -b is converted to an integer by parse, which throws for non-numeric text.
            final Option proxyPortOption = parser.addIntegerOption('b', "proxy-port");
            parser.parse(args);

            final String profile = (String) parser.getOptionValue(profileOption, null);
            final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
            final String network = (String) parser.getOptionValue(networkOption, null);
            final String keyPair = (String) parser.getOptionValue(keyPairOption, null);
            // The server defaults to null, meaning not given.
            final String proxyServer = (String) parser.getOptionValue(proxyServerOption, null);
            // The port defaults to 0, treated as not given when no server is set either.
            final int proxyPort = (int) parser.getOptionValue(proxyPortOption, 0);
            

            // The proxy pair is optional and never blocks the launch.
            if (profile != null && network != null && keyPair != null) {
                // Example: "-a h" alone gives ("h", 0), and "-b -1" alone gives null because the
                // port is not positive.
                AwsProvisioner
                    .create(profile, region)
                    .launchActiveMQBroker(
                        network,
                        keyPair,
                        (proxyServer == null && proxyPort <= 0)
                            ? null
                            : new PlatformServiceProxyInfo(proxyServer, proxyPort)
                    );
            } else {
                // Missing required values print usage only.
                printUsage();
            }
        }
    }

    /**
     * Starts this command's broker. It waits unless -o is given.
     */
    private static final class StartActiveMQCommand extends AbstractCommand {

        /**
         * Profile and network are the required options for starting this broker.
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
         * help prints the usage block without parsing.
         */
        @Override
        public final void help(final String[] args) {
            printUsage();
        }

        /**
         * One call is made, and it waits unless -o was given.
         */
        @Override
        public final void execute(final String[] args) throws Exception {
            final CmdLineParser parser = new CmdLineParser();
            final Option profileOption = parser.addStringOption('p', "profile");
            final Option regionOption = parser.addStringOption('r', "region");
            final Option networkOption = parser.addStringOption('n', "network");
            final Option nowaitOption = parser.addBooleanOption('o', "no-wait");
            // parse rejects unknown options before any value is read.
            parser.parse(args);

            final String profile = (String) parser.getOptionValue(profileOption, null);
            final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
            final String network = (String) parser.getOptionValue(networkOption, null);
            // The false default keeps the cast from unboxing null.
            final boolean nowait = (boolean) parser.getOptionValue(nowaitOption, false);

            // Only profile and network are checked.
            if (profile != null && network != null) {
                // startActiveMQBroker gets the network and the inverted no-wait flag.
                AwsProvisioner
                    .create(profile, region)
                    .startActiveMQBroker(
                        network,
                        !nowait
                    );
            } else {
                // Missing values print usage and start nothing.
                printUsage();
            }
        }
    }

    /**
     * Stops this command's broker. It waits unless -o is given.
     */
    private static final class StopActiveMQCommand extends AbstractCommand {

        /**
         * This block lists the four options that execute registers.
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
         * help prints the usage and ignores its arguments.
         */
        @Override
        public final void help(final String[] args) {
            printUsage();
        }

        /**
         * Stopping needs no key pair, only profile and network.
         */
        @Override
        public final void execute(final String[] args) throws Exception {
            final CmdLineParser parser = new CmdLineParser();
            final Option profileOption = parser.addStringOption('p', "profile");
            final Option regionOption = parser.addStringOption('r', "region");
            final Option networkOption = parser.addStringOption('n', "network");
            final Option nowaitOption = parser.addBooleanOption('o', "no-wait");
            // A bad option aborts the command here.
            parser.parse(args);

            final String profile = (String) parser.getOptionValue(profileOption, null);
            final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
            final String network = (String) parser.getOptionValue(networkOption, null);
            // nowait is true only when -o or --no-wait appears.
            final boolean nowait = (boolean) parser.getOptionValue(nowaitOption, false);

            // Both required values must be present before the provisioner is created.
            if (profile != null && network != null) {
                // The call waits by default because !nowait is true without -o.
                AwsProvisioner
                    .create(profile, region)
                    .stopActiveMQBroker(
                        network,
                        !nowait
                    );
            } else {
                // A missing value prints usage only.
                printUsage();
            }
        }
    }

    /**
     * Terminates this command's broker. This needs the key pair as well as the network.
     */
    private static final class TerminateActiveMQCommand extends AbstractCommand {

        /**
         * The key pair is required for termination, together with profile and network.
         */
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud aws terminate-amq <args>' where args are:");
            System.out.println("          [{-p, --profile the AWS profile to use] (required)");
            System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
            System.out.println("          [{-n, --network the name of the network to terminate it into] (required)");
            System.out.println("          [{-k, --key-pair the network key pair] (required)");
            System.out.println("          [{-o, --no-wait whether to not wait for the instance to fully start] (default=false)");
            System.out.println("");
        }

        /**
         * help prints the usage without parsing.
         */
        @Override
        public final void help(final String[] args) {
            printUsage();
        }

        /**
         * Three required strings gate the call, and the flag sets waiting.
         */
        @Override
        public final void execute(final String[] args) throws Exception {
            final CmdLineParser parser = new CmdLineParser();
            final Option profileOption = parser.addStringOption('p', "profile");
            final Option regionOption = parser.addStringOption('r', "region");
            final Option networkOption = parser.addStringOption('n', "network");
            final Option keyPairOption = parser.addStringOption('k', "key-pair");
            final Option nowaitOption = parser.addBooleanOption('o', "no-wait");
            // parse throws for unknown options before the values are read.
            parser.parse(args);

            final String profile = (String) parser.getOptionValue(profileOption, null);
            final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
            final String network = (String) parser.getOptionValue(networkOption, null);
            // A null default lets a missing -k route to usage.
            final String keyPair = (String) parser.getOptionValue(keyPairOption, null);
            final boolean nowait = (boolean) parser.getOptionValue(nowaitOption, false);

            // All three required strings must be non-null.
            if (profile != null && network != null && keyPair != null) {
                // The wait flag is false when -o was given and true otherwise.
                AwsProvisioner
                    .create(profile, region)
                    .terminateActiveMQBroker(
                        network,
                        keyPair,
                        !nowait
                    );
            } else {
                // Missing values print usage and terminate nothing.
                printUsage();
            }
        }
    }

    /**
     * Launches all platform modules at once, each with an optional proxy setting keyed by service.
     * It requires profile, network and key pair.
     */
    private static final class LaunchPlatformCommand extends AbstractCommand {

        /**
         * Three optional proxy pairs follow the required options, one each for admin, discovery
         * and monitor.
         */
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud aws launch-platform <args>' where args are:");
            System.out.println("          [{-p, --profile the AWS profile to use] (required)");
            System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
            System.out.println("          [{-n, --network the name of the network to launch it into] (required)");
            System.out.println("          [{-k, --key-pair the network key pair] (required)");
            System.out.println("          [{-a, --admin-proxy-server the admin proxy server] (default=null)");
            System.out.println("          [{-b, --admin-proxy-port the admin proxy port] (default=0)");
            System.out.println("          [{-c, --discovery-proxy-server the discovery proxy server] (default=null)");
            System.out.println("          [{-d, --discovery-proxy-port the discovery proxy port] (default=0)");
            System.out.println("          [{-e, --monitor-proxy-server the monitor proxy server] (default=null)");
            System.out.println("          [{-f, --monitor-proxy-port the monitor proxy port] (default=0)");
            System.out.println("");
        }

        /**
         * help prints the usage and ignores its arguments.
         */
        @Override
        public final void help(final String[] args) {
            printUsage();
        }

        /**
         * The three proxy pairs are gathered into one map keyed by ProxiedService and passed in a
         * single launchPlatform call.
         */
        @Override
        public final void execute(final String[] args) throws Exception {
            final CmdLineParser parser = new CmdLineParser();
            final Option profileOption = parser.addStringOption('p', "profile");
            final Option regionOption = parser.addStringOption('r', "region");
            final Option networkOption = parser.addStringOption('n', "network");
            final Option keyPairOption = parser.addStringOption('k', "key-pair");
            final Option adminProxyServerOption = parser.addStringOption('a', "admin-proxy-server");
            // Each port option is an integer option, so parse rejects non-numeric text before any
            // launch.
            final Option adminProxyPortOption = parser.addIntegerOption('b', "admin-proxy-port");
            final Option discoveryProxyServerOption = parser.addStringOption('c', "discovery-proxy-server");
            final Option discoveryProxyPortOption = parser.addIntegerOption('d', "discovery-proxy-port");
            final Option monitorProxyServerOption = parser.addStringOption('e', "monitor-proxy-server");
            // -e and -f are the monitor pair, and the same letters mean the same thing in
            // provision.
            final Option monitorProxyPortOption = parser.addIntegerOption('f', "monitor-proxy-port");
            
            // parse runs once for all ten options. Any unknown option aborts here.
            parser.parse(args);

            final String profile = (String) parser.getOptionValue(profileOption, null);
            final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
            final String network = (String) parser.getOptionValue(networkOption, null);
            final String keyPair = (String) parser.getOptionValue(keyPairOption, null);
            final String adminProxyServer = (String) parser.getOptionValue(adminProxyServerOption, null);
            // Each port defaults to 0, which counts as not given unless its server is set.
            final int adminProxyPort = (int) parser.getOptionValue(adminProxyPortOption, 0);
            final String discoveryProxyServer = (String) parser.getOptionValue(discoveryProxyServerOption, null);
            final int discoveryProxyPort = (int) parser.getOptionValue(discoveryProxyPortOption, 0);
            final String monitorProxyServer = (String) parser.getOptionValue(monitorProxyServerOption, null);
            // The monitor pair is read like the admin and discovery pairs.
            final int monitorProxyPort = (int) parser.getOptionValue(monitorProxyPortOption, 0);
            

            // Only profile, network and key pair decide between launch and usage. The proxy pairs
            // never block it.
            if (profile != null && network != null && keyPair != null) {
                // A module is added only if it has a proxy server or a positive port. Example: "-a
                // host" alone gives the admin entry server "host" and port 0. "-b 8080" alone
                // gives server null and port 8080.
                final Map<ProxiedService, PlatformServiceProxyInfo> proxyInfo = new HashMap<>();
                // The three tests are independent and write different keys, so their order has no
                // effect on the map.
                if (adminProxyServer != null || adminProxyPort > 0) {
                    proxyInfo.put(ProxiedService.admin, new PlatformServiceProxyInfo(adminProxyServer, adminProxyPort));
                }
                // Discovery gets an entry under the same rule: a server, or a port above 0.
                if (discoveryProxyServer != null || discoveryProxyPort > 0) {
                    proxyInfo.put(ProxiedService.discovery, new PlatformServiceProxyInfo(discoveryProxyServer, discoveryProxyPort));
                }
                // The monitor entry follows the same rule as the two before it.
                if (monitorProxyServer != null || monitorProxyPort > 0) {
                    proxyInfo.put(ProxiedService.monitor, new PlatformServiceProxyInfo(monitorProxyServer, monitorProxyPort));
                }
                // An empty map becomes null, so with none of -a to -f the provisioner gets null.
                // "-f 9443" alone gives a map holding only a monitor entry (null, 9443).
                AwsProvisioner
                    .create(profile, region)
                    .launchPlatform(
                        network,
                        keyPair,
                        proxyInfo.size() > 0
                            ? proxyInfo
                            : null
                    );
            } else {
                // Missing required values print usage, and the proxy options are then ignored.
                printUsage();
            }
        }
    }

    /**
     * Starts the platform modules of a network. It waits unless -o is given.
     */
    private static final class StartPlatformCommand extends AbstractCommand {

        /**
         * Starting the platform modules needs only profile and network.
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
         * help prints the usage block without parsing.
         */
        @Override
        public final void help(final String[] args) {
            printUsage();
        }

        /**
         * One provisioner call starts the modules and waits unless -o was given.
         */
        @Override
        public final void execute(final String[] args) throws Exception {
            final CmdLineParser parser = new CmdLineParser();
            final Option profileOption = parser.addStringOption('p', "profile");
            final Option regionOption = parser.addStringOption('r', "region");
            final Option networkOption = parser.addStringOption('n', "network");
            final Option nowaitOption = parser.addBooleanOption('o', "no-wait");
            // parse throws for options outside the four registered ones.
            parser.parse(args);

            final String profile = (String) parser.getOptionValue(profileOption, null);
            final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
            final String network = (String) parser.getOptionValue(networkOption, null);
            // The Boolean default false keeps the cast from unboxing null.
            final boolean nowait = (boolean) parser.getOptionValue(nowaitOption, false);

            // Only profile and network are checked.
            if (profile != null && network != null) {
                // startPlatform receives the network and true unless -o was given.
                AwsProvisioner
                    .create(profile, region)
                    .startPlatform(
                        network,
                        !nowait
                    );
            } else {
                // Missing values print usage and start nothing.
                printUsage();
            }
        }
    }

    /**
     * Stops the platform modules of a network. It waits unless -o is given.
     */
    private static final class StopPlatformCommand extends AbstractCommand {

        /**
         * This block lists the four options that execute registers.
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
         * help prints the usage and ignores its arguments.
         */
        @Override
        public final void help(final String[] args) {
            printUsage();
        }

        /**
         * Stopping the platform needs no key pair.
         */
        @Override
        public final void execute(final String[] args) throws Exception {
            final CmdLineParser parser = new CmdLineParser();
            final Option profileOption = parser.addStringOption('p', "profile");
            final Option regionOption = parser.addStringOption('r', "region");
            final Option networkOption = parser.addStringOption('n', "network");
            final Option nowaitOption = parser.addBooleanOption('o', "no-wait");
            // A bad option aborts the command here.
            parser.parse(args);

            final String profile = (String) parser.getOptionValue(profileOption, null);
            final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
            final String network = (String) parser.getOptionValue(networkOption, null);
            // nowait is true only when the flag appears.
            final boolean nowait = (boolean) parser.getOptionValue(nowaitOption, false);

            // Both required values must be present.
            if (profile != null && network != null) {
                // stopPlatform waits by default, because !nowait is true without -o.
                AwsProvisioner
                    .create(profile, region)
                    .stopPlatform(
                        network,
                        !nowait
                    );
            } else {
                // A missing value prints usage only.
                printUsage();
            }
        }
    }

    /**
     * Terminates the platform modules. This needs the key pair as well as the network.
     */
    private static final class TerminatePlatformCommand extends AbstractCommand {

        /**
         * The key pair is required to terminate the platform modules.
         */
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud aws terminate-platform <args>' where args are:");
            System.out.println("          [{-p, --profile the AWS profile to use] (required)");
            System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
            System.out.println("          [{-n, --network the name of the network to terminate it into] (required)");
            System.out.println("          [{-k, --key-pair the network key pair] (required)");
            System.out.println("          [{-o, --no-wait whether to not wait for the instance to fully start] (default=false)");
            System.out.println("");
        }

        /**
         * help prints the usage without parsing.
         */
        @Override
        public final void help(final String[] args) {
            printUsage();
        }

        /**
         * Three required strings gate the call, and the flag only sets waiting.
         */
        @Override
        public final void execute(final String[] args) throws Exception {
            final CmdLineParser parser = new CmdLineParser();
            final Option profileOption = parser.addStringOption('p', "profile");
            final Option regionOption = parser.addStringOption('r', "region");
            final Option networkOption = parser.addStringOption('n', "network");
            final Option keyPairOption = parser.addStringOption('k', "key-pair");
            final Option nowaitOption = parser.addBooleanOption('o', "no-wait");
            // parse throws for unknown options before the key pair is read.
            parser.parse(args);

            final String profile = (String) parser.getOptionValue(profileOption, null);
            final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
            final String network = (String) parser.getOptionValue(networkOption, null);
            // A null default lets a missing -k route to usage.
            final String keyPair = (String) parser.getOptionValue(keyPairOption, null);
            final boolean nowait = (boolean) parser.getOptionValue(nowaitOption, false);

            // All three required strings must be non-null.
            if (profile != null && network != null && keyPair != null) {
                // Arguments are network, key pair and the wait flag, which is false with -o.
                AwsProvisioner
                    .create(profile, region)
                    .terminatePlatform(
                        network,
                        keyPair,
                        !nowait
                    );
            } else {
                // Missing values print usage and terminate nothing.
                printUsage();
            }
        }
    }

    /**
     * Launches one service instance with optional reverse-proxy settings for its main zone name
     * and for each extra zone name. Short options are case-sensitive: -A is the AMI ID and -a is
     * the instance name.
     */
    private static final class LaunchServiceInstanceCommand extends AbstractCommand {

        /**
         * The -q format shown below, servicePort[/proxyServer[/proxyPort]], is the one
         * parseAdditionalProxies enforces, so the two have to change together.
         */
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud aws launch-instance <args>' where args are:");
            System.out.println("          [{-p, --profile the AWS profile to use] (required)");
            System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
            System.out.println("          [{-n, --network the name of the network in which to launch the instance] (required)");
            System.out.println("          [{-k, --key-pair the network key pair] (required)");
            System.out.println("          [{-t  --type the type of the service instance to launch] (required)");
            System.out.println("          [{-i, --publicIP whether to assign a public IP to the instance] (default=false)");
            System.out.println("          [{-A, --ami-id the AMI ID to launch from] (default=null in which case the latest Rumi service-worker AMI is used)");
            System.out.println("          [{-z, --zone the hosted zone to add this instance's DNS entry to] (default=rumi.local)");
            System.out.println("          [{-a, --name the name of the service instance to launch] (required)");
            // The nameInZone default described here is computed in execute by replacing every "-"
            // in the instance name with ".".
            System.out.println("          [{-b, --nameInZone the zone name of the service instance] (default=instance name in dotted case ('-' replaced with '.'))");
            System.out.println("          [{-l, --additionalNamesInZone the additional names to add the zone for this service instance] (default=null in which case no additional names are added to the zone for this instance)");
            System.out.println("          [{-v, --vsize the size, in GiB, of the additional (non-boot) volume on the instance] (default=32)");
            System.out.println("          [{-s, --service-port the port on which the service listens on the instance (enables jump-server nginx reverse proxy)] (default=0 in which case no proxy is configured)");
            // The "_" default for the proxy server is stated only in this text. execute passes
            // null when -x is absent.
            System.out.println("          [{-x, --proxy-server the nginx server_name to match on the jump server] (default=_ which matches any host)");
            // Likewise, execute passes 0 when -w is absent, rather than copying the service port
            // itself.
            System.out.println("          [{-w, --proxy-port the port on which the jump server's nginx listens for this service] (default=service-port)");
            System.out.println("          [{-q, --additionalProxies per-additional-name proxy specs aligned with --additionalNamesInZone, comma-separated. Each entry is 'servicePort[/proxyServer[/proxyPort]]' or empty for no proxy. e.g. '8080,,8443/example.com/443'] (default=null in which case no proxy is configured for any additional name)");
            System.out.println("");
        }

        /**
         * help prints the usage block and ignores its arguments.
         */
        @Override
        public final void help(final String[] args) {
            printUsage();
        }

        /**
         * The steps are: parse, check five required values, derive the zone name, build the main
         * proxy info, split the extra names, parse their proxy specs, and only then launch. A
         * rejected spec ends the run before any AWS call.
         */
        @Override
        public final void execute(final String[] args) throws Exception {
            final CmdLineParser parser = new CmdLineParser();
            final Option profileOption = parser.addStringOption('p', "profile");
            final Option regionOption = parser.addStringOption('r', "region");
            final Option networkOption = parser.addStringOption('n', "network");
            final Option keyPairOption = parser.addStringOption('k', "key-pair");
            // -t gives the instance type, a required string handed on without checks.
            final Option typeOption = parser.addStringOption('t', "type");
            // -i is a boolean flag here. Its presence alone requests a public IP.
            final Option publicIPOption = parser.addBooleanOption('i', "publicIP");
            final Option amiIdOption = parser.addStringOption('A', "ami-id");
            final Option zoneOption = parser.addStringOption('z', "zone");
            // -a is the instance name, a separate option from the -A AMI id registered above.
            final Option nameOption = parser.addStringOption('a', "name");
            final Option nameInZoneOption = parser.addStringOption('b', "nameInZone");
            // The extra names arrive as one comma-separated string and are split only after the
            // required-option check.
            final Option additionalNamesInZoneOption = parser.addStringOption('l', "additionalNamesInZone");
            // Integer options such as -v, -s and -w are converted by parse, so a non-numeric size
            // fails there with an exception rather than at launch.
            final Option vsizeOption = parser.addIntegerOption('v', "vsize");
            final Option servicePortOption = parser.addIntegerOption('s', "service-port");
            final Option proxyServerOption = parser.addStringOption('x', "proxy-server");
            final Option proxyPortOption = parser.addIntegerOption('w', "proxy-port");
            // -q holds the per-name proxy specs as raw text until parseAdditionalProxies reads it.
            final Option additionalProxiesOption = parser.addStringOption('q', "additionalProxies");
            parser.parse(args);

            final String profile = (String) parser.getOptionValue(profileOption, null);
            final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
            final String network = (String) parser.getOptionValue(networkOption, null);
            final String keyPair = (String) parser.getOptionValue(keyPairOption, null);
            final String type = (String) parser.getOptionValue(typeOption, null);
            // The public IP flag defaults to false, so the unboxing cast never sees null.
            final boolean publicIP = (boolean) parser.getOptionValue(publicIPOption, false);
            // A null AMI id is forwarded when -A is absent.
            final String amiId = (String) parser.getOptionValue(amiIdOption, null);
            // The zone defaults to "rumi.local" and is never null. An explicit value replaces it
            // entirely.
            final String zone = (String) parser.getOptionValue(zoneOption, "rumi.local");
            // The instance name is required, and it is also the source of the default zone name
            // computed after the check.
            final String name = (String) parser.getOptionValue(nameOption, null);
            final String additionalNamesInZone = (String) parser.getOptionValue(additionalNamesInZoneOption, null);
            // The extra volume defaults to 32 GiB. The value is passed without a range check.
            final int vsize = (int) parser.getOptionValue(vsizeOption, 32);

            // A service port of 0 means none. Only a positive port creates a main-name proxy
            // below.
            final int servicePort = (int) parser.getOptionValue(servicePortOption, 0);
            final String proxyServer = (String) parser.getOptionValue(proxyServerOption, null);
            final int proxyPort = (int) parser.getOptionValue(proxyPortOption, 0);
            // The spec stays null when -q is absent, and the parser then returns null without a
            // message.
            final String additionalProxies = (String) parser.getOptionValue(additionalProxiesOption, null);
            
            // Zone, AMI id, public IP, volume size and all proxy options are optional. Only these
            // five values decide between launch and usage.
            if (profile != null && network != null && keyPair != null && name != null && type != null) {
                // The zone-name default depends on the name, and getOptionValue evaluates its
                // default argument before the call. Reading it before the null check would throw
                // on a missing name. Example: name "order-svc-1" gives the default "order.svc.1".
                // Every '-' is replaced, not just the first.
                final String nameInZone = (String) parser.getOptionValue(nameInZoneOption, name.replace("-", "."));

                // A proxy for the main name is built only when a positive service port is given.
                // Without one, --proxy-server and --proxy-port are ignored. With one, a missing
                // server (null) and a missing proxy port (0) are forwarded unchanged.
                final UserServiceProxyInfo proxyInfo = servicePort > 0
                        ? new UserServiceProxyInfo(
                                servicePort,
                                proxyServer,
                                proxyPort
                        )
                        : null;

                // The names are not trimmed, so "a, b" yields "a" and " b". A null list means no
                // extra names, and that null is forwarded as is.
                final String[] additionalNames = additionalNamesInZone != null
                        ? additionalNamesInZone.split(",")
                        : null;

                // This runs even when no spec was given. In that case it returns null at once, and
                // that null reaches the launch call alongside any names.
                final UserServiceProxyInfo[] additionalProxyInfos = parseAdditionalProxies(
                        additionalProxies,
                        additionalNames
                );
                // parseAdditionalProxies already prints an error; null + non-null spec means validation failed.
                if (additionalProxies != null && additionalProxyInfos == null) {
                    // Returning here skips the launch when the spec was rejected. The message has
                    // already been printed, and nothing was created in AWS.
                    return;
                }

                // The AMI ID may be null. Per the usage text, the provisioner then picks its own
                // image.
                AwsProvisioner
                    .create(profile, region)
                    .launchServiceInstance(
                        network,
                        keyPair,
                        amiId,
                        type,
                        publicIP,
                        zone,
                        name,
                        nameInZone,
                        proxyInfo,
                        additionalNames,
                        additionalProxyInfos,
                        vsize
                    );
            } else {
                // If any of the five required values is missing, usage is printed and no names or
                // specs are parsed.
                printUsage();
            }
        }

        // Parses the per-additional proxy specs aligned to additionalNamesInZone.
        // Each entry: 'servicePort[/proxyServer[/proxyPort]]' or empty for no proxy.
        // Returns null when not supplied; returns null on validation error.
        private static final UserServiceProxyInfo[] parseAdditionalProxies(
            final String spec,
            final String[] additionalNames
        ) {
            // A missing spec is not an error: null comes back without a message. The caller tells
            // this apart from a failure by checking whether it passed a spec.
            if (spec == null) {
                return null;
            }
            // Names are checked before the spec is split, so with no names even a well-formed spec
            // such as "8080" is rejected.
            if (additionalNames == null) {
                // A proxy spec with no names cannot be aligned with anything, so it is rejected
                // here rather than passed on.
                System.out.println("--additionalProxies requires --additionalNamesInZone.");
                return null;
            }

            // The -1 limit keeps trailing empty entries, so "8080," gives two entries, "8080" and
            // "", and the second means that name gets no proxy. The names come from a split with
            // no limit, which drops trailing empties: names "a,b," count as two.
            final String[] entries = spec.split(",", -1);
            // Entries pair with names by position, so the counts must match exactly. With names
            // "a,b,c" and spec "8080,,8443/example.com/443" there are three entries on each side:
            // a gets a proxy on 8080, b gets none, c gets one on 8443.
            if (entries.length != additionalNames.length) {
                // Example: names "a,b" with spec "1,2,3" print "--additionalProxies has 3 entries
                // but --additionalNamesInZone has 2; they must match." and return null.
                System.out.println("--additionalProxies has " + entries.length
                        + " entries but --additionalNamesInZone has " + additionalNames.length
                        + "; they must match.");
                // Returning null here leads the caller to skip the launch, because a spec was
                // supplied.
                return null;
            }

            // A new object array starts with every slot null, so the explicit null set for an
            // empty entry below does not change its value.
            final UserServiceProxyInfo[] infos = new UserServiceProxyInfo[entries.length];
            // Entries are handled in order, and the first invalid one ends the whole parse, so
            // later entries are never examined.
            for (int i = 0; i < entries.length; ++i) {
                // Only the whole entry is trimmed. Space inside it stays, so in "8080 /x" the part
                // "8080 " fails to parse as a service port.
                final String entry = entries[i].trim();
                // An empty entry leaves a null slot for that name. The array keeps its full
                // length, so later indexes still line up with their names.
                if (entry.isEmpty()) {
                    infos[i] = null;
                    // Skipping the remaining steps leaves the slot null and moves on to the next
                    // name.
                    continue;
                }

                // The -1 limit keeps empty fields, so "8080//" splits into "8080", "" and "". That
                // gives no proxy server and proxy port 0. Any fields after the third are ignored.
                final String[] parts = entry.split("/", -1);
                // Declared without a value so it can be set inside the try. The catch always
                // returns, so the compiler treats it as assigned afterwards.
                final int svcPort;
                try {
                    // The service port is the only required field. An entry such as "/example.com"
                    // leaves an empty first field, which fails here and rejects the whole spec.
                    // The parsed number has no range check: 0, negative values and values above
                    // 65535 all pass.
                    svcPort = Integer.parseInt(parts[0]);
                } catch (NumberFormatException e) {
                    // Indexes in the message start at 0. For spec "8080,x" with two names it reads
                    // "--additionalProxies entry 1: invalid service port 'x'."
                    System.out.println("--additionalProxies entry " + i + ": invalid service port '"
                            + parts[0] + "'.");
                    // Returning null drops any infos already built for earlier entries.
                    return null;
                }

                // An empty or missing second field becomes null rather than "". Downstream code
                // therefore sees the same "not set" value it gets when --proxy-server is absent
                // for the main name.
                final String pxServer = parts.length > 1 && !parts[1].isEmpty() ? parts[1] : null;
                // A mutable local, because the port is set only when a third field is present and
                // valid.
                int pxPort = 0;
                // The proxy port stays 0 unless a non-empty third field is present. This matches
                // the 0 default of --proxy-port for the main name.
                if (parts.length > 2 && !parts[2].isEmpty()) {
                    try {
                        // Example: "8443/h/443" gives service port 8443, server "h" and proxy port
                        // 443, while "8443/h/abc" fails here.
                        pxPort = Integer.parseInt(parts[2]);
                    } catch (NumberFormatException e) {
                        System.out.println("--additionalProxies entry " + i + ": invalid proxy port '"
                                + parts[2] + "'.");
                        // As with the service port, one bad proxy port rejects the whole spec.
                        return null;
                    }
                }

                // Each non-empty entry is built the same way as the main name's proxy info:
                // service port, optional server, optional port.
                infos[i] = new UserServiceProxyInfo(svcPort, pxServer, pxPort);
            }
            // Reached only when every entry parsed. No partial array is ever returned.
            return infos;
        }
    }

    /**
     * Creates a volume, optionally from a snapshot, and attaches it to a service instance. Only
     * profile, network, key pair and instance name are required.
     */
    private static final class AttachNewVolumeToServiceInstanceCommand extends AbstractCommand {

        /**
         * Only four options are required. Every other option has a default or may be left null.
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
            // The types listed are guidance in the text. execute forwards whatever -t carries.
            System.out.println("          [{-t, --volumeType the volume type (GP3, SC1, ST1)] (default=GP3)");
            System.out.println("          [{-v, --volumeSize the size, in GiB, of the new volume] (default=1)");
            System.out.println("          [{-s, --snapshot the id of the snapshot to create the volume from] (default=null in which case a volume is created fresh)");
            System.out.println("          [{-m, --mountPoint the mount point] (default=null in which case the volume is not mounted)");
            System.out.println("");
        }

        /**
         * help prints the usage and ignores its arguments.
         */
        @Override
        public final void help(final String[] args) {
            printUsage();
        }

        /**
         * Values after the required four are forwarded as read. Only the size is converted, and
         * parse already turns it into a number.
         */
        @Override
        public final void execute(final String[] args) throws Exception {
            final CmdLineParser parser = new CmdLineParser();
            final Option profileOption = parser.addStringOption('p', "profile");
            final Option regionOption = parser.addStringOption('r', "region");
            final Option networkOption = parser.addStringOption('n', "network");
            final Option keyPairOption = parser.addStringOption('k', "key-pair");
            // -z defaults to the same zone literal that launch-instance and run-command use.
            final Option zoneOption = parser.addStringOption('z', "zone");
            // -i is the instance name here. launch-instance uses -a for that and -i for the public
            // IP flag.
            final Option instanceNameOption = parser.addStringOption('i', "instanceName");
            final Option instanceNameInZoneOption = parser.addStringOption('j', "instanceNameInZone");
            final Option volumeNameOption = parser.addStringOption('u', "volumeName");
            final Option volumeTypeOption = parser.addStringOption('t', "volumeType");
            // The size is an integer option, so parse rejects text such as "-v big" with an
            // exception.
            final Option volumeSizeOption = parser.addIntegerOption('v', "volumeSize");
            final Option snapshotOption = parser.addStringOption('s', "snapshot");
            // -m is the mount point. The null default flows through to the provisioner when it is
            // not given.
            final Option mountPointOption = parser.addStringOption('m', "mountPoint");
            // Twelve options are registered, and any other option makes parse throw here.
            parser.parse(args);
            
            final String profile = (String) parser.getOptionValue(profileOption, null);
            final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
            final String network = (String) parser.getOptionValue(networkOption, null);
            final String keyPair = (String) parser.getOptionValue(keyPairOption, null);
            // The zone is never null because of its default, and it does not appear in the
            // required-option check.
            final String zone = (String) parser.getOptionValue(zoneOption, "rumi.local");
            final String instanceName = (String) parser.getOptionValue(instanceNameOption, null);
            // A null zone name is forwarded. Per the usage text, the instance name then stands in
            // for it.
            final String instanceNameInZone = (String) parser.getOptionValue(instanceNameInZoneOption, null);
            // A null volume name is forwarded. Per the usage text, the provisioner then uses a
            // placeholder name.
            final String volumeName = (String) parser.getOptionValue(volumeNameOption, null);
            // The type is passed as text, defaulting to "GP3", and is not checked here against the
            // listed types.
            final String volumeType = (String) parser.getOptionValue(volumeTypeOption, "GP3");
            // The size defaults to 1 GiB and has no range check here.
            final int volumeSize = (int) parser.getOptionValue(volumeSizeOption, 1);
            // A null snapshot id means a fresh volume, per the usage text. Any non-null text is
            // passed unchecked.
            final String snapshotId = (String) parser.getOptionValue(snapshotOption, null);
            // A null mount point is forwarded. Per the usage text, the volume is then left
            // unmounted.
            final String mountPoint = (String) parser.getOptionValue(mountPointOption, null);
            
            // Only four values are checked. The defaults for zone, type and size keep those set,
            // and the rest may be null.
            if (profile != null && network != null && keyPair != null && instanceName != null) {
                // The call passes ten values in the order registered, from network to mount point.
                AwsProvisioner.create(profile, region)
                    .attachNewVolumeToServiceInstance(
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
            }
            else {
                // A missing required value prints usage and attaches nothing.
                printUsage();
            }
        }
    }
    
    /**
     * Runs one command on a service instance found by its name in a zone. The zone defaults to
     * "rumi.local".
     */
    private static final class RunCommandOnServiceInstanceCommand extends AbstractCommand {
        /**
         * Profile, network, key pair, zone name and command are required. Only region and zone
         * have defaults.
         */
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud aws run-command <args>' where args are:");
            System.out.println("          [{-p, --profile the AWS profile to use] (required)");
            System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
            System.out.println("          [{-n, --network the name of the network containing the instance of which to run the command] (required)");
            System.out.println("          [{-k, --key-pair the network key pair] (required)");
            System.out.println("          [{-z, --zone the name of the hosted zone the instance belongs to] (default=rumi.local)");
            System.out.println("          [{-i, --instanceNameInZone the zone name of the instance] (required)");
            System.out.println("          [{-c, --command the command to run] (required)");
            System.out.println("");
        }

        /**
         * help prints the usage block without parsing.
         */
        @Override
        public final void help(final String[] args) {
            printUsage();
        }

        /**
         * The instance is addressed by its name in a zone, and the command text is passed through
         * as one string.
         */
        @Override
        public final void execute(final String[] args) throws Exception {
            final CmdLineParser parser = new CmdLineParser();
            final Option profileOption = parser.addStringOption('p', "profile");
            final Option regionOption = parser.addStringOption('r', "region");
            final Option networkOption = parser.addStringOption('n', "network");
            final Option keyPairOption = parser.addStringOption('k', "key-pair");
            final Option zoneOption = parser.addStringOption('z', "zone");
            // This subcommand has no plain instance-name option. The name in the zone, given with
            // -i, is required directly.
            final Option instanceNameInZoneOption = parser.addStringOption('i', "instanceNameInZone");
            // -c takes the whole command as a single option value.
            final Option commandOption = parser.addStringOption('c', "command");
            // Unknown options make parse throw before anything runs.
            parser.parse(args);
            
            final String profile = (String) parser.getOptionValue(profileOption, null);
            final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
            final String network = (String) parser.getOptionValue(networkOption, null);
            final String keyPair = (String) parser.getOptionValue(keyPairOption, null);
            // The zone falls back to the same literal default as launch-instance.
            final String zone = (String) parser.getOptionValue(zoneOption, "rumi.local");
            final String instanceNameInZone = (String) parser.getOptionValue(instanceNameInZoneOption, null);
            // The command is one option value. Running it with spaces needs the shell to quote it
            // as a single argument.
            final String command = (String) parser.getOptionValue(commandOption, null);
            
            // Five values must be present. Zone is excluded because its default already keeps it
            // non-null.
            if (profile != null && network != null && keyPair != null && instanceNameInZone != null && command != null) {
                // The provisioner gets network, key pair, zone, zone name and command, in that
                // order.
                AwsProvisioner.create(profile, region)
                    .runCommandOnServiceInstance(
                        network,
                        keyPair,
                        zone,
                        instanceNameInZone,
                        command
                    );
            }
            else {
                // A missing value prints usage, and no command is run.
                printUsage();
            }
        }
    }

    /**
     * Starts a service instance by name, given with -a. It waits unless -o is given.
     */
    private static final class StartServiceInstanceCommand extends AbstractCommand {

        /**
         * Profile, network and the instance name given with -a are required.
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
         * help prints the usage and ignores its arguments.
         */
        @Override
        public final void help(final String[] args) {
            printUsage();
        }

        /**
         * One call starts the named instance and waits unless -o was given.
         */
        @Override
        public final void execute(final String[] args) throws Exception {
            final CmdLineParser parser = new CmdLineParser();
            final Option profileOption = parser.addStringOption('p', "profile");
            final Option regionOption = parser.addStringOption('r', "region");
            final Option networkOption = parser.addStringOption('n', "network");
            final Option nameOption = parser.addStringOption('a', "name");
            final Option nowaitOption = parser.addBooleanOption('o', "no-wait");
            // parse throws for options other than the five registered.
            parser.parse(args);

            final String profile = (String) parser.getOptionValue(profileOption, null);
            final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
            final String network = (String) parser.getOptionValue(networkOption, null);
            // The instance name defaults to null so that a missing -a leads to usage.
            final String name = (String) parser.getOptionValue(nameOption, null);
            // The false default keeps the cast from unboxing null.
            final boolean nowait = (boolean) parser.getOptionValue(nowaitOption, false);

            // Three values must be present. No key pair is read.
            if (profile != null && network != null && name != null) {
                // startServiceInstance receives network, name and the inverted no-wait flag.
                AwsProvisioner
                    .create(profile, region)
                    .startServiceInstance(
                        network,
                        name,
                        !nowait
                    );
            } else {
                // Missing values print usage and start nothing.
                printUsage();
            }
        }
    }

    /**
     * Stops a service instance by name, given with -a. It waits unless -o is given.
     */
    private static final class StopServiceInstanceCommand extends AbstractCommand {
        /**
         * The same options as start-instance, with -a for the name.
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
         * help prints the usage block without parsing.
         */
        @Override
        public final void help(final String[] args) {
            printUsage();
        }

        /**
         * Stopping mirrors start-instance: three required values and one flag.
         */
        @Override
        public final void execute(final String[] args) throws Exception {
            final CmdLineParser parser = new CmdLineParser();
            final Option profileOption = parser.addStringOption('p', "profile");
            final Option regionOption = parser.addStringOption('r', "region");
            final Option networkOption = parser.addStringOption('n', "network");
            // The call split over two lines registers the same -a name option as start-instance.
            final Option nameOption = parser
                .addStringOption('a', "name");
            final Option nowaitOption = parser.addBooleanOption('o', "no-wait");
            // A bad option aborts the command here.
            parser.parse(args);

            final String profile = (String) parser.getOptionValue(profileOption, null);
            final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
            final String network = (String) parser.getOptionValue(networkOption, null);
            final String name =  (String) parser.getOptionValue(nameOption, null);
            // nowait is true only when -o or --no-wait appears.
            final boolean nowait = (boolean) parser.getOptionValue(nowaitOption, false);

            // Profile, network and name must all be given.
            if (profile != null && network != null && name != null) {
                // The last argument is true unless -o was given, so stopping waits by default.
                AwsProvisioner
                    .create(profile, region)
                    .stopServiceInstance(
                        network,
                        name,
                        !nowait
                    );
            } else {
                // A missing value prints usage only.
                printUsage();
            }
        }
    }

    /**
     * Changes a service instance to another instance type. The type text is passed on unchecked,
     * and the call waits unless -o is given.
     */
    private static final class ResizeServiceInstanceCommand extends AbstractCommand {
        /**
         * Four values are required: profile, network, the name given with -a, and the target type
         * given with -t.
         */
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud aws resize-instance <args>' where args are:");
            System.out.println("          [{-p, --profile the AWS profile to use] (required)");
            System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
            System.out.println("          [{-n, --network the name of the network the instance is in] (required)");
            System.out.println("          [{-a, --name the name of the service instance to resize] (required)");
            System.out.println("          [{-t, --instance-type the target EC2 instance type (e.g. t3.large)] (required)");
            System.out.println("          [{-o, --no-wait whether to not wait for the instance to fully restart] (default=false)");
            System.out.println("");
        }

        /**
         * help prints the usage and ignores its arguments.
         */
        @Override
        public final void help(final String[] args) {
            printUsage();
        }

        /**
         * One call changes the instance type, passing the type text unchanged.
         */
        @Override
        public final void execute(final String[] args) throws Exception {
            final CmdLineParser parser = new CmdLineParser();
            final Option profileOption = parser.addStringOption('p', "profile");
            final Option regionOption = parser.addStringOption('r', "region");
            final Option networkOption = parser.addStringOption('n', "network");
            final Option nameOption = parser.addStringOption('a', "name");
            // -t is the target type here. In launch-instance -t is the service instance type.
            final Option instanceTypeOption = parser.addStringOption('t', "instance-type");
            final Option nowaitOption = parser.addBooleanOption('o', "no-wait");
            // parse throws for any option outside the six registered.
            parser.parse(args);

            final String profile = (String) parser.getOptionValue(profileOption, null);
            final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
            final String network = (String) parser.getOptionValue(networkOption, null);
            final String name =  (String) parser.getOptionValue(nameOption, null);
            // The type defaults to null, so -t must be given for the resize to happen.
            final String instanceType =  (String) parser.getOptionValue(instanceTypeOption, null);
            final boolean nowait = (boolean) parser.getOptionValue(nowaitOption, false);

            // All four strings must be non-null, and the flag always has a value.
            if (profile != null && network != null && name != null && instanceType != null) {
                // resizeServiceInstance gets network, name, type and the wait flag, which is false
                // with -o.
                AwsProvisioner
                    .create(profile, region)
                    .resizeServiceInstance(
                        network,
                        name,
                        instanceType,
                        !nowait
                    );
            } else {
                // Missing values print usage and resize nothing.
                printUsage();
            }
        }
    }

    /**
     * Terminates a service instance. Here the name is given with -i, whereas start-instance and
     * stop-instance take it with -a.
     */
    private static final class TerminateServiceInstanceCommand extends AbstractCommand {

        /**
         * The key pair is required for termination but not for start, stop or resize of an
         * instance.
         */
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud aws terminate-instance <args>' where args are:");
            System.out.println("          [{-p, --profile the AWS profile to use] (required)");
            System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
            System.out.println("          [{-n, --network the name of the network to terminate it into] (required)");
            System.out.println("          [{-k, --key-pair the network key pair] (required)");
            System.out.println("          [{-i, --name the name of the service instance to terminate] (required)");
            System.out.println("          [{-o, --no-wait whether to not wait for the instance to fully start] (default=false)");
            System.out.println("");
        }

        /**
         * help prints the usage block without parsing.
         */
        @Override
        public final void help(final String[] args) {
            printUsage();
        }

        /**
         * Four required strings gate the call, and the flag only sets waiting.
         */
        @Override
        public final void execute(final String[] args) throws Exception {
            final CmdLineParser parser = new CmdLineParser();
            final Option profileOption = parser.addStringOption('p', "profile");
            final Option regionOption = parser.addStringOption('r', "region");
            final Option networkOption = parser.addStringOption('n', "network");
            final Option keyPairOption = parser.addStringOption('k', "key-pair");
            // The name option is registered under the letter -i, split over two lines.
            final Option nameOption = parser
                .addStringOption('i', "name");
            final Option nowaitOption = parser.addBooleanOption('o', "no-wait");
            // Unknown options make parse throw before anything is read.
            parser.parse(args);

            final String profile = (String) parser.getOptionValue(profileOption, null);
            final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
            final String network = (String) parser.getOptionValue(networkOption, null);
            final String keyPair = (String) parser.getOptionValue(keyPairOption, null);
            final String name =  (String) parser.getOptionValue(nameOption, null);
            // The false default keeps this unboxing cast from seeing null.
            final boolean nowait = (boolean) parser.getOptionValue(nowaitOption, false);

            // Profile, network, key pair and name must all be present.
            if (profile != null && network != null && keyPair != null && name != null) {
                // Arguments are network, key pair, name and the wait flag, in that order.
                AwsProvisioner
                    .create(profile, region)
                    .terminateServiceInstance(
                        network,
                        keyPair,
                        name,
                        !nowait
                    );
            } else {
                // A missing value prints usage and terminates nothing.
                printUsage();
            }
        }
    }

    /**
     * Lists platform, broker and service instances under separate headings. Only the profile is
     * required.
     */
    private static final class ListInstancesCommand extends AbstractCommand {

        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud aws list-instances <args>' where args are:");
            System.out.println("          [{-p, --profile the AWS profile to use] (required)");
            System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
            System.out.println("          [{-n, --network the name of the network to list instances in] (required)");
            System.out.println("");
        }

        /**
         * help prints the usage and ignores its arguments.
         */
        @Override
        public final void help(final String[] args) {
            printUsage();
        }

        /**
         * One provisioner serves three lookups, each printed under its own heading in a fixed
         * order.
         */
        @Override
        public final void execute(final String[] args) throws Exception {
            final CmdLineParser parser = new CmdLineParser();
            final Option profileOption = parser.addStringOption('p', "profile");
            final Option regionOption = parser.addStringOption('r', "region");
            final Option networkOption = parser.addStringOption('n', "network");
            // Only -p, -r and -n are accepted. Anything else makes parse throw.
            parser.parse(args);

            final String profile = (String) parser.getOptionValue(profileOption, null);
            final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
            final String network = (String) parser.getOptionValue(networkOption, null);

            // The network is optional here. When it is absent, null is passed to each of the three
            // lookups.
            if (profile != null) {
                // The provisioner is built only when a profile is given. Without -p usage is
                // printed and no lookup happens.
                final AwsProvisioner provisioner = AwsProvisioner.create(profile, region);
                // Platform instances come first. The same variable is reassigned for each later
                // lookup.
                List<String> instances = provisioner.getPlatformInstances(network);
                System.out.println("");
                System.out.println("Platform Instances");
                System.out.println("------------------");
                if (instances.size() > 0) {
                    for (final Iterator<String> iterator = instances.iterator(); iterator.hasNext(); ) {
                        final String instance = iterator.next();
                        System.out.println("  " + instance);
                    }
                } else {
                    System.out.println("  <none>");
                }

                // The same provisioner serves all three lookups, so only one is created per run.
                instances = provisioner.getMessageBrokerInstances(network);
                // A blank line separates this section from the platform list above it.
                System.out.println("");
                System.out.println("Message Broker Instances");
                System.out.println("------------------------");
                if (instances.size() > 0) {
                    for (final Iterator<String> iterator = instances.iterator(); iterator.hasNext(); ) {
                        final String instance = iterator.next();
                        System.out.println("  " + instance);
                    }
                } else {
                    System.out.println("  <none>");
                }
                // Service instances are the last section. An exception from any lookup ends the
                // output there, with the earlier sections already printed.
                instances = provisioner.getServiceInstances(network);
                System.out.println("");
                System.out.println("Service Instances");
                System.out.println("-----------------");
                if (instances.size() > 0) {
                    for (final Iterator<String> iterator = instances.iterator(); iterator.hasNext(); ) {
                        final String instance = iterator.next();
                        System.out.println("  " + instance);
                    }
                } else {
                    System.out.println("  <none>");
                }
                // A closing blank line ends the whole listing.
                System.out.println("");
            } else {
                // Without a profile, usage is printed and no lookup is made.
                printUsage();
            }
        }
    }

    /**
     * Lists every network visible to the profile in the region. No network name is needed.
     */
    private static final class ListNetworksCommand extends AbstractCommand {

        /**
         * Only the profile is required, and region defaults to us-east-1.
         */
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud aws list-networks <args>' where args are:");
            System.out.println("          [{-p, --profile the AWS profile to use] (required)");
            System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
            System.out.println("");
        }

        /**
         * help prints the usage block without parsing.
         */
        @Override
        public final void help(final String[] args) {
            printUsage();
        }

        @Override
        public final void execute(final String[] args) throws Exception {
            final CmdLineParser parser = new CmdLineParser();
            final Option profileOption = parser.addStringOption('p', "profile");
            final Option regionOption = parser.addStringOption('r', "region");
            // parse throws for any option other than -p and -r.
            parser.parse(args);

            final String profile = (String) parser.getOptionValue(profileOption, null);
            final String region = (String) parser.getOptionValue(regionOption, "us-east-1");

            // The profile is the only required value.
            if (profile != null) {
                // getNetworks takes no arguments. The visible networks depend only on profile and
                // region.
                final List<String> networks = AwsProvisioner
                    .create(profile, region)
                    .getNetworks();
                System.out.println("");
                System.out.println("Provisioned Networks");
                System.out.println("--------------------");
                if (networks.size() > 0) {
                    for (final Iterator<String> iterator = networks.iterator(); iterator.hasNext(); ) {
                        final String network = iterator.next();
                        System.out.println("  " + network);
                    }
                } else {
                    System.out.println("  <none>");
                }
                System.out.println("");
            } else {
                // Without a profile, usage is printed and nothing is listed.
                printUsage();
            }
        }
    }

    /**
     * Deletes a network by name. The name is given with -n, and the key pair is also required.
     */
    private static final class DeleteNetworkCommand extends AbstractCommand {

        /**
         * Profile, network name and key pair are required.
         */
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud aws delete-network <args>' where args are:");
            System.out.println("          [{-p, --profile the AWS profile to use] (required)");
            System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
            System.out.println("          [{-n, --name the name of the network (VPC)] (required)");
            System.out.println("          [{-k, --key-pair the network key pair] (required)");
            System.out.println("");
        }

        /**
         * help prints the usage and ignores its arguments.
         */
        @Override
        public final void help(final String[] args) {
            printUsage();
        }

        /**
         * One call deletes the named network, passing the key pair along.
         */
        @Override
        public final void execute(final String[] args) throws Exception {
            final CmdLineParser parser = new CmdLineParser();
            final Option profileOption = parser.addStringOption('p', "profile");
            final Option regionOption = parser.addStringOption('r', "region");
            // -n names the network to delete and is read under the long name "name".
            final Option nameOption = parser.addStringOption('n', "name");
            final Option keyPairOption = parser.addStringOption('k', "key-pair");
            // Unknown options make parse throw before anything is read.
            parser.parse(args);

            final String profile = (String) parser.getOptionValue(profileOption, null);
            final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
            final String name = (String) parser.getOptionValue(nameOption, null);
            final String keyPair = (String) parser.getOptionValue(keyPairOption, null);

            // All three values must be non-null before the provisioner is built.
            if (profile != null && name != null && keyPair != null) {
                // deleteNetwork receives the name first and the key pair second.
                AwsProvisioner
                    .create(profile, region)
                    .deleteNetwork(
                        name,
                        keyPair
                    );
            } else {
                // A missing value prints usage and deletes nothing.
                printUsage();
            }
        }
    }

    /**
     * Provisions a whole private cloud with one call: network, platform, an optional message
     * broker, firewall ports and proxy settings. In this command -h is the network address, and -i
     * is the broker proxy port.
     */
    private static final class ProvisionCloudCommand extends AbstractCommand {

        /**
         * Profile, name and key pair are required. Everything else has a default or may be absent.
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
         * help prints the usage block without parsing.
         */
        @Override
        public final void help(final String[] args) {
            printUsage();
        }

        /**
         * Option values are gathered into a port list, a proxy map and one broker proxy, and all
         * of it is passed to a single provisioning call.
         */
        @Override
        public final void execute(final String[] args) throws Exception {
            final CmdLineParser parser = new CmdLineParser();
            final Option profileOption = parser.addStringOption('p', "profile");
            final Option regionOption = parser.addStringOption('r', "region");
            final Option nameOption = parser.addStringOption('n', "name");
            // -h carries the address, read with the same 10.0 default as create-network's -a.
            final Option addrOption = parser.addStringOption('h', "addr");
            final Option keyPairOption = parser.addStringOption('k', "key-pair");
            // -m is read as text and converted to a MessageBroker constant below.
            final Option messageBrokerOption = parser.addStringOption('m', "message-broker");
            final Option firewallPortsOption = parser.addStringOption('o', "firewall-ports");
            final Option adminProxyServerOption = parser.addStringOption('a', "admin-proxy-server");
            final Option adminProxyPortOption = parser.addIntegerOption('b', "admin-proxy-port");
            final Option discoveryProxyServerOption = parser.addStringOption('c', "discovery-proxy-server");
            final Option discoveryProxyPortOption = parser.addIntegerOption('d', "discovery-proxy-port");
            final Option monitorProxyServerOption = parser.addStringOption('e', "monitor-proxy-server");
            final Option monitorProxyPortOption = parser.addIntegerOption('f', "monitor-proxy-port");
            final Option brokerProxyServerOption = parser.addStringOption('g', "broker-proxy-server");
            // -i is the broker proxy port, an integer option like the other ports.
            final Option brokerProxyPortOption = parser.addIntegerOption('i', "broker-proxy-port");
            
            // parse handles all fifteen options at once. A non-numeric port or an unknown option
            // throws here.
            parser.parse(args);

            final String profile = (String) parser.getOptionValue(profileOption, null);
            final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
            final String name = (String) parser.getOptionValue(nameOption, null);
            // The address defaults to "10.0" and is forwarded without checking its form.
            final String addr = (String) parser.getOptionValue(addrOption, "10.0");
            final String keyPair = (String) parser.getOptionValue(keyPairOption, null);
            final String messageBrokerStr = (String) parser.getOptionValue(messageBrokerOption, null);
            // valueOf matches the enum constant name exactly, including case, and throws
            // IllegalArgumentException for any other text. This runs before the required-option
            // check, so a bad -m fails even when required options are missing.
            final MessageBroker messageBroker = messageBrokerStr != null
                    ? MessageBroker.valueOf(messageBrokerStr)
                    : null;
            // The port text stays raw until after the required-option check.
            final String commaSeparatedFirewallPorts = (String) parser.getOptionValue(firewallPortsOption, null);
            final String adminProxyServer = (String) parser.getOptionValue(adminProxyServerOption, null);
            final int adminProxyPort = (int) parser.getOptionValue(adminProxyPortOption, 0);
            final String discoveryProxyServer = (String) parser.getOptionValue(discoveryProxyServerOption, null);
            final int discoveryProxyPort = (int) parser.getOptionValue(discoveryProxyPortOption, 0);
            final String monitorProxyServer = (String) parser.getOptionValue(monitorProxyServerOption, null);
            final int monitorProxyPort = (int) parser.getOptionValue(monitorProxyPortOption, 0);
            final String brokerProxyServer = (String) parser.getOptionValue(brokerProxyServerOption, null);
            // The broker proxy port has the same 0 default as the platform ports, but it is used
            // only when a broker is chosen.
            final int brokerProxyPort = (int) parser.getOptionValue(brokerProxyPortOption, 0);

            // The broker, firewall ports and proxies are optional. Only these three values decide
            // between provisioning and usage.
            if (profile != null && name != null && keyPair != null) {
                final List<Integer> firewallPorts;
                // A blank or whitespace-only list counts as absent and becomes null. Otherwise
                // "22, 80,443" gives [22, 80, 443]. An inner empty item such as "22,,80" makes
                // parseInt throw NumberFormatException before anything is provisioned. A trailing
                // comma is dropped by split.
                if (commaSeparatedFirewallPorts != null && !commaSeparatedFirewallPorts.trim().isEmpty()) {
                    // The port list is fully built before any provisioning call, so a bad item
                    // throws before anything is created.
                    firewallPorts = Arrays
                        .stream(commaSeparatedFirewallPorts.split(","))
                            .map(String::trim)
                            .map(Integer::parseInt)
                            .collect(Collectors.toList());
                } else {
                    // Null here means no firewall ports, as opposed to an empty list.
                    firewallPorts = null;
                }
                // A service gets an entry only if it has a proxy server or a positive port. Unlike
                // launch-platform, the map is passed even when empty, never null.
                final Map<ProxiedService, PlatformServiceProxyInfo> platformProxyInfo = new HashMap<>();
                // The admin entry is added when a server is set or the port is above 0.
                if (adminProxyServer != null || adminProxyPort > 0) {
                    platformProxyInfo.put(ProxiedService.admin, new PlatformServiceProxyInfo(adminProxyServer, adminProxyPort));
                }
                // Discovery follows the same rule under its own key.
                if (discoveryProxyServer != null || discoveryProxyPort > 0) {
                    platformProxyInfo.put(ProxiedService.discovery, new PlatformServiceProxyInfo(discoveryProxyServer, discoveryProxyPort));
                }
                // The monitor entry follows the same rule, so the map holds at most three entries.
                if (monitorProxyServer != null || monitorProxyPort > 0) {
                    platformProxyInfo.put(ProxiedService.monitor, new PlatformServiceProxyInfo(monitorProxyServer, monitorProxyPort));
                }

                // For the last argument, "-g h" with a valid -m gives ("h", 0). "-g h" without -m
                // gives null, so the broker proxy options have no effect without a broker.
                AwsProvisioner
                    .create(profile, region)
                    .provisionEnvironmentWithMessageBroker(
                        name,
                        addr,
                        keyPair,
                        messageBroker,
                        firewallPorts,
                        platformProxyInfo,
                        messageBroker != null && (brokerProxyServer != null || brokerProxyPort > 0)
                            ? new PlatformServiceProxyInfo(brokerProxyServer, brokerProxyPort)
                            : null
                    );
            } else {
                // A missing required value prints usage, and no conversion of the port list takes
                // place.
                printUsage();
            }
        }
    }

    /**
     * Deploys a system archive to a private cloud. Profile, key pair, name and archive path are
     * all required.
     */
    private static final class DeploySystemCommand extends AbstractCommand {

        /**
         * Profile, name, key pair and the archive path are required.
         */
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud aws deploy <args>' where args are:");
            System.out.println("          [{-p, --profile the AWS profile to use] (required)");
            System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
            System.out.println("          [{-n, --name the name of the private cloud to deploy the system to] (required)");
            System.out.println("          [{-k, --key-pair the network key pair] (required)");
            System.out.println("          [{-x, --xar the xar file] (required)");
            System.out.println("");
        }

        /**
         * help prints the usage and ignores its arguments.
         */
        @Override
        public final void help(final String[] args) {
            printUsage();
        }

        /**
         * The archive path is wrapped in a File and passed with the name and key pair in one call.
         */
        @Override
        public final void execute(final String[] args) throws Exception {
            final CmdLineParser parser = new CmdLineParser();
            final Option profileOption = parser.addStringOption('p', "profile");
            final Option regionOption = parser.addStringOption('r', "region");
            final Option nameOption = parser.addStringOption('n', "name");
            final Option keyPairOption = parser.addStringOption('k', "key-pair");
            // -x gives the archive path as text.
            final Option xarOption = parser.addStringOption('x', "xar");
            // Unknown options make parse throw before anything is read.
            parser.parse(args);

            final String profile = (String) parser.getOptionValue(profileOption, null);
            final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
            final String name = (String) parser.getOptionValue(nameOption, null);
            final String keyPair = (String) parser.getOptionValue(keyPairOption, null);
            final String xar = (String) parser.getOptionValue(xarOption, null);

            // All four values must be non-null. Region is defaulted.
            if (profile != null && keyPair != null && name != null && xar != null) {
                // new File only wraps the path text. No check that the file exists happens here,
                // and a relative path resolves against the working directory.
                AwsProvisioner
                    .create(profile, region)
                    .deploySystem(
                        name,
                        keyPair,
                        new File(xar)
                    );
            } else {
                // A missing value prints usage and deploys nothing.
                printUsage();
            }
        }
    }

    /**
     * Sets or clears one configuration property of a private cloud. All seven options other than
     * region are required.
     */
    private static final class UpdateCloudConfigCommand extends AbstractCommand {

        /**
         * Section, key and value are all required, along with profile, name and key pair.
         */
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud aws configure <args>' where args are:");
            System.out.println("          [{-p, --profile the AWS profile to use] (required)");
            System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
            System.out.println("          [{-n, --name the name of the private cloud whose config is to be updated] (required)");
            System.out.println("          [{-k, --key-pair the network key pair] (required)");
            System.out.println("          [{-s, --section the configuration property section] (required)");
            System.out.println("          [{-e, --key the configuration property key] (required)");
            System.out.println("          [{-v, --value the configuration property value] (required)");
            System.out.println("");
        }

        /**
         * help prints the usage block without parsing.
         */
        @Override
        public final void help(final String[] args) {
            printUsage();
        }

        /**
         * One call updates a single property, after turning the text "null" into a real null.
         */
        @Override
        public final void execute(final String[] args) throws Exception {
            final CmdLineParser parser = new CmdLineParser();
            final Option profileOption = parser.addStringOption('p', "profile");
            final Option regionOption = parser.addStringOption('r', "region");
            final Option nameOption = parser.addStringOption('n', "name");
            final Option keyPairOption = parser.addStringOption('k', "key-pair");
            final Option sectionOption = parser.addStringOption('s', "section");
            // The property key uses -e, while -k stays the key pair as in the other subcommands.
            final Option keyOption = parser.addStringOption('e', "key");
            // -v is the property value, read as text.
            final Option valueOption = parser.addStringOption('v', "value");
            // Unknown options make parse throw before any value is read.
            parser.parse(args);

            final String profile = (String) parser.getOptionValue(profileOption, null);
            final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
            final String name = (String) parser.getOptionValue(nameOption, null);
            final String keyPair = (String) parser.getOptionValue(keyPairOption, null);
            final String section = (String) parser.getOptionValue(sectionOption, null);
            final String key = (String) parser.getOptionValue(keyOption, null);
            // The value has no default, so -v must be given even when the intent is to clear the
            // property.
            final String value = (String) parser.getOptionValue(valueOption, null);

            // Because & binds tighter than &&, the tests on name, section, key and value form one
            // group that is always evaluated in full. They are all plain null checks, so the
            // outcome is the same as a chain of && and value is non-null inside the branch.
            if (profile != null && keyPair != null && name != null
                    & ((section != null) & (key != null))
                    & value != null) {
                // Example: "-v NULL" and "-v null" both pass null to updateConfig, while "-v none"
                // passes "none". Any casing of "null" is turned into null, so that text itself is
                // never passed on.
                AwsProvisioner
                    .create(profile, region)
                    .updateConfig(
                        name,
                        keyPair,
                        section,
                        key,
                        value.equalsIgnoreCase("null")
                            ? null
                            : value
                    );
            } else {
                // A missing value prints usage, and no configuration changes.
                printUsage();
            }
        }
    }

    /**
     * Starts every provisioned instance of a private cloud. It waits unless -o is given.
     */
    private static final class StartCloudCommand extends AbstractCommand {

        /**
         * Profile and cloud name are the required options.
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
         * help prints the usage and ignores its arguments.
         */
        @Override
        public final void help(final String[] args) {
            printUsage();
        }

        /**
         * One call starts the whole environment and waits unless -o was given.
         */
        @Override
        public final void execute(final String[] args) throws Exception {
            final CmdLineParser parser = new CmdLineParser();
            final Option profileOption = parser.addStringOption('p', "profile");
            final Option regionOption = parser.addStringOption('r', "region");
            final Option nameOption = parser.addStringOption('n', "name");
            final Option nowaitOption = parser.addBooleanOption('o', "no-wait");
            // parse throws for options other than the four registered.
            parser.parse(args);

            final String profile = (String) parser.getOptionValue(profileOption, null);
            final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
            final String name = (String) parser.getOptionValue(nameOption, null);
            // The false default keeps the unboxing cast from seeing null.
            final boolean nowait = (boolean) parser.getOptionValue(nowaitOption, false);

            // Only profile and name are checked, and no key pair is needed.
            if (profile != null && name != null) {
                // startEnvironment gets the name and true unless -o was given.
                AwsProvisioner
                    .create(profile, region)
                    .startEnvironment(
                        name,
                        !nowait
                    );
            } else {
                // Missing values print usage and start nothing.
                printUsage();
            }
        }
    }

    /**
     * Stops every provisioned instance of a private cloud. It waits unless -o is given.
     */
    private static final class StopCloudCommand extends AbstractCommand {

        /**
         * The same four options as start, acting on a whole environment.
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
         * help prints the usage block without parsing.
         */
        @Override
        public final void help(final String[] args) {
            printUsage();
        }

        /**
         * One call stops every instance of the named environment.
         */
        @Override
        public final void execute(final String[] args) throws Exception {
            final CmdLineParser parser = new CmdLineParser();
            final Option profileOption = parser.addStringOption('p', "profile");
            final Option regionOption = parser.addStringOption('r', "region");
            final Option nameOption = parser.addStringOption('n', "name");
            final Option nowaitOption = parser.addBooleanOption('o', "no-wait");
            // A bad option aborts the command here.
            parser.parse(args);

            final String profile = (String) parser.getOptionValue(profileOption, null);
            final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
            final String name = (String) parser.getOptionValue(nameOption, null);
            // nowait is true only when -o or --no-wait appears.
            final boolean nowait = (boolean) parser.getOptionValue(nowaitOption, false);

            // Profile and name must both be given.
            if (profile != null && name != null) {
                // The call waits by default, because !nowait is true without -o.
                AwsProvisioner
                    .create(profile, region)
                    .stopEnvironment(
                        name,
                        !nowait
                    );
            } else {
                // A missing value prints usage only.
                printUsage();
            }
        }
    }

    /**
     * Removes a private cloud. Profile, name and key pair are required.
     */
    private static final class DeprovisionCloudCommand extends AbstractCommand {

        /**
         * Profile, name and key pair are required. No wait flag is offered.
         */
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud aws deprovision <args>' where args are:");
            System.out.println("          [{-p, --profile the AWS profile to use] (required)");
            System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
            System.out.println("          [{-n, --name the name of the provisioned Rumi private cloud to delete] (required)");
            System.out.println("          [{-k, --key-pair the network key pair] (required)");
            System.out.println("");
        }

        /**
         * help prints the usage and ignores its arguments.
         */
        @Override
        public final void help(final String[] args) {
            printUsage();
        }

        /**
         * One call removes the named environment, passing the key pair along.
         */
        @Override
        public final void execute(final String[] args) throws Exception {
            final CmdLineParser parser = new CmdLineParser();
            final Option profileOption = parser.addStringOption('p', "profile");
            final Option regionOption = parser.addStringOption('r', "region");
            final Option nameOption = parser.addStringOption('n', "name");
            final Option keyPairOption = parser.addStringOption('k', "key-pair");
            // Unknown options make parse throw before anything is read.
            parser.parse(args);

            final String profile = (String) parser.getOptionValue(profileOption, null);
            final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
            final String name = (String) parser.getOptionValue(nameOption, null);
            final String keyPair = (String) parser.getOptionValue(keyPairOption, null);

            // All three values must be non-null before the provisioner is created.
            if (profile != null && name != null && keyPair != null) {
                // deprovisionEnvironment receives the name and the key pair, in that order.
                AwsProvisioner
                    .create(profile, region)
                    .deprovisionEnvironment(
                        name,
                        keyPair
                    );
            } else {
                // A missing value prints usage, and nothing is removed.
                printUsage();
            }
        }
    }

    /**
     * Adds one reverse-proxy entry on the jump server for an environment. Listen port, target host
     * and target port are all required.
     */
    private static final class AddProxyCommand extends AbstractCommand {

        /**
         * Six values are required. Only the server name and region are optional.
         */
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud aws add-proxy <args>' where args are:");
            System.out.println("          [{-p, --profile the AWS profile to use] (required)");
            System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
            System.out.println("          [{-n, --name the name of the environment] (required)");
            System.out.println("          [{-k, --key-pair the network key pair] (required)");
            System.out.println("          [{-l, --listen-port the port on which nginx should listen for inbound traffic] (required)");
            System.out.println("          [{-t, --host-name the target host to proxy traffic to] (required)");
            System.out.println("          [{-o, --host-port the port on the target host to proxy traffic to] (required)");
            System.out.println("          [{-s, --server-name the nginx server name] (default=_ i.e. catch-all)");
            System.out.println("");
        }

        /**
         * help prints the usage block without parsing.
         */
        @Override
        public final void help(final String[] args) {
            printUsage();
        }

        /**
         * One call adds a single proxy entry, mapping a listen port to a target host and port.
         */
        @Override
        public final void execute(final String[] args) throws Exception {
            final CmdLineParser parser = new CmdLineParser();
            final Option profileOption = parser.addStringOption('p', "profile");
            final Option regionOption = parser.addStringOption('r', "region");
            final Option nameOption = parser.addStringOption('n', "name");
            final Option keyPairOption = parser.addStringOption('k', "key-pair");
            // Both port options are integer options, so parse rejects non-numeric text before
            // anything runs.
            final Option listenPortOption = parser.addIntegerOption('l', "listen-port");
            final Option hostNameOption = parser.addStringOption('t', "host-name");
            // -o is the target host port here, not the no-wait flag of the start and stop
            // commands.
            final Option hostPortOption = parser.addIntegerOption('o', "host-port");
            final Option serverNameOption = parser.addStringOption('s', "server-name");
            // parse handles all eight options. Any other option throws here.
            parser.parse(args);

            final String profile = (String) parser.getOptionValue(profileOption, null);
            final String region = (String) parser.getOptionValue(regionOption, "us-east-1");
            final String name = (String) parser.getOptionValue(nameOption, null);
            final String keyPair = (String) parser.getOptionValue(keyPairOption, null);
            // The integer options are read with a null default and cast to Integer, not int. That
            // keeps "not given" detectable, and unboxing a null would throw NullPointerException.
            final Integer listenPort = (Integer) parser.getOptionValue(listenPortOption, null);
            final String hostName = (String) parser.getOptionValue(hostNameOption, null);
            final Integer hostPort = (Integer) parser.getOptionValue(hostPortOption, null);
            // The server name may stay null. Per the usage text, null means the catch-all "_".
            final String serverName = (String) parser.getOptionValue(serverNameOption, null);

            // All six required values must be present. A port of 0 or below is not rejected, so
            // "-l 0" passes this check.
            if (profile != null && name != null && keyPair != null && listenPort != null && hostName != null && hostPort != null) {
                // addProxy receives name, key pair, listen port, host, host port and server name,
                // in that order.
                AwsProvisioner
                    .create(profile, region)
                    .addProxy(
                        name,
                        keyPair,
                        listenPort,
                        hostName,
                        hostPort,
                        serverName
                    );
            } else {
                // A missing value prints usage and adds no proxy.
                printUsage();
            }
        }
    }

    /**
     * These are the subcommand names accepted by help and execute. Every entry must also be
     * handled in commandHandler, which throws for any name it does not know. A name handled there
     * but missing here can never be reached. The names are lowercase to match the lowercased
     * input.
     */
    private static final Set<String>commands = Stream
        .of(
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
            "resize-instance",
            "terminate-instance",
            "list-instances",
            "list-networks",
            "delete-network",
            "provision",
            "deploy",
            "configure",
            "start",
            "stop",
            "deprovision",
            "add-proxy"
        ).collect(Collectors.toCollection(HashSet::new));

    /**
     * The top-level list should carry one line for each entry in commands, so it has to change
     * whenever a subcommand is added or removed.
     */
    private final void printTopLevelUsage() {
        // The lines are grouped by target rather than following the commands set. That HashSet has
        // no defined order, and nothing here iterates it, so the order of this list is
        // independent.
        System.out.println("");
        System.out.println("      Rumi 'cloud aws' commands:");
        System.out.println("");
        // Each name is padded to a fixed column so the descriptions line up. A new name longer
        // than the padding would push its description out of line.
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
        System.out.println("         resize-instance        Resize the Rumi service instance to a new instance type");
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
        // add-proxy is last here, as it is in the commands set and in commandHandler.
        System.out.println("         add-proxy              Add an nginx proxy entry on the jump server");
        System.out.println("");
        // This hint names the path through help, which receives the subcommand name as its first
        // argument.
        System.out.println("      Run 'rumi help cloud aws <command>' for help on a specific command");
        System.out.println("");
    }

    /**
     * Maps a lowercase subcommand name to a new handler instance on each call. It is only reached
     * after a lookup in commands, so the final throw fires only if the two lists drift apart.
     */
    private static final AbstractCommand commandHandler(final String command) {
        // Each test compares the whole lowercased name with equals, so a name never matches a
        // longer name that starts with it.
        if (command.equals("create-network")) {
            return new CreateNetworkCommand();
        }

        if (command.equals("create-zone")) {
            return new CreateZoneCommand();
        }

        if (command.equals("list-zones")) {
            return new ListZonesCommand();
        }

        if (command.equals("launch-jump")) {
            return new LaunchJumpCommand();
        }

        if (command.equals("start-jump")) {
            return new StartJumpCommand();
        }

        if (command.equals("stop-jump")) {
            return new StopJumpCommand();
        }

        if (command.equals("terminate-jump")) {
            return new TerminateJumpCommand();
        }

        if (command.equals("launch-admin")) {
            return new LaunchAdminCommand();
        }

        // run-admin-script is tested between launch-admin and start-admin. The order of the tests
        // does not affect the result.
        if (command.equals("run-admin-script")) {
            return new RunAdminScriptCommand();
        }        

        if (command.equals("start-admin")) {
            return new StartAdminCommand();
        }

        if (command.equals("stop-admin")) {
            return new StopAdminCommand();
        }

        if (command.equals("terminate-admin")) {
            return new TerminateAdminCommand();
        }

        if (command.equals("launch-monitor")) {
            return new LaunchMonitorCommand();
        }

        if (command.equals("start-monitor")) {
            return new StartMonitorCommand();
        }

        if (command.equals("stop-monitor")) {
            return new StopMonitorCommand();
        }

        if (command.equals("terminate-monitor")) {
            return new TerminateMonitorCommand();
        }

        if (command.equals("launch-solace")) {
            return new LaunchSolaceCommand();
        }

        if (command.equals("start-solace")) {
            return new StartSolaceCommand();
        }

        if (command.equals("stop-solace")) {
            return new StopSolaceCommand();
        }

        if (command.equals("terminate-solace")) {
            return new TerminateSolaceCommand();
        }

        if (command.equals("launch-kafka")) {
            return new LaunchKafkaCommand();
        }

        if (command.equals("start-kafka")) {
            return new StartKafkaCommand();
        }

        if (command.equals("stop-kafka")) {
            return new StopKafkaCommand();
        }

        if (command.equals("terminate-kafka")) {
            return new TerminateKafkaCommand();
        }

        if (command.equals("launch-amq")) {
            return new LaunchActiveMQCommand();
        }

        if (command.equals("start-amq")) {
            return new StartActiveMQCommand();
        }

        if (command.equals("stop-amq")) {
            return new StopActiveMQCommand();
        }

        if (command.equals("terminate-amq")) {
            return new TerminateActiveMQCommand();
        }

        if (command.equals("launch-platform")) {
            return new LaunchPlatformCommand();
        }

        if (command.equals("start-platform")) {
            return new StartPlatformCommand();
        }

        if (command.equals("stop-platform")) {
            return new StopPlatformCommand();
        }

        if (command.equals("terminate-platform")) {
            return new TerminatePlatformCommand();
        }

        // launch-instance maps to the handler that also parses the per-name proxy specs.
        if (command.equals("launch-instance")) {
            return new LaunchServiceInstanceCommand();
        }

        if (command.equals("attach-volume")) {
            return new AttachNewVolumeToServiceInstanceCommand();
        }

        if (command.equals("run-command")) {
            return new RunCommandOnServiceInstanceCommand();
        }

        if (command.equals("start-instance")) {
            return new StartServiceInstanceCommand();
        }

        if (command.equals("stop-instance")) {
            return new StopServiceInstanceCommand();
        }
        // resize-instance sits between stop-instance and terminate-instance, and any position
        // works because each test matches one exact name.
        if (command.equals("resize-instance")) {
            return new ResizeServiceInstanceCommand();
        }

        if (command.equals("terminate-instance")) {
            return new TerminateServiceInstanceCommand();
        }
    
        if (command.equals("list-instances")) {
            return new ListInstancesCommand();
        }

        if (command.equals("list-networks")) {
            return new ListNetworksCommand();
        }

        if (command.equals("delete-network")) {
            return new DeleteNetworkCommand();
        }

        if (command.equals("provision")) {
            return new ProvisionCloudCommand();
        }

        if (command.equals("deploy")) {
            return new DeploySystemCommand();
        }

        if (command.equals("configure")) {
            return new UpdateCloudConfigCommand();
        }

        // "start" and "stop" here act on a whole private cloud. start-jump, start-instance and the
        // rest are matched by their own full names above.
        if (command.equals("start")) {
            return new StartCloudCommand();
        }

        if (command.equals("stop")) {
            return new StopCloudCommand();
        }

        if (command.equals("deprovision")) {
            return new DeprovisionCloudCommand();
        }

        // add-proxy is the last name tested. An unknown name falls through to the throw after it.
        if (command.equals("add-proxy")) {
            return new AddProxyCommand();
        }

        // Unknown names end here with IllegalArgumentException, never a null handler.
        throw new IllegalArgumentException("unknown command '" + command + "'");
    }

    /**
     * With no arguments, or with a help flag as the first argument, this prints the top-level
     * list. Otherwise it forwards the rest of the arguments to the named subcommand's help. An
     * unknown name also falls back to the top-level list, not to an error.
     */
    @Override
    public final void help(final String[] args) {
        // hasHelpFlag sees only args[0], wrapped in a one-element array, so later arguments do not
        // decide between the top-level list and the subcommand's help.
        if (args.length > 0 && !hasHelpFlag(new String[] { args[0] })) {
            // Subcommand names are case-insensitive: "Create-Network" selects create-network.
            // Option names and values after it are left unchanged.
            final String command = args[0].toLowerCase();
            // A name not in commands, such as "frobnicate", prints the top-level list rather than
            // throwing.
            if (commands.contains(command)) {
                // The subcommand name is stripped before forwarding. "create-network -p x" hands
                // on ["-p", "x"], and a bare name hands on an empty array, never null.
                commandHandler(command).help(args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[0]);
            } else {
                // Unknown names reach the top-level list here.
                printTopLevelUsage();
            }
        } else {
            // Reached with no arguments, or when the first argument is itself a help flag.
            printTopLevelUsage();
        }
    }

    /**
     * Runs the subcommand named by the first argument with the remaining arguments. A help flag
     * among those arguments shows that subcommand's help and makes no AWS call.
     */
    @Override
    public final void execute(final String[] args) throws Exception {
        // With no arguments at all, the last branch prints the top-level list and returns
        // normally.
        if (args.length > 0) {
            // The lowercased name is used both for the lookup and for commandHandler, so both see
            // the same text.
            final String command = args[0].toLowerCase();
            // Membership in commands is checked before commandHandler is called, so its final
            // throw is reached only if the two lists differ.
            if (commands.contains(command)) {
                // Example: ["launch-jump", "-p", "dev"] gives ["-p", "dev"]. A lone name gives an
                // empty array, so handlers never see null.
                final String[] subArgs = args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[0];
                // This check comes before execute so that a request for help never reaches option
                // parsing or provisioning.
                if (hasHelpFlag(subArgs)) {
                    // A help flag anywhere in the sub-arguments, as hasHelpFlag decides, leads
                    // here. Every handler's help ignores the array and prints its usage.
                    commandHandler(command).help(subArgs);
                } else {
                    // execute may throw from parsing or from the provisioner. Nothing here
                    // catches, so exceptions reach the caller of this command.
                    commandHandler(command).execute(subArgs);
                }
            } else {
                // An unknown subcommand name prints the top-level list and returns normally,
                // whether or not a help flag is present.
                if (hasHelpFlag(args)) {
                    printTopLevelUsage();
                }
                else {
                    printTopLevelUsage();
                }
            }
        } else {
            // No subcommand name was given.
            printTopLevelUsage();
        }
    }
}
