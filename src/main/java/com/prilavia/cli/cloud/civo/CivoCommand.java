package com.prilavia.cli.cloud.civo;

import com.prilavia.cli.AbstractCommand;
import com.prilavia.cloud.civo.CivoProvisioner;

import jargs.gnu.CmdLineParser;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Entry point for the 'cloud civo' commands. Each subcommand is a nested class that parses its own
 * options with jargs, checks the required ones and makes one provisioner call. A missing required
 * option prints that subcommand's usage instead of raising an error.
 */
public final class CivoCommand extends AbstractCommand {

    /**
     * Lists the SSH keys of the account behind the API key. No region is involved, so the
     * provisioner is created from the key alone.
     */
    private static final class ListSSHKeysCommand extends AbstractCommand {
        /**
         * Writes to standard output only, with a blank line before and after the text, and returns
         * normally. It serves both the help path and the missing-key path, so the caller gets no
         * exception or status telling it that input was missing.
         */
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud civo list-sshkeys <args>' where args are:");
            System.out.println("          [{-y, --api-key the user API key to use]");
            System.out.println("");
        }

        /**
         * The arguments are ignored. Whatever follows the subcommand name, a help flag included,
         * produces this same fixed text.
         */
        @Override public final void help(String[] args) {
            printUsage();
        }

        @Override public final void execute(String[] args) throws Exception {
           // A new parser is built on every call. Only options registered on it are accepted, and
           // jargs throws from parse on an unrecognised option; that exception propagates out of
           // execute.
           final CmdLineParser parser = new CmdLineParser();
            // Both -y and --api-key fill this one option. In jargs the long form may also carry
            // its value after an equals sign, as in --api-key=K, which gives the same result as
            // passing the key as a separate argument.
            final CmdLineParser.Option apiKeyOption = parser.addStringOption('y', "api-key");
            // Values can be read only after this call. jargs keeps words that are not options as
            // remaining arguments, and this command never reads them, so a stray word is ignored
            // rather than rejected.
            parser.parse(args);
            // Null when the option is absent. A missing key prints usage and returns without
            // creating a provisioner.
            final String apiKey = (String)parser.getOptionValue(apiKeyOption, null);
            if (apiKey != null) {
                // The one-argument create is used only by the three account-wide list commands;
                // every region-bound command passes a region too.
                final CivoProvisioner provisioner = CivoProvisioner.create(apiKey);
                // Names are printed in the order the provisioner returns them, with no sorting,
                // filtering or removal of duplicates here. The list is used without a null check,
                // so it is expected to be a list even when it is empty.
                final List<String> sshKeys = provisioner.getSSHKeys();
                System.out.println("");
                System.out.println("Provisioned Key Pairs");
                System.out.println("---------------------");
                if (sshKeys.size() > 0) {
                    for (String sshKey:sshKeys) System.out.println("  " + sshKey);
                } else {
                    System.out.println("  <none>");
                }
                // The closing blank line is printed in both the empty and the non-empty case, so
                // the output is framed the same way either way.
                System.out.println("");
            } else {
                // Reached when -y is absent. The method still returns normally, so the outer
                // execute sees a completed command.
                printUsage();
            }
        }
    }

    /**
     * Lists the disk images available to the account. Reached through both list-diskimages and
     * list-images, and needs only the API key.
     */
    private static final class ListDiskImagesCommand extends AbstractCommand {
        /**
         * Only the list-diskimages name appears in this text, but the list-images alias reaches
         * this class through commandHandler too, so both names show this usage.
         */
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud civo list-diskimages <args>' where args are:");
            System.out.println("          [{-y, --api-key the user API key to use]");
            System.out.println("");
        }

        /**
         * Called from the outer help, and also from the outer execute when a help flag appears
         * among the subcommand's arguments. In both cases args is unused.
         */
        @Override public final void help(String[] args) {
            printUsage();
        }

        @Override public final void execute(String[] args) throws Exception {
           // Each parser knows only the options registered on it. A -r or -n given here is
           // therefore an unknown option to this parser and makes parse throw, even though other
           // subcommands accept those letters.
           final CmdLineParser parser = new CmdLineParser();
            final CmdLineParser.Option apiKeyOption = parser.addStringOption('y', "api-key");
            parser.parse(args);
            final String apiKey = (String)parser.getOptionValue(apiKeyOption, null);
            // Without an API key nothing is queried and only usage is printed.
            if (apiKey != null) {
                final CivoProvisioner provisioner = CivoProvisioner.create(apiKey);
                // The heading is printed only after the list has been fetched. If getDiskImages
                // throws, nothing has been written yet and the exception leaves execute.
                final List<String> diskImages = provisioner.getDiskImages();
                System.out.println("");
                System.out.println("Available Images");
                System.out.println("----------------");
                if (diskImages.size() > 0) {
                    for (String diskImage:diskImages) System.out.println("  " + diskImage);
                } else {
                    System.out.println("  <none>");
                }
                System.out.println("");
            } else {
                // No provisioner is created on this path, so a missing key never leads to a
                // provisioner call.
                printUsage();
            }
        }
    }


    /**
     * Lists the instance sizes available to the account. Reached through both list-instance-sizes
     * and list-instance-types, and needs only the API key.
     */
    private static final class ListInstanceSizesCommand extends AbstractCommand {
        /**
         * Shared by list-instance-sizes and list-instance-types, since commandHandler maps both
         * names to this class. The text names only the first.
         */
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud civo list-instance-sizes <args>' where args are:");
            System.out.println("          [{-y, --api-key the user API key to use]");
            System.out.println("");
        }

        @Override public final void help(String[] args) {
            printUsage();
        }

        @Override public final void execute(String[] args) throws Exception {
           // Any new option has to be registered before parse runs. jargs fills only the options
           // it knows at parse time and rejects all others.
           final CmdLineParser parser = new CmdLineParser();
            final CmdLineParser.Option apiKeyOption = parser.addStringOption('y', "api-key");
            parser.parse(args);
            final String apiKey = (String)parser.getOptionValue(apiKeyOption, null);
            // Without an API key nothing is queried and only usage is printed.
            if (apiKey != null) {
                final CivoProvisioner provisioner = CivoProvisioner.create(apiKey);
                // Only the API key decides what is listed. No region, network or filter is passed
                // to the provisioner.
                final List<String> instanceSizes = provisioner.getInstanceSizes();
                System.out.println("");
                System.out.println("Available Sizes");
                System.out.println("---------------");
                if (instanceSizes.size() > 0) {
                    // Each size string is printed exactly as returned, after two spaces, and its
                    // contents are not parsed.
                    for (String instanceSize:instanceSizes) System.out.println("  " + instanceSize);
                } else {
                    System.out.println("  <none>");
                }
                System.out.println("");
            } else {
                // Printed when -y is missing, the same reaction as the other two account-wide list
                // commands.
                printUsage();
            }
        }
    }

    /**
     * Creates a named network in one region. The API key, region and name must all be present,
     * otherwise only usage is printed.
     */
    private static final class CreateNetworkCommand extends AbstractCommand {
        /**
         * All three options are marked required here, which matches the three-way null check in
         * execute.
         */
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud civo create-network <args>' where args are:");
            System.out.println("          [{-y, --api-key the user API key to use] (required)");
            System.out.println("          [{-r, --region the Civo region in which to create the network] (required)");
            System.out.println("          [{-n, --name the name to give the new network] (required)");
            System.out.println("");
        }

        @Override public final void help(String[] args) {
            printUsage();
        }

        @Override public final void execute(String[] args) throws Exception {
           // Registers three string options, each taking its value from the next argument. None
           // has a default other than null.
           final CmdLineParser parser = new CmdLineParser();
            final CmdLineParser.Option apiKeyOption = parser.addStringOption('y', "api-key");
            final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
            // Here -n is the name of the network to create. Most region-bound commands use -n for
            // an existing network to act in.
            final CmdLineParser.Option nameOption = parser.addStringOption('n', "name");
            parser.parse(args);
            final String apiKey = (String)parser.getOptionValue(apiKeyOption, null);
            final String region = (String)parser.getOptionValue(regionOption, null);
            // Values are taken exactly as given. An empty string still passes the check below,
            // because only absence is tested.
            final String name = (String)parser.getOptionValue(nameOption, null);
            // A single missing value skips the call completely, so no network is created from
            // partial input.
            if (
                apiKey != null && region != null && name != null
            ) {
                // Region-bound commands create the provisioner with both key and region.
                final CivoProvisioner provisioner = CivoProvisioner.create(apiKey, region);
                // Nothing is printed on success. A failure reaches the outer execute as an
                // exception from createNetwork.
                provisioner.createNetwork(name);
            } else {
                // Usage goes to standard output even though input was missing, so this method does
                // not report the run as failed.
                printUsage();
            }
        }
    }

    /**
     * Provisions the jump server into an existing network. Launch needs the key pair as well as
     * the network, while start and stop need only the network.
     */
    private static final class LaunchJumpServerCommand extends AbstractCommand {
        /**
         * Lists four required options and no -o. Launch commands take no wait flag, so they return
         * as soon as the provisioner call returns.
         */
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud civo launch-jump <args>' where args are:");
            System.out.println("          [{-y, --api-key the user API key to use] (required)");
            System.out.println("          [{-r, --region the Civo region in which to create the instance] (required)");
            System.out.println("          [{-n, --network the name of the network to launch it into] (required)");
            System.out.println("          [{-k, --keyPair the network key pair] (required)");
            System.out.println("");
        }

        @Override public final void help(String[] args) {
            printUsage();
        }

        @Override public final void execute(String[] args) throws Exception {
           // A fresh parser on each call means one execution never sees option values left over
           // from another.
           final CmdLineParser parser = new CmdLineParser();
            final CmdLineParser.Option apiKeyOption = parser.addStringOption('y', "api-key");
            final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
            final CmdLineParser.Option networkOption = parser.addStringOption('n', "network");
            // The long form is spelled keyPair with a capital P. jargs looks up long names
            // exactly, so --keypair is an unknown option and makes parse throw.
            final CmdLineParser.Option keyPairOption = parser.addStringOption('k', "keyPair");
            parser.parse(args);
            final String apiKey = (String)parser.getOptionValue(apiKeyOption, null);
            final String region = (String)parser.getOptionValue(regionOption, null);
            final String network = (String)parser.getOptionValue(networkOption, null);
            // All four reads happen before the check. An absent option simply yields null here and
            // does not end the method early.
            final String keyPair = (String)parser.getOptionValue(keyPairOption, null);
            // All four values are required. If any is missing, usage is printed and nothing is
            // launched.
            if (
                apiKey != null && region != null && network != null && keyPair != null
            ) {
                final CivoProvisioner provisioner = CivoProvisioner.create(apiKey, region);
                // The network comes before the key pair. Both are plain strings, so swapping them
                // would still compile and would quietly pass the wrong values.
                provisioner.launchJumpServer(network, keyPair);
            } else {
                // Printed when any of the four values is null. The usage lists all four, so the
                // user can see which one to add.
                printUsage();
            }
        }
    }

    /**
     * Starts the jump server found in the named network. No key pair is taken here.
     */
    private static final class StartJumpServerCommand extends AbstractCommand {
        /**
         * The -o entry shows default=false, which matches the false passed as the default when the
         * flag is read in execute.
         */
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud civo start-jump <args>' where args are:");
            System.out.println("          [{-y, --api-key the user API key to use] (required)");
            System.out.println("          [{-r, --region the Civo region in which to create the instance] (required)");
            System.out.println("          [{-n, --network the name of the network to start it into] (required)");
            System.out.println("          [{-o, --nowait whether to not wait for the instance to fully start] (default=false)");
            System.out.println("");
        }

        @Override public final void help(String[] args) {
            printUsage();
        }

        @Override public final void execute(String[] args) throws Exception {
           // Registers three string options and one boolean option. The boolean option takes no
           // value of its own.
           final CmdLineParser parser = new CmdLineParser();
            final CmdLineParser.Option apiKeyOption = parser.addStringOption('y', "api-key");
            final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
            final CmdLineParser.Option networkOption = parser.addStringOption('n', "network");
            // -o is a switch: its presence alone sets it. A word after it is read as the next
            // argument, not as a value for the flag.
            final CmdLineParser.Option nowaitOption = parser.addBooleanOption('o', "nowait");
            parser.parse(args);
            final String apiKey = (String)parser.getOptionValue(apiKeyOption, null);
            final String region = (String)parser.getOptionValue(regionOption, null);
            // No server name is taken. The network alone identifies which jump server to start.
            final String network = (String)parser.getOptionValue(networkOption, null);
            // The boolean option yields true only when -o is present, and the false default covers
            // its absence, so the unboxing cast never sees null.
            final boolean nowait = (Boolean)parser.getOptionValue(nowaitOption, false);
            // Example: 'start-jump -y K -r R -n N' gives nowait false and calls startJumpServer(N,
            // true). Adding -o calls startJumpServer(N, false). The flag is not part of this check
            // because it is never null.
            if (
                apiKey != null && region != null && network != null
            ) {
                // Created only after the check succeeds, so a command line with a missing option
                // never reaches CivoProvisioner.create.
                final CivoProvisioner provisioner = CivoProvisioner.create(apiKey, region);
                // The provisioner takes a wait flag, the inverse of nowait. Without -o the call
                // waits; with -o it returns without waiting.
                provisioner.startJumpServer(network, !nowait);
            } else {
                // Printed when the key, region or network is missing. Giving only -o never leads
                // here by itself.
                printUsage();
            }
        }
    }

    /**
     * Stops the jump server found in the named network. It takes the same arguments as start-jump.
     */
    private static final class StopJumpServerCommand extends AbstractCommand {
        /**
         * Uses the same option set as start-jump. Only the command name in the text and the
         * provisioner call differ.
         */
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud civo stop-jump <args>' where args are:");
            System.out.println("          [{-y, --api-key the user API key to use] (required)");
            System.out.println("          [{-r, --region the Civo region in which to create the instance] (required)");
            System.out.println("          [{-n, --network the name of the network to stop it into] (required)");
            System.out.println("          [{-o, --nowait whether to not wait for the instance to fully start] (default=false)");
            System.out.println("");
        }

        @Override public final void help(String[] args) {
            printUsage();
        }

        @Override public final void execute(String[] args) throws Exception {
           // The registrations match start-jump exactly, so the same command line works for both
           // commands.
           final CmdLineParser parser = new CmdLineParser();
            final CmdLineParser.Option apiKeyOption = parser.addStringOption('y', "api-key");
            final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
            final CmdLineParser.Option networkOption = parser.addStringOption('n', "network");
            // The letter o stands for --nowait in every start, stop and terminate command in this
            // class, so scripts can pass the same flag throughout.
            final CmdLineParser.Option nowaitOption = parser.addBooleanOption('o', "nowait");
            parser.parse(args);
            final String apiKey = (String)parser.getOptionValue(apiKeyOption, null);
            final String region = (String)parser.getOptionValue(regionOption, null);
            // Read with a null default, so -n must be given for the stop call to happen.
            final String network = (String)parser.getOptionValue(networkOption, null);
            // Absent -o gives false, which becomes wait = true below.
            final boolean nowait = (Boolean)parser.getOptionValue(nowaitOption, false);
            // Three values are required. Stopping needs no key pair, unlike terminating.
            if (
                apiKey != null && region != null && network != null
            ) {
                // A new provisioner is built on each call with the region given. Nothing is kept
                // between invocations.
                final CivoProvisioner provisioner = CivoProvisioner.create(apiKey, region);
                // Passes the inverse of nowait, so by default the stop call waits.
                provisioner.stopJumpServer(network, !nowait);
            } else {
                // Reached when any required value is missing. No stop is attempted.
                printUsage();
            }
        }
    }

    /**
     * Terminates the jump server. Unlike start and stop, it requires the key pair along with the
     * network.
     */
    private static final class TerminateJumpServerCommand extends AbstractCommand {
        /**
         * Adds -k to the start and stop options, giving five entries, four of them required.
         */
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud civo terminate-jump <args>' where args are:");
            System.out.println("          [{-y, --api-key the user API key to use] (required)");
            System.out.println("          [{-r, --region the Civo region in which to create the instance] (required)");
            System.out.println("          [{-n, --network the name of the network to terminate it into] (required)");
            System.out.println("          [{-k, --keyPair the network key pair] (required)");
            System.out.println("          [{-o, --nowait whether to not wait for the instance to fully start] (default=false)");
            System.out.println("");
        }

        @Override public final void help(String[] args) {
            printUsage();
        }

        @Override public final void execute(String[] args) throws Exception {
           // Five options are registered here, the most of any jump-server command.
           final CmdLineParser parser = new CmdLineParser();
            final CmdLineParser.Option apiKeyOption = parser.addStringOption('y', "api-key");
            final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
            final CmdLineParser.Option networkOption = parser.addStringOption('n', "network");
            final CmdLineParser.Option keyPairOption = parser.addStringOption('k', "keyPair");
            // Registered last, but registration order does not affect how jargs reads the command
            // line, and options may appear in any order.
            final CmdLineParser.Option nowaitOption = parser.addBooleanOption('o', "nowait");
            parser.parse(args);
            final String apiKey = (String)parser.getOptionValue(apiKeyOption, null);
            final String region = (String)parser.getOptionValue(regionOption, null);
            final String network = (String)parser.getOptionValue(networkOption, null);
            final String keyPair = (String)parser.getOptionValue(keyPairOption, null);
            // Read before the check even though it plays no part in it. It only shapes the last
            // argument of the terminate call.
            final boolean nowait = (Boolean)parser.getOptionValue(nowaitOption, false);
            // The key pair is part of the required set; without it, usage is printed and nothing
            // is terminated.
            if (
                apiKey != null && region != null && network != null && keyPair != null
            ) {
                final CivoProvisioner provisioner = CivoProvisioner.create(apiKey, region);
                // The wait flag is the inverse of nowait, so termination waits unless -o is given.
                provisioner.terminateJumpServer(network, keyPair, !nowait);
            } else {
                // A missing -k alone is enough to reach this branch, even when the network and
                // region are set.
                printUsage();
            }
        }
    }

    /**
     * Provisions the admin server into an existing network. It takes the same arguments as
     * launch-jump.
     */
    private static final class LaunchAdminServerCommand extends AbstractCommand {
        /**
         * The same four required entries as launch-jump. Only the command name in the text
         * differs.
         */
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud civo launch-admin <args>' where args are:");
            System.out.println("          [{-y, --api-key the user API key to use] (required)");
            System.out.println("          [{-r, --region the Civo region in which to create the instance] (required)");
            System.out.println("          [{-n, --network the name of the network to launch it into] (required)");
            System.out.println("          [{-k, --keyPair the network key pair] (required)");
            System.out.println("");
        }

        @Override public final void help(String[] args) {
            printUsage();
        }

        @Override public final void execute(String[] args) throws Exception {
           // Parsing is identical to launch-jump. The only difference is which provisioner method
           // runs afterwards.
           final CmdLineParser parser = new CmdLineParser();
            final CmdLineParser.Option apiKeyOption = parser.addStringOption('y', "api-key");
            final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
            final CmdLineParser.Option networkOption = parser.addStringOption('n', "network");
            final CmdLineParser.Option keyPairOption = parser.addStringOption('k', "keyPair");
            parser.parse(args);
            final String apiKey = (String)parser.getOptionValue(apiKeyOption, null);
            final String region = (String)parser.getOptionValue(regionOption, null);
            final String network = (String)parser.getOptionValue(networkOption, null);
            // The key pair value is passed on unchanged. This class does not check that it names
            // an existing key.
            final String keyPair = (String)parser.getOptionValue(keyPairOption, null);
            // Any missing value prints usage instead of launching.
            if (
                apiKey != null && region != null && network != null && keyPair != null
            ) {
                final CivoProvisioner provisioner = CivoProvisioner.create(apiKey, region);
                // Network first and key pair second, the same order as the other launch calls.
                provisioner.launchAdminServer(network, keyPair);
            } else {
                // Printed for any missing value. No partial launch is attempted.
                printUsage();
            }
        }
    }

    /**
     * Starts the admin server in the named network. It waits by default and returns early with -o.
     */
    private static final class StartAdminServerCommand extends AbstractCommand {
        /**
         * The same options as start-jump, with -o optional and the other three required.
         */
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud civo start-admin <args>' where args are:");
            System.out.println("          [{-y, --api-key the user API key to use] (required)");
            System.out.println("          [{-r, --region the Civo region in which to create the instance] (required)");
            System.out.println("          [{-n, --network the name of the network to start it into] (required)");
            System.out.println("          [{-o, --nowait whether to not wait for the instance to fully start] (default=false)");
            System.out.println("");
        }

        @Override public final void help(String[] args) {
            printUsage();
        }

        @Override public final void execute(String[] args) throws Exception {
           // Four options, the last of them a boolean switch. The three string options are all
           // checked below.
           final CmdLineParser parser = new CmdLineParser();
            final CmdLineParser.Option apiKeyOption = parser.addStringOption('y', "api-key");
            final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
            final CmdLineParser.Option networkOption = parser.addStringOption('n', "network");
            final CmdLineParser.Option nowaitOption = parser.addBooleanOption('o', "nowait");
            parser.parse(args);
            final String apiKey = (String)parser.getOptionValue(apiKeyOption, null);
            final String region = (String)parser.getOptionValue(regionOption, null);
            final String network = (String)parser.getOptionValue(networkOption, null);
            // Example: 'start-admin -y K -r R -n N -o' makes this true, so startAdminServer
            // receives false as its wait argument.
            final boolean nowait = (Boolean)parser.getOptionValue(nowaitOption, false);
            // Only the three strings are tested, because the flag always has a value.
            if (
                apiKey != null && region != null && network != null
            ) {
                // Created only after validation, so printing usage never involves the provisioner.
                final CivoProvisioner provisioner = CivoProvisioner.create(apiKey, region);
                // The second argument is a wait flag, so nowait is inverted before it is passed.
                provisioner.startAdminServer(network, !nowait);
            } else {
                // Reached if the key, region or network is absent.
                printUsage();
            }
        }
    }

    /**
     * Stops the admin server in the named network. It waits by default and returns early with -o.
     */
    private static final class StopAdminServerCommand extends AbstractCommand {
        /**
         * Takes the same options as start-admin, so one command line can start and later stop the
         * admin server.
         */
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud civo stop-admin <args>' where args are:");
            System.out.println("          [{-y, --api-key the user API key to use] (required)");
            System.out.println("          [{-r, --region the Civo region in which to create the instance] (required)");
            System.out.println("          [{-n, --network the name of the network to stop it into] (required)");
            System.out.println("          [{-o, --nowait whether to not wait for the instance to fully start] (default=false)");
            System.out.println("");
        }

        @Override public final void help(String[] args) {
            printUsage();
        }

        @Override public final void execute(String[] args) throws Exception {
           // The parser set-up mirrors start-admin, one string option per required value plus the
           // -o switch.
           final CmdLineParser parser = new CmdLineParser();
            final CmdLineParser.Option apiKeyOption = parser.addStringOption('y', "api-key");
            final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
            final CmdLineParser.Option networkOption = parser.addStringOption('n', "network");
            final CmdLineParser.Option nowaitOption = parser.addBooleanOption('o', "nowait");
            parser.parse(args);
            final String apiKey = (String)parser.getOptionValue(apiKeyOption, null);
            final String region = (String)parser.getOptionValue(regionOption, null);
            final String network = (String)parser.getOptionValue(networkOption, null);
            // The false default means stopAdminServer is asked to wait unless -o is present.
            final boolean nowait = (Boolean)parser.getOptionValue(nowaitOption, false);
            // No key pair is read here, so only three values gate the stop call.
            if (
                apiKey != null && region != null && network != null
            ) {
                // One provisioner per invocation. It goes out of scope when execute returns.
                final CivoProvisioner provisioner = CivoProvisioner.create(apiKey, region);
                // The second argument is a wait flag, so nowait is inverted before it is passed.
                provisioner.stopAdminServer(network, !nowait);
            } else {
                // The same usage fallback as start-admin, printed when key, region or network is
                // missing.
                printUsage();
            }
        }
    }

    /**
     * Terminates the admin server. The key pair is required here, unlike start and stop.
     */
    private static final class TerminateAdminServerCommand extends AbstractCommand {
        /**
         * Lists five options, of which -o is the only optional one.
         */
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud civo terminate-admin <args>' where args are:");
            System.out.println("          [{-y, --api-key the user API key to use] (required)");
            System.out.println("          [{-r, --region the Civo region in which to create the instance] (required)");
            System.out.println("          [{-n, --network the name of the network to terminate it into] (required)");
            System.out.println("          [{-k, --keyPair the network key pair] (required)");
            System.out.println("          [{-o, --nowait whether to not wait for the instance to fully start] (default=false)");
            System.out.println("");
        }

        @Override public final void help(String[] args) {
            printUsage();
        }

        @Override public final void execute(String[] args) throws Exception {
           // The option set matches terminate-jump, so the two commands accept identical
           // arguments.
           final CmdLineParser parser = new CmdLineParser();
            final CmdLineParser.Option apiKeyOption = parser.addStringOption('y', "api-key");
            final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
            final CmdLineParser.Option networkOption = parser.addStringOption('n', "network");
            final CmdLineParser.Option keyPairOption = parser.addStringOption('k', "keyPair");
            final CmdLineParser.Option nowaitOption = parser.addBooleanOption('o', "nowait");
            parser.parse(args);
            final String apiKey = (String)parser.getOptionValue(apiKeyOption, null);
            final String region = (String)parser.getOptionValue(regionOption, null);
            final String network = (String)parser.getOptionValue(networkOption, null);
            final String keyPair = (String)parser.getOptionValue(keyPairOption, null);
            final boolean nowait = (Boolean)parser.getOptionValue(nowaitOption, false);
            // All four strings are needed before anything is terminated. The -o flag is not
            // checked.
            if (
                apiKey != null && region != null && network != null && keyPair != null
            ) {
                final CivoProvisioner provisioner = CivoProvisioner.create(apiKey, region);
                // The wait flag is the inverse of nowait.
                provisioner.terminateAdminServer(network, keyPair, !nowait);
            } else {
                // Printed without any provisioner call when a required value is absent.
                printUsage();
            }
        }
    }

    /**
     * Provisions the monitor server into an existing network. It takes the same arguments as
     * launch-jump.
     */
    private static final class LaunchMonitorServerCommand extends AbstractCommand {
        /**
         * The same four required entries as the other launch commands, and no -o.
         */
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud civo launch-monitor <args>' where args are:");
            System.out.println("          [{-y, --api-key the user API key to use] (required)");
            System.out.println("          [{-r, --region the Civo region in which to create the instance] (required)");
            System.out.println("          [{-n, --network the name of the network to launch it into] (required)");
            System.out.println("          [{-k, --keyPair the network key pair] (required)");
            System.out.println("");
        }

        @Override public final void help(String[] args) {
            printUsage();
        }

        @Override public final void execute(String[] args) throws Exception {
           // A launch registers no -o. Passing it is an unknown option to this parser and makes
           // parse throw.
           final CmdLineParser parser = new CmdLineParser();
            final CmdLineParser.Option apiKeyOption = parser.addStringOption('y', "api-key");
            final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
            final CmdLineParser.Option networkOption = parser.addStringOption('n', "network");
            final CmdLineParser.Option keyPairOption = parser.addStringOption('k', "keyPair");
            parser.parse(args);
            final String apiKey = (String)parser.getOptionValue(apiKeyOption, null);
            final String region = (String)parser.getOptionValue(regionOption, null);
            final String network = (String)parser.getOptionValue(networkOption, null);
            final String keyPair = (String)parser.getOptionValue(keyPairOption, null);
            // Any missing value prints usage instead of launching.
            if (
                apiKey != null && region != null && network != null && keyPair != null
            ) {
                final CivoProvisioner provisioner = CivoProvisioner.create(apiKey, region);
                // Network and then key pair, as with launchJumpServer and launchAdminServer.
                provisioner.launchMonitorServer(network, keyPair);
            } else {
                // Printed when any of the four values is missing.
                printUsage();
            }
        }
    }

    /**
     * Starts the monitor server in the named network. It waits by default and returns early with
     * -o.
     */
    private static final class StartMonitorServerCommand extends AbstractCommand {
        /**
         * The same layout as the other start commands: three required strings and the optional -o.
         */
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud civo start-monitor <args>' where args are:");
            System.out.println("          [{-y, --api-key the user API key to use] (required)");
            System.out.println("          [{-r, --region the Civo region in which to create the instance] (required)");
            System.out.println("          [{-n, --network the name of the network to start it into] (required)");
            System.out.println("          [{-o, --nowait whether to not wait for the instance to fully start] (default=false)");
            System.out.println("");
        }

        @Override public final void help(String[] args) {
            printUsage();
        }

        @Override public final void execute(String[] args) throws Exception {
           // A fresh parser, so an -o from an earlier run cannot carry into this one.
           final CmdLineParser parser = new CmdLineParser();
            final CmdLineParser.Option apiKeyOption = parser.addStringOption('y', "api-key");
            final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
            final CmdLineParser.Option networkOption = parser.addStringOption('n', "network");
            final CmdLineParser.Option nowaitOption = parser.addBooleanOption('o', "nowait");
            parser.parse(args);
            final String apiKey = (String)parser.getOptionValue(apiKeyOption, null);
            final String region = (String)parser.getOptionValue(regionOption, null);
            final String network = (String)parser.getOptionValue(networkOption, null);
            // True only when -o is given, in which case it becomes a false wait argument below.
            final boolean nowait = (Boolean)parser.getOptionValue(nowaitOption, false);
            if (
                apiKey != null && region != null && network != null
            ) {
                // Built with both the key and the region, as in every handler in this class that
                // takes a region.
                final CivoProvisioner provisioner = CivoProvisioner.create(apiKey, region);
                // The second argument is a wait flag, so nowait is inverted before it is passed.
                provisioner.startMonitorServer(network, !nowait);
            } else {
                // Reached when the key, region or network is missing.
                printUsage();
            }
        }
    }

    /**
     * Stops the monitor server in the named network. It waits by default and returns early with
     * -o.
     */
    private static final class StopMonitorServerCommand extends AbstractCommand {
        /**
         * Takes the same options as start-monitor.
         */
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud civo stop-monitor <args>' where args are:");
            System.out.println("          [{-y, --api-key the user API key to use] (required)");
            System.out.println("          [{-r, --region the Civo region in which to create the instance] (required)");
            System.out.println("          [{-n, --network the name of the network to stop it into] (required)");
            System.out.println("          [{-o, --nowait whether to not wait for the instance to fully start] (default=false)");
            System.out.println("");
        }

        @Override public final void help(String[] args) {
            printUsage();
        }

        @Override public final void execute(String[] args) throws Exception {
           final CmdLineParser parser = new CmdLineParser();
            final CmdLineParser.Option apiKeyOption = parser.addStringOption('y', "api-key");
            final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
            final CmdLineParser.Option networkOption = parser.addStringOption('n', "network");
            final CmdLineParser.Option nowaitOption = parser.addBooleanOption('o', "nowait");
            parser.parse(args);
            final String apiKey = (String)parser.getOptionValue(apiKeyOption, null);
            final String region = (String)parser.getOptionValue(regionOption, null);
            final String network = (String)parser.getOptionValue(networkOption, null);
            // With -o absent this is false, so stopMonitorServer is asked to wait.
            final boolean nowait = (Boolean)parser.getOptionValue(nowaitOption, false);
            if (
                apiKey != null && region != null && network != null
            ) {
                // Created only once all three required strings are present.
                final CivoProvisioner provisioner = CivoProvisioner.create(apiKey, region);
                // The second argument is a wait flag, so nowait is inverted before it is passed.
                provisioner.stopMonitorServer(network, !nowait);
            } else {
                // Printed when any of the three required strings is missing.
                printUsage();
            }
        }
    }

    /**
     * Terminates the monitor server. The key pair is required here, unlike start and stop.
     */
    private static final class TerminateMonitorServerCommand extends AbstractCommand {
        /**
         * Five options. The key pair is required for terminating, though not for starting or
         * stopping.
         */
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud civo terminate-monitor <args>' where args are:");
            System.out.println("          [{-y, --api-key the user API key to use] (required)");
            System.out.println("          [{-r, --region the Civo region in which to create the instance] (required)");
            System.out.println("          [{-n, --network the name of the network to terminate it into] (required)");
            System.out.println("          [{-k, --keyPair the network key pair] (required)");
            System.out.println("          [{-o, --nowait whether to not wait for the instance to fully start] (default=false)");
            System.out.println("");
        }

        @Override public final void help(String[] args) {
            printUsage();
        }

        @Override public final void execute(String[] args) throws Exception {
           final CmdLineParser parser = new CmdLineParser();
            final CmdLineParser.Option apiKeyOption = parser.addStringOption('y', "api-key");
            final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
            final CmdLineParser.Option networkOption = parser.addStringOption('n', "network");
            final CmdLineParser.Option keyPairOption = parser.addStringOption('k', "keyPair");
            // The -o switch is registered here as in terminate-jump and terminate-admin, with the
            // same default.
            final CmdLineParser.Option nowaitOption = parser.addBooleanOption('o', "nowait");
            parser.parse(args);
            final String apiKey = (String)parser.getOptionValue(apiKeyOption, null);
            final String region = (String)parser.getOptionValue(regionOption, null);
            final String network = (String)parser.getOptionValue(networkOption, null);
            final String keyPair = (String)parser.getOptionValue(keyPairOption, null);
            final boolean nowait = (Boolean)parser.getOptionValue(nowaitOption, false);
            // Four strings gate the call. The wait flag is computed but never checked.
            if (
                apiKey != null && region != null && network != null && keyPair != null
            ) {
                final CivoProvisioner provisioner = CivoProvisioner.create(apiKey, region);
                // The wait flag is the inverse of nowait.
                provisioner.terminateMonitorServer(network, keyPair, !nowait);
            } else {
                // Printed without contacting the provisioner when a required value is absent.
                printUsage();
            }
        }
    }

    /**
     * Provisions the Solace broker into an existing network. It takes the same arguments as the
     * other launch commands.
     */
    private static final class LaunchSolaceBrokerCommand extends AbstractCommand {
        /**
         * The same four required entries as launch-jump, launch-admin and launch-monitor.
         */
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud civo launch-solace <args>' where args are:");
            System.out.println("          [{-y, --api-key the user API key to use] (required)");
            System.out.println("          [{-r, --region the Civo region in which to create the instance] (required)");
            System.out.println("          [{-n, --network the name of the network to launch it into] (required)");
            System.out.println("          [{-k, --keyPair the network key pair] (required)");
            System.out.println("");
        }

        @Override public final void help(String[] args) {
            printUsage();
        }

        @Override public final void execute(String[] args) throws Exception {
           final CmdLineParser parser = new CmdLineParser();
            final CmdLineParser.Option apiKeyOption = parser.addStringOption('y', "api-key");
            final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
            final CmdLineParser.Option networkOption = parser.addStringOption('n', "network");
            final CmdLineParser.Option keyPairOption = parser.addStringOption('k', "keyPair");
            // Parsed with four string options and no boolean option, so a trailing -o is rejected
            // by parse.
            parser.parse(args);
            final String apiKey = (String)parser.getOptionValue(apiKeyOption, null);
            final String region = (String)parser.getOptionValue(regionOption, null);
            final String network = (String)parser.getOptionValue(networkOption, null);
            final String keyPair = (String)parser.getOptionValue(keyPairOption, null);
            // Any missing value prints usage instead of launching.
            if (
                apiKey != null && region != null && network != null && keyPair != null
            ) {
                final CivoProvisioner provisioner = CivoProvisioner.create(apiKey, region);
                // Network and then key pair, in the same order as the other launch calls.
                provisioner.launchSolaceBroker(network, keyPair);
            } else {
                // Printed when any of the four values is missing.
                printUsage();
            }
        }
    }

    /**
     * Starts the Solace broker in the named network. It waits by default and returns early with
     * -o.
     */
    private static final class StartSolaceBrokerCommand extends AbstractCommand {
        /**
         * Three required strings and an optional -o, like the other start commands.
         */
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud civo start-solace <args>' where args are:");
            System.out.println("          [{-y, --api-key the user API key to use] (required)");
            System.out.println("          [{-r, --region the Civo region in which to create the instance] (required)");
            System.out.println("          [{-n, --network the name of the network to start it into] (required)");
            System.out.println("          [{-o, --nowait whether to not wait for the instance to fully start] (default=false)");
            System.out.println("");
        }

        @Override public final void help(String[] args) {
            printUsage();
        }

        @Override public final void execute(String[] args) throws Exception {
           final CmdLineParser parser = new CmdLineParser();
            final CmdLineParser.Option apiKeyOption = parser.addStringOption('y', "api-key");
            final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
            final CmdLineParser.Option networkOption = parser.addStringOption('n', "network");
            final CmdLineParser.Option nowaitOption = parser.addBooleanOption('o', "nowait");
            parser.parse(args);
            final String apiKey = (String)parser.getOptionValue(apiKeyOption, null);
            final String region = (String)parser.getOptionValue(regionOption, null);
            final String network = (String)parser.getOptionValue(networkOption, null);
            // Example: without -o this is false, so startSolaceBroker(N, true) is called and asked
            // to wait.
            final boolean nowait = (Boolean)parser.getOptionValue(nowaitOption, false);
            if (
                apiKey != null && region != null && network != null
            ) {
                // Reached only with the key, region and network all present.
                final CivoProvisioner provisioner = CivoProvisioner.create(apiKey, region);
                // The second argument is a wait flag, so nowait is inverted before it is passed.
                provisioner.startSolaceBroker(network, !nowait);
            } else {
                // Printed when any of the three required strings is missing.
                printUsage();
            }
        }
    }

    /**
     * Stops the Solace broker in the named network. It waits by default and returns early with -o.
     */
    private static final class StopSolaceBrokerCommand extends AbstractCommand {
        /**
         * The same options as start-solace.
         */
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud civo stop-solace <args>' where args are:");
            System.out.println("          [{-y, --api-key the user API key to use] (required)");
            System.out.println("          [{-r, --region the Civo region in which to create the instance] (required)");
            System.out.println("          [{-n, --network the name of the network to stop it into] (required)");
            System.out.println("          [{-o, --nowait whether to not wait for the instance to fully start] (default=false)");
            System.out.println("");
        }

        @Override public final void help(String[] args) {
            printUsage();
        }

        @Override public final void execute(String[] args) throws Exception {
           final CmdLineParser parser = new CmdLineParser();
            final CmdLineParser.Option apiKeyOption = parser.addStringOption('y', "api-key");
            final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
            final CmdLineParser.Option networkOption = parser.addStringOption('n', "network");
            final CmdLineParser.Option nowaitOption = parser.addBooleanOption('o', "nowait");
            parser.parse(args);
            final String apiKey = (String)parser.getOptionValue(apiKeyOption, null);
            final String region = (String)parser.getOptionValue(regionOption, null);
            final String network = (String)parser.getOptionValue(networkOption, null);
            // Read with a false default, so the stop waits unless -o is given.
            final boolean nowait = (Boolean)parser.getOptionValue(nowaitOption, false);
            if (
                apiKey != null && region != null && network != null
            ) {
                // Built per call. The region comes from -r, which has no default here.
                final CivoProvisioner provisioner = CivoProvisioner.create(apiKey, region);
                // The second argument is a wait flag, so nowait is inverted before it is passed.
                provisioner.stopSolaceBroker(network, !nowait);
            } else {
                // Reached when the key, region or network is absent.
                printUsage();
            }
        }
    }

    /**
     * Terminates the Solace broker. The key pair is required here, unlike start and stop.
     */
    private static final class TerminateSolaceBrokerCommand extends AbstractCommand {
        /**
         * Five options, with the key pair required alongside the network.
         */
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud civo terminate-solace <args>' where args are:");
            System.out.println("          [{-y, --api-key the user API key to use] (required)");
            System.out.println("          [{-r, --region the Civo region in which to create the instance] (required)");
            System.out.println("          [{-n, --network the name of the network to terminate it into] (required)");
            System.out.println("          [{-k, --keyPair the network key pair] (required)");
            System.out.println("          [{-o, --nowait whether to not wait for the instance to fully start] (default=false)");
            System.out.println("");
        }

        @Override public final void help(String[] args) {
            printUsage();
        }

        @Override public final void execute(String[] args) throws Exception {
           final CmdLineParser parser = new CmdLineParser();
            final CmdLineParser.Option apiKeyOption = parser.addStringOption('y', "api-key");
            final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
            final CmdLineParser.Option networkOption = parser.addStringOption('n', "network");
            final CmdLineParser.Option keyPairOption = parser.addStringOption('k', "keyPair");
            final CmdLineParser.Option nowaitOption = parser.addBooleanOption('o', "nowait");
            parser.parse(args);
            final String apiKey = (String)parser.getOptionValue(apiKeyOption, null);
            final String region = (String)parser.getOptionValue(regionOption, null);
            final String network = (String)parser.getOptionValue(networkOption, null);
            final String keyPair = (String)parser.getOptionValue(keyPairOption, null);
            // Only the last argument of the terminate call depends on this flag.
            final boolean nowait = (Boolean)parser.getOptionValue(nowaitOption, false);
            if (
                apiKey != null && region != null && network != null && keyPair != null
            ) {
                // Created only when all four strings are present.
                final CivoProvisioner provisioner = CivoProvisioner.create(apiKey, region);
                // The wait flag is the inverse of nowait.
                provisioner.terminateSolaceBroker(network, keyPair, !nowait);
            } else {
                // Printed with no side effects when a required value is absent.
                printUsage();
            }
        }
    }

    /**
     * Reached through launch-platform and calls launchPlatform. It takes the same four required
     * values as the per-component launch commands.
     */
    private static final class LaunchPlatformCommand extends AbstractCommand {
        /**
         * The same four required entries as the per-component launch commands.
         */
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud civo launch-platform <args>' where args are:");
            System.out.println("          [{-y, --api-key the user API key to use] (required)");
            System.out.println("          [{-r, --region the Civo region in which to create the instance] (required)");
            System.out.println("          [{-n, --network the name of the network to launch it into] (required)");
            System.out.println("          [{-k, --keyPair the network key pair] (required)");
            System.out.println("");
        }

        @Override public final void help(String[] args) {
            printUsage();
        }

        @Override public final void execute(String[] args) throws Exception {
           final CmdLineParser parser = new CmdLineParser();
            final CmdLineParser.Option apiKeyOption = parser.addStringOption('y', "api-key");
            final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
            final CmdLineParser.Option networkOption = parser.addStringOption('n', "network");
            final CmdLineParser.Option keyPairOption = parser.addStringOption('k', "keyPair");
            // Parsing is the same as for the per-component launch commands, so one command line
            // works for any of them.
            parser.parse(args);
            final String apiKey = (String)parser.getOptionValue(apiKeyOption, null);
            final String region = (String)parser.getOptionValue(regionOption, null);
            final String network = (String)parser.getOptionValue(networkOption, null);
            final String keyPair = (String)parser.getOptionValue(keyPairOption, null);
            // Any missing value prints usage and nothing is launched.
            if (
                apiKey != null && region != null && network != null && keyPair != null
            ) {
                final CivoProvisioner provisioner = CivoProvisioner.create(apiKey, region);
                // One provisioner call covers the whole platform. This handler makes no
                // per-component calls of its own.
                provisioner.launchPlatform(network, keyPair);
            } else {
                // Printed when any of the four values is missing.
                printUsage();
            }
        }
    }

    /**
     * Reached through start-platform and calls startPlatform with a wait flag.
     */
    private static final class StartPlatformCommand extends AbstractCommand {
        /**
         * Three required strings and the optional -o.
         */
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud civo start-platform <args>' where args are:");
            System.out.println("          [{-y, --api-key the user API key to use] (required)");
            System.out.println("          [{-r, --region the Civo region in which to create the instance] (required)");
            System.out.println("          [{-n, --network the name of the network to start it into] (required)");
            System.out.println("          [{-o, --nowait whether to not wait for the instance to fully start] (default=false)");
            System.out.println("");
        }

        @Override public final void help(String[] args) {
            printUsage();
        }

        @Override public final void execute(String[] args) throws Exception {
           final CmdLineParser parser = new CmdLineParser();
            final CmdLineParser.Option apiKeyOption = parser.addStringOption('y', "api-key");
            final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
            final CmdLineParser.Option networkOption = parser.addStringOption('n', "network");
            final CmdLineParser.Option nowaitOption = parser.addBooleanOption('o', "nowait");
            parser.parse(args);
            final String apiKey = (String)parser.getOptionValue(apiKeyOption, null);
            final String region = (String)parser.getOptionValue(regionOption, null);
            final String network = (String)parser.getOptionValue(networkOption, null);
            // Example: 'start-platform -y K -r R -n N' gives false here and a true wait argument
            // below.
            final boolean nowait = (Boolean)parser.getOptionValue(nowaitOption, false);
            if (
                apiKey != null && region != null && network != null
            ) {
                // Created only after the three-way check passes.
                final CivoProvisioner provisioner = CivoProvisioner.create(apiKey, region);
                // The wait flag is the inverse of nowait, so the call waits unless -o is given.
                provisioner.startPlatform(network, !nowait);
            } else {
                // Printed when the key, region or network is missing.
                printUsage();
            }
        }
    }

    /**
     * Reached through stop-platform and calls stopPlatform with a wait flag.
     */
    private static final class StopPlatformCommand extends AbstractCommand {
        /**
         * The same options as start-platform.
         */
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud civo stop-platform <args>' where args are:");
            System.out.println("          [{-y, --api-key the user API key to use] (required)");
            System.out.println("          [{-r, --region the Civo region in which to create the instance] (required)");
            System.out.println("          [{-n, --network the name of the network to stop it into] (required)");
            System.out.println("          [{-o, --nowait whether to not wait for the instance to fully start] (default=false)");
            System.out.println("");
        }

        @Override public final void help(String[] args) {
            printUsage();
        }

        @Override public final void execute(String[] args) throws Exception {
           final CmdLineParser parser = new CmdLineParser();
            final CmdLineParser.Option apiKeyOption = parser.addStringOption('y', "api-key");
            final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
            final CmdLineParser.Option networkOption = parser.addStringOption('n', "network");
            final CmdLineParser.Option nowaitOption = parser.addBooleanOption('o', "nowait");
            parser.parse(args);
            final String apiKey = (String)parser.getOptionValue(apiKeyOption, null);
            final String region = (String)parser.getOptionValue(regionOption, null);
            final String network = (String)parser.getOptionValue(networkOption, null);
            // False unless -o is present, so stopPlatform waits by default.
            final boolean nowait = (Boolean)parser.getOptionValue(nowaitOption, false);
            if (
                apiKey != null && region != null && network != null
            ) {
                // Built only after the three-way check passes.
                final CivoProvisioner provisioner = CivoProvisioner.create(apiKey, region);
                // The wait flag is the inverse of nowait, so the call waits unless -o is given.
                provisioner.stopPlatform(network, !nowait);
            } else {
                // Printed when any of the three required strings is missing.
                printUsage();
            }
        }
    }

    /**
     * Reached through terminate-platform. It requires the key pair in addition to the network.
     */
    private static final class TerminatePlatformCommand extends AbstractCommand {
        /**
         * Five options, four of them required, as for the other terminate commands.
         */
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud civo terminate-platform <args>' where args are:");
            System.out.println("          [{-y, --api-key the user API key to use] (required)");
            System.out.println("          [{-r, --region the Civo region in which to create the instance] (required)");
            System.out.println("          [{-n, --network the name of the network to terminate it into] (required)");
            System.out.println("          [{-k, --keyPair the network key pair] (required)");
            System.out.println("          [{-o, --nowait whether to not wait for the instance to fully start] (default=false)");
            System.out.println("");
        }

        @Override public final void help(String[] args) {
            printUsage();
        }

        @Override public final void execute(String[] args) throws Exception {
           final CmdLineParser parser = new CmdLineParser();
            final CmdLineParser.Option apiKeyOption = parser.addStringOption('y', "api-key");
            final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
            final CmdLineParser.Option networkOption = parser.addStringOption('n', "network");
            final CmdLineParser.Option keyPairOption = parser.addStringOption('k', "keyPair");
            final CmdLineParser.Option nowaitOption = parser.addBooleanOption('o', "nowait");
            parser.parse(args);
            final String apiKey = (String)parser.getOptionValue(apiKeyOption, null);
            final String region = (String)parser.getOptionValue(regionOption, null);
            final String network = (String)parser.getOptionValue(networkOption, null);
            final String keyPair = (String)parser.getOptionValue(keyPairOption, null);
            // The flag shapes the last argument of terminatePlatform only.
            final boolean nowait = (Boolean)parser.getOptionValue(nowaitOption, false);
            if (
                apiKey != null && region != null && network != null && keyPair != null
            ) {
                // Created only when all four strings are present.
                final CivoProvisioner provisioner = CivoProvisioner.create(apiKey, region);
                // The wait flag is the inverse of nowait.
                provisioner.terminatePlatform(network, keyPair, !nowait);
            } else {
                // Printed without a provisioner call when a required value is absent.
                printUsage();
            }
        }
    }

    /**
     * Launches one named service instance. The key, region, network, key pair, size and name are
     * required; public IP, zone, zone names and volume size fall back to defaults.
     */
    private static final class LaunchServiceInstanceCommand extends AbstractCommand {
        /**
         * Lists eleven options, six of them required. The text gives g4s.xsmall as an example
         * size.
         */
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud civo launch-instance <args>' where args are:");
            System.out.println("          [{-y, --api-key the user API key to use] (required)");
            System.out.println("          [{-r, --region the Civo region in which to create the instance] (required)");
            System.out.println("          [{-n, --network the name of the network in which to create the new instance] (required)");
            System.out.println("          [{-k, --keyPair the name of the ssh key to associate with the new instance] (required)");
            System.out.println("          [{-s, --size the size of the service instance to launch (e.g. g4s.xsmall)] (required)");
            System.out.println("          [{-i, --publicIP whether to assign a public IP to the instance] (default=false)");
            System.out.println("          [{-z, --zone the hosted zone to add this instance's DNS entry to] (default=rumi.local)");
            System.out.println("          [{-a, --name the name of the service instance to launch] (required)");
            System.out.println("          [{-b, --nameInZone the zone name of the service instance to launch] (default=null in which case the instance name is used as the name in the zone)");
            System.out.println("          [{-l, --additionalNamesInZone the additional names to add the zone for this service instance] (default=null in which case no additional names are added to the zone for this instance)");
            System.out.println("          [{-v, --vsize the size, in GiB, of the additional (non-boot) volume on the instance] (default=32)");
            System.out.println("");
        }

        @Override public final void help(String[] args) {
            printUsage();
        }

        @Override public final void execute(String[] args) throws Exception {
           final CmdLineParser parser = new CmdLineParser();
            final CmdLineParser.Option apiKeyOption = parser.addStringOption('y', "api-key");
            final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
            final CmdLineParser.Option networkOption = parser.addStringOption('n', "network");
            final CmdLineParser.Option keyPairOption = parser.addStringOption('k', "keyPair");
            final CmdLineParser.Option sizeOption = parser.addStringOption('s', "size");
            // Here -i is the public IP switch. In terminate-instance the same letter carries the
            // instance name, so the letter's meaning depends on the subcommand.
            final CmdLineParser.Option publicIPOption = parser.addBooleanOption('i', "publicIP");
            // The zone is the only string option in this class with a fixed default other than a
            // region.
            final CmdLineParser.Option zoneOption = parser.addStringOption('z', "zone");
            final CmdLineParser.Option nameOption = parser.addStringOption('a', "name");
            // -b is read as plain text and is not compared with -a in any way.
            final CmdLineParser.Option nameInZoneOption = parser.addStringOption('b', "nameInZone");
            // Example: '-l api,web' reaches the provisioner as the array ["api","web"]. When -l is
            // absent the argument is null rather than an empty array.
            final CmdLineParser.Option additionalNamesInZoneOption = parser.addStringOption('l', "additionalNamesInZone");
            // Parsed as an integer by jargs. No range is checked here, so -v 0 is passed on as
            // given.
            final CmdLineParser.Option vsizeOption = parser.addIntegerOption('v', "vsize");
            // Once parse has succeeded, every option value below is either present or replaced by
            // its default.
            parser.parse(args);
            final String apiKey = (String)parser.getOptionValue(apiKeyOption, null);
            final String region = (String)parser.getOptionValue(regionOption, null);
            final String network = (String)parser.getOptionValue(networkOption, null);
            final String keyPair = (String)parser.getOptionValue(keyPairOption, null);
            // The size is passed as text and is not checked against the list that
            // list-instance-sizes prints.
            final String size = (String)parser.getOptionValue(sizeOption, null);
            // Absent -i gives false, so a public IP is requested only when the flag is present.
            final boolean publicIP = (Boolean)parser.getOptionValue(publicIPOption, false);
            // The zone falls back to "rumi.local" when -z is not given.
            final String zone = (String)parser.getOptionValue(zoneOption, "rumi.local");
            // The instance name comes from -a, one of the six values the launch cannot proceed
            // without.
            final String name = (String)parser.getOptionValue(nameOption, null);
            // Left null when absent and passed on unchanged; the provisioner receives null rather
            // than the instance name.
            final String nameInZone = (String)parser.getOptionValue(nameInZoneOption, null);
            // The raw text is split on commas only at the call below. String.split drops trailing
            // empty strings and keeps spaces, so "api,web," gives ["api","web"] and "api, web"
            // gives ["api"," web"].
            final String additionalNamesInZone = (String)parser.getOptionValue(additionalNamesInZoneOption, null);
            // Without -v the volume size is 32. A value that is not an integer makes parse throw
            // before this line is reached.
            final int vsize = (Integer)parser.getOptionValue(vsizeOption, 32);
            // Public IP, zone, zone names and volume size are not checked here, since each has a
            // default or may be null.
            if (
                apiKey != null && region != null && network != null && keyPair != null && name != null && size != null
            ) {
                // Example: 'launch-instance -y K -r R -n N -k P -s g4s.xsmall -a api' calls
                // launchServiceInstance(N, P, "g4s.xsmall", false, "rumi.local", "api", null,
                // null, 32).
                final CivoProvisioner provisioner = CivoProvisioner.create(apiKey, region);
                // additional zone names are given as a comma-separated list
                provisioner.launchServiceInstance(network, keyPair, size, publicIP, zone, name, nameInZone, additionalNamesInZone != null ? additionalNamesInZone.split(",") : null, vsize);
            } else {
                // Printed when any of the six required values is missing.
                printUsage();
            }
        }
    }

    /**
     * Starts one named service instance in a network. It waits by default and returns early with
     * -o.
     */
    private static final class StartServiceInstanceCommand extends AbstractCommand {
        /**
         * Four required options and the optional -o. The name comes from -a, as in
         * launch-instance.
         */
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud civo start-instance <args>' where args are:");
            System.out.println("          [{-y, --api-key the user API key to use] (required)");
            System.out.println("          [{-r, --region the Civo region in which to delete the instance] (required)");
            System.out.println("          [{-n, --network the name of the network to start it into] (required)");
            System.out.println("          [{-a, --name the name of the service instance to start] (required)");
            System.out.println("          [{-o, --nowait whether to not wait for the instance to fully start] (default=false)");
            System.out.println("");
        }

        @Override public final void help(String[] args) {
            printUsage();
        }

        @Override public final void execute(String[] args) throws Exception {
           final CmdLineParser parser = new CmdLineParser();
            final CmdLineParser.Option apiKeyOption = parser.addStringOption('y', "api-key");
            final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
            final CmdLineParser.Option networkOption = parser.addStringOption('n', "network");
            // The name is read with -a and --name, matching launch-instance, so the same name flag
            // works for both.
            final CmdLineParser.Option nameOption = parser.addStringOption('a', "name");
            final CmdLineParser.Option nowaitOption = parser.addBooleanOption('o', "nowait");
            parser.parse(args);
            final String apiKey = (String)parser.getOptionValue(apiKeyOption, null);
            final String region = (String)parser.getOptionValue(regionOption, null);
            final String network = (String)parser.getOptionValue(networkOption, null);
            final String name = (String)parser.getOptionValue(nameOption, null);
            // False unless -o is present.
            final boolean nowait = (Boolean)parser.getOptionValue(nowaitOption, false);
            // The instance name is required along with key, region and network.
            if (
                apiKey != null && region != null && network != null && name != null
            ) {
                // Created only when the key, region, network and name are all present.
                final CivoProvisioner provisioner = CivoProvisioner.create(apiKey, region);
                // The last argument is a wait flag, the inverse of nowait.
                provisioner.startServiceInstance(network, name, !nowait);
            } else {
                // Printed when any of the four required strings is missing.
                printUsage();
            }
        }
    }

    /**
     * Stops one named service instance in a network. It waits by default and returns early with
     * -o.
     */
    private static final class StopServiceInstanceCommand extends AbstractCommand {
        /**
         * The same options as start-instance.
         */
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud civo stop-instance <args>' where args are:");
            System.out.println("          [{-y, --api-key the user API key to use] (required)");
            System.out.println("          [{-r, --region the Civo region in which to delete the instance] (required)");
            System.out.println("          [{-n, --network the name of the network to stop it into] (required)");
            System.out.println("          [{-a, --name the name of the service instance to stop] (required)");
            System.out.println("          [{-o, --nowait whether to not wait for the instance to fully start] (default=false)");
            System.out.println("");
        }

        @Override public final void help(String[] args) {
            printUsage();
        }

        @Override public final void execute(String[] args) throws Exception {
           final CmdLineParser parser = new CmdLineParser();
            final CmdLineParser.Option apiKeyOption = parser.addStringOption('y', "api-key");
            final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
            final CmdLineParser.Option networkOption = parser.addStringOption('n', "network");
            // -a again carries the instance name, matching start-instance.
            final CmdLineParser.Option nameOption = parser.addStringOption('a', "name");
            final CmdLineParser.Option nowaitOption = parser.addBooleanOption('o', "nowait");
            parser.parse(args);
            final String apiKey = (String)parser.getOptionValue(apiKeyOption, null);
            final String region = (String)parser.getOptionValue(regionOption, null);
            final String network = (String)parser.getOptionValue(networkOption, null);
            final String name = (String)parser.getOptionValue(nameOption, null);
            // Example: 'stop-instance -y K -r R -n N -a api -o' makes this true and calls
            // stopServiceInstance(N, "api", false).
            final boolean nowait = (Boolean)parser.getOptionValue(nowaitOption, false);
            // The instance name is required along with key, region and network.
            if (
                apiKey != null && region != null && network != null && name != null
            ) {
                // Built only when all four required strings are present.
                final CivoProvisioner provisioner = CivoProvisioner.create(apiKey, region);
                // The last argument is a wait flag, the inverse of nowait.
                provisioner.stopServiceInstance(network, name, !nowait);
            } else {
                // Printed when any of the four required strings is missing.
                printUsage();
            }
        }
    }

    /**
     * Terminates one named service instance. The key pair is required here as well as the instance
     * name.
     */
    private static final class TerminateServiceInstanceCommand extends AbstractCommand {
        /**
         * Lists six options. The name is given with -i here, not with -a as in the start and stop
         * instance commands.
         */
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud civo terminate-instance <args>' where args are:");
            System.out.println("          [{-y, --api-key the user API key to use] (required)");
            System.out.println("          [{-r, --region the Civo region in which to delete the instance] (required)");
            System.out.println("          [{-n, --network the name of the network in which to delete the instances] (required)");
            System.out.println("          [{-k, --keyPair the network key pair] (required)");
            System.out.println("          [{-i, --name the name of the instance to delete] (required)");
            System.out.println("          [{-o, --nowait whether to not wait for the instance to fully start] (default=false)");
            System.out.println("");
        }

        @Override public final void help(String[] args) {
            printUsage();
        }

        @Override public final void execute(String[] args) throws Exception {
           final CmdLineParser parser = new CmdLineParser();
            final CmdLineParser.Option apiKeyOption = parser.addStringOption('y', "api-key");
            final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
            final CmdLineParser.Option networkOption = parser.addStringOption('n', "network");
            final CmdLineParser.Option keyPairOption = parser.addStringOption('k', "keyPair");
            // Registered as -i and --name, so '--name api' works in all three instance commands
            // while the short letter differs.
            final CmdLineParser.Option nameOption = parser.addStringOption('i', "name");
            final CmdLineParser.Option nowaitOption = parser.addBooleanOption('o', "nowait");
            parser.parse(args);
            final String apiKey = (String)parser.getOptionValue(apiKeyOption, null);
            final String region = (String)parser.getOptionValue(regionOption, null);
            final String network = (String)parser.getOptionValue(networkOption, null);
            final String keyPair = (String)parser.getOptionValue(keyPairOption, null);
            // Read from -i. Passing -a here is an unknown option and makes parse throw.
            final String name = (String)parser.getOptionValue(nameOption, null);
            final boolean nowait = (Boolean)parser.getOptionValue(nowaitOption, false);
            // All five values must be present before anything is terminated.
            if (
                apiKey != null && region != null && network != null && keyPair != null && name != null
            ) {
                // The arguments go in this order: network, key pair, instance name, wait flag.
                final CivoProvisioner provisioner = CivoProvisioner.create(apiKey, region);
                // The wait flag is the inverse of nowait.
                provisioner.terminateServiceInstance(network, keyPair, name, !nowait);
            } else {
                // Printed when any of the five required values is missing.
                printUsage();
            }
        }
    }

    /**
     * Prints two sections for one network, platform instances first and then service instances.
     */
    private static final class ListInstancesCommand extends AbstractCommand {
        /**
         * Lists key, region and network. All three are checked in execute.
         */
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud civo list-instances <args>' where args are:");
            System.out.println("          [{-y, --api-key the user API key to use]");
            System.out.println("          [{-r, --region the Civo region in which to list the instances] (required)");
            System.out.println("          [{-n, --network the name of the network in which to list the instances] (required)");
            System.out.println("");
        }

        @Override public final void help(String[] args) {
            printUsage();
        }

        @Override public final void execute(String[] args) throws Exception {
           final CmdLineParser parser = new CmdLineParser();
            final CmdLineParser.Option apiKeyOption = parser.addStringOption('y', "api-key");
            final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
            final CmdLineParser.Option networkOption = parser.addStringOption('n', "network");
            // Three string options. No -o is taken, because listing involves no waiting.
            parser.parse(args);
            final String apiKey = (String)parser.getOptionValue(apiKeyOption, null);
            final String region = (String)parser.getOptionValue(regionOption, null);
            final String network = (String)parser.getOptionValue(networkOption, null);
            // Without key, region and network, neither list is queried.
            if (
                apiKey != null && region != null && network != null
            ) {
                // A single provisioner serves both list calls that follow.
                final CivoProvisioner provisioner = CivoProvisioner.create(apiKey, region);
                // Platform instances are fetched and printed before the service instances are
                // fetched. If the second call throws, the first section has already been printed.
                List<String> instances = provisioner.getPlatformInstances(network);
                System.out.println("");
                System.out.println("Platform Instances");
                System.out.println("------------------");
                if (instances.size() > 0) {
                    for (String instance:instances) System.out.println("  " + instance);
                } else {
                    System.out.println("  <none>");
                }
                // Reuses the variable. The first list is no longer needed once it has been
                // printed.
                instances = provisioner.getServiceInstances(network);
                System.out.println("");
                System.out.println("Service Instances");
                System.out.println("-----------------");
                if (instances.size() > 0) {
                    for (String instance:instances) System.out.println("  " + instance);
                } else {
                    System.out.println("  <none>");
                }
                // A single closing blank line follows both sections.
                System.out.println("");
            } else {
                // Printed when the key, region or network is missing, before either list is
                // fetched.
                printUsage();
            }
        }
    }

    /**
     * Lists the networks in one region. The region is required here, unlike the account-wide list
     * commands.
     */
    private static final class ListNetworksCommand extends AbstractCommand {
        /**
         * Lists key and region.
         */
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud civo list-networks <args>' where args are:");
            System.out.println("          [{-y, --api-key the user API key to use]");
            System.out.println("          [{-r, --region the Civo region in which to list the networks] (required)");
            System.out.println("");
        }

        @Override public final void help(String[] args) {
            printUsage();
        }

        @Override public final void execute(String[] args) throws Exception {
           final CmdLineParser parser = new CmdLineParser();
            final CmdLineParser.Option apiKeyOption = parser.addStringOption('y', "api-key");
            final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
            // Two string options. The network is not asked for, since this command lists all of
            // them.
            parser.parse(args);
            final String apiKey = (String)parser.getOptionValue(apiKeyOption, null);
            final String region = (String)parser.getOptionValue(regionOption, null);
            // Both the key and the region must be present. Unlike deploy or start, the region here
            // has no default.
            if (
                apiKey != null && region != null
            ) {
                // Created with the region, which distinguishes this from the three account-wide
                // list commands.
                final CivoProvisioner provisioner = CivoProvisioner.create(apiKey, region);
                // Printed in the order returned, without sorting.
                final List<String> networks = provisioner.getNetworks();
                System.out.println("");
                System.out.println("Provisioned Networks");
                System.out.println("--------------------");
                if (networks.size() > 0) {
                    for (String network:networks) System.out.println("  " + network);
                } else {
                    System.out.println("  <none>");
                }
                System.out.println("");
            } else {
                // Printed when the key or region is missing.
                printUsage();
            }
        }
    }

    /**
     * Deletes a named network. The key pair is required along with the name.
     */
    private static final class DeleteNetworkCommand extends AbstractCommand {
        /**
         * Lists four required options, with -n as the network name.
         */
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud civo delete-network <args>' where args are:");
            System.out.println("          [{-y, --api-key the user API key to use] (required)");
            System.out.println("          [{-r, --region the Civo region in which to delete the network] (required)");
            System.out.println("          [{-n, --name the name of the network to delete] (required)");
            System.out.println("          [{-k, --keyPair the network key pair] (required)");
            System.out.println("");
        }

        @Override public final void help(String[] args) {
            printUsage();
        }

        @Override public final void execute(String[] args) throws Exception {
           final CmdLineParser parser = new CmdLineParser();
            final CmdLineParser.Option apiKeyOption = parser.addStringOption('y', "api-key");
            final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
            // Here -n is --name, the network to delete. Elsewhere -n is usually --network.
            final CmdLineParser.Option nameOption = parser.addStringOption('n', "name");
            final CmdLineParser.Option keyPairOption = parser.addStringOption('k', "keyPair");
            parser.parse(args);
            final String apiKey = (String)parser.getOptionValue(apiKeyOption, null);
            final String region = (String)parser.getOptionValue(regionOption, null);
            final String name = (String)parser.getOptionValue(nameOption, null);
            // The key pair is read as plain text and passed on unchanged.
            final String keyPair = (String)parser.getOptionValue(keyPairOption, null);
            // A single missing value prints usage and nothing is deleted.
            if (
                apiKey != null && region != null && name != null && keyPair != null
            ) {
                // Reached only when all four values are present.
                final CivoProvisioner provisioner = CivoProvisioner.create(apiKey, region);
                // The network name comes before the key pair.
                provisioner.deleteNetwork(name, keyPair);
            } else {
                // Printed when any value is missing. Nothing is deleted.
                printUsage();
            }
        }
    }

    /**
     * Provisions a whole environment under a network name with the given key pair. Key, region,
     * name and key pair are all required.
     */
    private static final class ProvisionEnvironmentCommand extends AbstractCommand {
        /**
         * Lists four required options. -n names the network the environment is built in.
         */
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud civo provision <args>' where args are:");
            System.out.println("          [{-y, --api-key the user API key to use] (required)");
            System.out.println("          [{-r, --region the Civo region in which to delete the network] (required)");
            System.out.println("          [{-n, --name the name of the network (VPC)] (required)");
            System.out.println("          [{-k, --keyPair the network key pair] (required)");
            System.out.println("");
        }

        @Override public final void help(String[] args) {
            printUsage();
        }

        @Override public final void execute(String[] args) throws Exception {
           final CmdLineParser parser = new CmdLineParser();
            final CmdLineParser.Option apiKeyOption = parser.addStringOption('y', "api-key");
            final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
            // Uses --name, not --network, as delete-network does.
            final CmdLineParser.Option nameOption = parser.addStringOption('n', "name");
            final CmdLineParser.Option keyPairOption = parser.addStringOption('k', "keyPair");
            parser.parse(args);
            final String apiKey = (String)parser.getOptionValue(apiKeyOption, null);
            final String region = (String)parser.getOptionValue(regionOption, null);
            final String name = (String)parser.getOptionValue(nameOption, null);
            final String keyPair = (String)parser.getOptionValue(keyPairOption, null);
            // Any missing value prints usage and nothing is provisioned.
            if (
                apiKey != null && region != null && name != null && keyPair != null
            ) {
                // Built only when the key, region, name and key pair are all present.
                final CivoProvisioner provisioner = CivoProvisioner.create(apiKey, region);
                // The name comes before the key pair, in the same order as deleteNetwork and
                // deprovisionEnvironment.
                provisioner.provisionEnvironment(name, keyPair);
            } else {
                // Printed when any of the four values is missing.
                printUsage();
            }
        }
    }

    /**
     * Deploys a xar file to a named environment. Region is optional here and falls back to
     * "us-east-1", so it is left out of the required check.
     */
    private static final class DeploySystemCommand extends AbstractCommand {
        /**
         * Lists five options. The region is optional with a default, and the other four are
         * required.
         */
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud civo deploy <args>' where args are:");
            System.out.println("          [{-y, --api-key the user API key to use] (required)");
            System.out.println("          [{-r, --region the Civo region to use] (default=us-east-1)");
            System.out.println("          [{-n, --name the name of the environment to deploy the system to] (required)");
            System.out.println("          [{-k, --keyPair the network key pair] (required)");
            System.out.println("          [{-x, --xar the xar file] (required)");
            System.out.println("");
        }

        @Override public final void help(String[] args) {
            printUsage();
        }

        @Override public final void execute(String[] args) throws Exception {
           final CmdLineParser parser = new CmdLineParser();
            final CmdLineParser.Option apiKeyOption = parser.addStringOption('y', "api-key");
            final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
            final CmdLineParser.Option nameOption = parser.addStringOption('n', "name");
            final CmdLineParser.Option keyPairOption = parser.addStringOption('k', "keyPair");
            // -x takes the path of the xar file as text.
            final CmdLineParser.Option xarOption = parser.addStringOption('x', "xar");
            parser.parse(args);
            final String apiKey = (String)parser.getOptionValue(apiKeyOption, null);
            // Any region value given replaces the default; absent -r yields "us-east-1".
            final String region = (String)parser.getOptionValue(regionOption, "us-east-1");
            // Here -n names the environment to deploy to.
            final String name = (String)parser.getOptionValue(nameOption, null);
            final String keyPair = (String)parser.getOptionValue(keyPairOption, null);
            // The xar path is the only value turned into something other than a string before the
            // provisioner call.
            final String xar = (String)parser.getOptionValue(xarOption, null);
            // Key, key pair, environment name and xar path are required.
            if (
                apiKey != null && keyPair != null && name != null && xar != null
            ) {
                // Example: 'deploy -y K -n E -k P -x sys.xar' creates the provisioner with region
                // us-east-1 and calls deploySystem(E, P, new File("sys.xar")).
                final CivoProvisioner provisioner = CivoProvisioner.create(apiKey, region);
                // The path is wrapped in a File without any check here. A relative path resolves
                // against the working directory when the file is used.
                provisioner.deploySystem(name, keyPair, new File(xar));
            } else {
                // Printed when the key, key pair, name or xar path is missing. A missing -r never
                // leads here.
                printUsage();
            }
        }
    }

    /**
     * Sets one configuration property of a named environment, addressed by section and key. Region
     * falls back to "us-east-1".
     */
    private static final class UpdateEnvironmentConfigCommand extends AbstractCommand {
        /**
         * Lists seven options. The region has a default, and the other six are required.
         */
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud civo configure <args>' where args are:");
            System.out.println("          [{-y, --api-key the user API key to use] (required)");
            System.out.println("          [{-r, --region the AWS region to use] (default=us-east-1)");
            System.out.println("          [{-n, --name the name of the environment whose config is to be updated] (required)");
            System.out.println("          [{-k, --keyPair the network key pair] (required)");
            System.out.println("          [{-s, --section the configuration property section] (required)");
            System.out.println("          [{-e, --key the configuration property key] (required)");
            System.out.println("          [{-v, --value the configuration property value] (required)");
            System.out.println("");
        }

        @Override public final void help(String[] args) {
            printUsage();
        }

        @Override public final void execute(String[] args) throws Exception {
           final CmdLineParser parser = new CmdLineParser();
            final CmdLineParser.Option apiKeyOption = parser.addStringOption('y', "api-key");
            final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
            final CmdLineParser.Option nameOption = parser.addStringOption('n', "name");
            final CmdLineParser.Option keyPairOption = parser.addStringOption('k', "keyPair");
            final CmdLineParser.Option sectionOption = parser.addStringOption('s', "section");
            // -e is the property key, while -y carries the API key. Only -e reaches updateConfig
            // as the key argument.
            final CmdLineParser.Option keyOption = parser.addStringOption('e', "key");
            // -v here is a string option for the property value. It has nothing to do with the
            // integer -v of launch-instance, because each parser is separate.
            final CmdLineParser.Option valueOption = parser.addStringOption('v', "value");
            parser.parse(args);
            final String apiKey = (String)parser.getOptionValue(apiKeyOption, null);
            // Absent -r yields "us-east-1", so region is not in the required check.
            final String region = (String)parser.getOptionValue(regionOption, "us-east-1");
            final String name = (String)parser.getOptionValue(nameOption, null);
            final String keyPair = (String)parser.getOptionValue(keyPairOption, null);
            final String section = (String)parser.getOptionValue(sectionOption, null);
            final String key = (String)parser.getOptionValue(keyOption, null);
            // Read as raw text. A null result comes only from -v being absent, and that case
            // prints usage.
            final String value = (String)parser.getOptionValue(valueOption, null);
            // A value must always be supplied, even to clear a property; the word null is used for
            // that.
            if (
                apiKey != null && keyPair != null && name != null && (section != null & key != null) && value != null
            ) {
                // Example: '-v NULL' or '-v Null' reaches updateConfig as null, while '-v none' or
                // '-v nullable' is passed as the text itself, because only a whole-string,
                // case-insensitive match is replaced.
                final CivoProvisioner provisioner = CivoProvisioner.create(apiKey, region);
                // the literal value "null" (any case) is passed on as a null value
                provisioner.updateConfig(name, keyPair, section, key, value.equalsIgnoreCase("null") ? null : value);
            } else {
                // Printed when any of the six required values is missing.
                printUsage();
            }
        }
    }

    /**
     * Starts every instance of a named environment. It needs only the API key and the name, with
     * region falling back to "us-east-1".
     */
    private static final class StartEnvironmentCommand extends AbstractCommand {
        /**
         * Lists the key, the optional region, the name and the optional -o.
         */
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud civo start <args>' where args are:");
            System.out.println("          [{-y, --api-key the user API key to use] (required)");
            System.out.println("          [{-r, --region the Civo region to use] (default=us-east-1)");
            System.out.println("          [{-n, --name the name of the environment to start] (required)");
            System.out.println("          [{-o, --nowait whether to not wait for the instance to fully start] (default=false)");
            System.out.println("");
        }

        @Override public final void help(String[] args) {
            printUsage();
        }

        @Override public final void execute(String[] args) throws Exception {
           final CmdLineParser parser = new CmdLineParser();
            final CmdLineParser.Option apiKeyOption = parser.addStringOption('y', "api-key");
            final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
            final CmdLineParser.Option nameOption = parser.addStringOption('n', "name");
            final CmdLineParser.Option nowaitOption = parser.addBooleanOption('o', "nowait");
            parser.parse(args);
            final String apiKey = (String)parser.getOptionValue(apiKeyOption, null);
            // Example: 'start -y K -n E' creates the provisioner with region us-east-1 and calls
            // startEnvironment(E, true).
            final String region = (String)parser.getOptionValue(regionOption, "us-east-1");
            final String name = (String)parser.getOptionValue(nameOption, null);
            // Only -o changes the wait argument. Without it the environment start waits.
            final boolean nowait = (Boolean)parser.getOptionValue(nowaitOption, false);
            // Region is not checked because it always has a value.
            if (
                    apiKey != null && name != null
            ) {
                // Region is always set by this point, either from -r or from its default.
                final CivoProvisioner provisioner = CivoProvisioner.create(apiKey, region);
                // The wait flag is the inverse of nowait, so the call waits unless -o is given.
                provisioner.startEnvironment(name, !nowait);
            } else {
                // Printed when the key or name is missing.
                printUsage();
            }
        }
    }

    /**
     * Stops every instance of a named environment. It takes the same arguments as start.
     */
    private static final class StopEnvironmentCommand extends AbstractCommand {
        /**
         * The same options as start.
         */
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud civo stop <args>' where args are:");
            System.out.println("          [{-y, --api-key the user API key to use] (required)");
            System.out.println("          [{-r, --region the Civo region to use] (default=us-east-1)");
            System.out.println("          [{-n, --name the name of the environment to stop] (required)");
            System.out.println("          [{-o, --nowait whether to not wait for the instance to fully start] (default=false)");
            System.out.println("");
        }

        @Override public final void help(String[] args) {
            printUsage();
        }

        @Override public final void execute(String[] args) throws Exception {
           final CmdLineParser parser = new CmdLineParser();
            final CmdLineParser.Option apiKeyOption = parser.addStringOption('y', "api-key");
            final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
            final CmdLineParser.Option nameOption = parser.addStringOption('n', "name");
            final CmdLineParser.Option nowaitOption = parser.addBooleanOption('o', "nowait");
            parser.parse(args);
            final String apiKey = (String)parser.getOptionValue(apiKeyOption, null);
            // Defaults to us-east-1, as in start, deploy and configure.
            final String region = (String)parser.getOptionValue(regionOption, "us-east-1");
            final String name = (String)parser.getOptionValue(nameOption, null);
            final boolean nowait = (Boolean)parser.getOptionValue(nowaitOption, false);
            // Region is not checked because it always has a value.
            if (
                    apiKey != null && name != null
            ) {
                // Built with the region from -r or the default.
                final CivoProvisioner provisioner = CivoProvisioner.create(apiKey, region);
                // The wait flag is the inverse of nowait, so the call waits unless -o is given.
                provisioner.stopEnvironment(name, !nowait);
            } else {
                // Printed when the key or name is missing.
                printUsage();
            }
        }
    }

    /**
     * Deprovisions a named environment. Key, region, name and key pair are all required.
     */
    private static final class DeprovisionEnvironmentCommand extends AbstractCommand {
        /**
         * Lists four required options. Unlike start and stop, the region has no default here.
         */
        private static final void printUsage() {
            System.out.println("");
            System.out.println("      'rumi cloud civo deprovision <args>' where args are:");
            System.out.println("          [{-y, --api-key the user API key to use] (required)");
            System.out.println("          [{-r, --region the Civo region in which to delete the network] (required)");
            System.out.println("          [{-n, --name the name of the provisioned Rumi environment to delete] (required)");
            System.out.println("          [{-k, --keyPair the network key pair] (required)");
            System.out.println("");
        }

        @Override public final void help(String[] args) {
            printUsage();
        }

        @Override public final void execute(String[] args) throws Exception {
           final CmdLineParser parser = new CmdLineParser();
            final CmdLineParser.Option apiKeyOption = parser.addStringOption('y', "api-key");
            final CmdLineParser.Option regionOption = parser.addStringOption('r', "region");
            final CmdLineParser.Option nameOption = parser.addStringOption('n', "name");
            final CmdLineParser.Option keyPairOption = parser.addStringOption('k', "keyPair");
            parser.parse(args);
            final String apiKey = (String)parser.getOptionValue(apiKeyOption, null);
            // Read with a null default, so -r must be given for deprovisioning to go ahead.
            final String region = (String)parser.getOptionValue(regionOption, null);
            final String name = (String)parser.getOptionValue(nameOption, null);
            final String keyPair = (String)parser.getOptionValue(keyPairOption, null);
            // Any missing value prints usage and nothing is removed.
            if (
                apiKey != null && region != null && name != null && keyPair != null
            ) {
                // Created only when all four values are present.
                final CivoProvisioner provisioner = CivoProvisioner.create(apiKey, region);
                // The environment name comes before the key pair.
                provisioner.deprovisionEnvironment(name, keyPair);
            } else {
                // Printed when any of the four values is missing. Nothing is removed.
                printUsage();
            }
        }
    }

    /**
     * Every name in this set needs a matching branch in commandHandler, which throws
     * IllegalArgumentException for any name it does not know. A branch with no entry here is never
     * reached, because help and execute check membership before dispatching. Aliases such as
     * list-images and list-instance-types are listed as entries of their own.
     */
    private static final Set<String> commands = Stream.of(
        "list-sshkeys", "list-diskimages", "list-images", "list-instance-sizes", "list-instance-types",
        "create-network", "launch-jump", "start-jump", "stop-jump", "terminate-jump",
        "launch-admin", "start-admin", "stop-admin", "terminate-admin",
        "launch-monitor", "start-monitor", "stop-monitor", "terminate-monitor",
        "launch-solace", "start-solace", "stop-solace", "terminate-solace",
        "launch-platform", "start-platform", "stop-platform", "terminate-platform",
        "launch-instance", "start-instance", "stop-instance", "terminate-instance", "list-instances",
        "list-networks", "delete-network",
        "provision", "deploy", "configure", "start", "stop", "deprovision"
    ).collect(Collectors.toCollection(HashSet::new));

    /**
     * Prints text only. A command is accepted because it appears in commands and commandHandler,
     * not because it is listed here.
     */
    private final void printTopLevelUsage() {
        // Every line goes to standard output and the method returns normally, so runs that end
        // here look like successful runs to the caller.
        System.out.println("");
        System.out.println("      Rumi 'cloud civo' commands:");
        System.out.println("");
        System.out.println("         list-sshkeys                              List the available SSH key pairs");
        System.out.println("         list-diskimages, list-images              List the available disk images (OS images)");
        System.out.println("         list-instance-sizes, list-instance-types  List the available instance sizes");
        System.out.println("         create-network                            Create a new Rumi network");
        System.out.println("         launch-jump                               Provision and start the Rumi Jump Server");
        System.out.println("         start-jump                                Start the Rumi Jump Server");
        System.out.println("         stop-jump                                 Stop the Rumi Jump Server");
        System.out.println("         terminate-jump                            Terminate the Rumi Jump Server");
        System.out.println("         launch-admin                              Provision and start the Rumi Admin Server");
        System.out.println("         start-admin                               Start the Rumi Admin Server");
        System.out.println("         stop-admin                                Stop the Rumi Admin Server");
        System.out.println("         terminate-admin                           Terminate the Rumi Admin Server");
        System.out.println("         launch-monitor                            Provision and start the Rumi Monitor Server");
        System.out.println("         start-monitor                             Start the Rumi Monitor Server");
        System.out.println("         stop-monitor                              Stop the Rumi Monitor Server");
        System.out.println("         terminate-monitor                         Terminate the Rumi Monitor Server");
        System.out.println("         launch-solace                             Provision and start the Rumi Solace Broker");
        System.out.println("         start-solace                              Start the Rumi Solace Broker");
        System.out.println("         stop-solace                               Stop the Rumi Solace Broker");
        System.out.println("         terminate-solace                          Terminate the Rumi Solace Broker");
        System.out.println("         launch-platform                           Provision and start  the Rumi platform components (Jump, Admin, Monitor, Messaging)");
        System.out.println("         start-platform                            Start the Rumi platform components (Jump, Admin, Monitor, Messaging)");
        System.out.println("         stop-platform                             Stop the Rumi platform components (Jump, Admin, Monitor, Messaging)");
        System.out.println("         terminate-platform                        Terminate the Rumi platform components (Jump, Admin, Monitor, Messaging)");
        System.out.println("         launch-instance                           Provision and start a Rumi service instance");
        System.out.println("         terminate-instance                        Terminate the Rumi service instance");
        System.out.println("         list-instances                            List instances provisioned by Rumi");
        System.out.println("         list-networks                             List networks provisioned by Rumi");
        System.out.println("         delete-network                            Delete an existing Rumi network");
        System.out.println("         provision                                 Provision a Rumi environment in the Civo cloud");
        System.out.println("         deploy                                    Deploy a Rumi system to a Rumi environment provisioned in the Civo cloud");
        System.out.println("         configure                                 Update a configuration property of a Rumi environment provisioned in the Civo cloud");
        System.out.println("         start                                     Start all provisioned instances in a Rumi environment in the Civo Cloud");
        System.out.println("         stop                                      Stop all provisioned instances in a Rumi environment in the Civo Cloud");
        System.out.println("         deprovision                               Deprovision an existing Rumi environment in the Civo Cloud");
        System.out.println("");
        // Points to the per-command path, which reaches commandHandler(command).help through the
        // outer help.
        System.out.println("      Run 'rumi help cloud civo <command>' for help on a specific command");
        System.out.println("");
    }

    /**
     * Maps a lowercased command name to a new handler instance, so no parser or option state
     * carries over between calls. Callers pass only names already found in commands; any other
     * name throws IllegalArgumentException.
     */
    private static final AbstractCommand commandHandler(String command) {
        // Branches are tested top to bottom with exact, case-sensitive equals, which is why
        // callers lowercase the name first. An unlowercased 'List-SSHKeys' would fall through to
        // the exception.
        if (command.equals("list-sshkeys")) return new ListSSHKeysCommand();
        // Two names share one handler class here, and again on the next line, so an alias needs no
        // class of its own.
        if (command.equals("list-diskimages") || command.equals("list-images")) return new ListDiskImagesCommand();
        if (command.equals("list-instance-sizes") || command.equals("list-instance-types")) return new ListInstanceSizesCommand();
        if (command.equals("create-network")) return new CreateNetworkCommand();
        if (command.equals("launch-jump")) return new LaunchJumpServerCommand();
        if (command.equals("start-jump")) return new StartJumpServerCommand();
        if (command.equals("stop-jump")) return new StopJumpServerCommand();
        if (command.equals("terminate-jump")) return new TerminateJumpServerCommand();
        if (command.equals("launch-admin")) return new LaunchAdminServerCommand();
        if (command.equals("start-admin")) return new StartAdminServerCommand();
        if (command.equals("stop-admin")) return new StopAdminServerCommand();
        if (command.equals("terminate-admin")) return new TerminateAdminServerCommand();
        if (command.equals("launch-monitor")) return new LaunchMonitorServerCommand();
        if (command.equals("start-monitor")) return new StartMonitorServerCommand();
        if (command.equals("stop-monitor")) return new StopMonitorServerCommand();
        if (command.equals("terminate-monitor")) return new TerminateMonitorServerCommand();
        if (command.equals("launch-solace")) return new LaunchSolaceBrokerCommand();
        if (command.equals("start-solace")) return new StartSolaceBrokerCommand();
        if (command.equals("stop-solace")) return new StopSolaceBrokerCommand();
        if (command.equals("terminate-solace")) return new TerminateSolaceBrokerCommand();
        if (command.equals("launch-platform")) return new LaunchPlatformCommand();
        if (command.equals("start-platform")) return new StartPlatformCommand();
        if (command.equals("stop-platform")) return new StopPlatformCommand();
        if (command.equals("terminate-platform")) return new TerminatePlatformCommand();
        if (command.equals("launch-instance")) return new LaunchServiceInstanceCommand();
        if (command.equals("start-instance")) return new StartServiceInstanceCommand();
        if (command.equals("stop-instance")) return new StopServiceInstanceCommand();
        if (command.equals("terminate-instance")) return new TerminateServiceInstanceCommand();
        if (command.equals("list-instances")) return new ListInstancesCommand();
        if (command.equals("list-networks")) return new ListNetworksCommand();
        if (command.equals("delete-network")) return new DeleteNetworkCommand();
        if (command.equals("provision")) return new ProvisionEnvironmentCommand();
        if (command.equals("deploy")) return new DeploySystemCommand();
        if (command.equals("configure")) return new UpdateEnvironmentConfigCommand();
        if (command.equals("start")) return new StartEnvironmentCommand();
        if (command.equals("stop")) return new StopEnvironmentCommand();
        if (command.equals("deprovision")) return new DeprovisionEnvironmentCommand();
        // Reached only for a name that matches no branch. help and execute test commands first, so
        // a name added to the set without a branch here would show up as this exception.
        throw new IllegalArgumentException("unknown command '" + command + "'");
    }

    /**
     * Prints help for one subcommand when the first argument names it, and the top-level usage
     * otherwise. Only args[0] is tested for a help flag, so a leading help flag shows the
     * top-level usage even when a command name follows it.
     */
    @Override public final void help(String[] args) {
        // Wraps args[0] alone in an array, so hasHelpFlag, inherited from AbstractCommand, looks
        // at the first word only. The length test comes first, so an empty args never reaches
        // args[0].
        if (args.length > 0 && !hasHelpFlag(new String[] { args[0] })) {
            // Lowercasing makes command names case-insensitive, so "List-Networks" selects
            // list-networks. Option values later in args keep their case.
            String command = args[0].toLowerCase();
            // A name not in the set falls through to the top-level usage instead of reaching
            // commandHandler, which would throw for it.
            if (commands.contains(command)) {
                // Drops the command name and passes the rest on. With no further arguments an
                // empty array is passed, never null.
                commandHandler(command).help((args.length > 1) ? Arrays.copyOfRange(args, 1, args.length) : new String[0]);
                // Returns so that the top-level usage is not printed after the subcommand's own
                // text.
                return;
            }
        } 
        // Reached for an empty args, a leading help flag, or an unrecognised command name. None of
        // these is treated as an error.
        printTopLevelUsage();
    }

    /**
     * Dispatches args[0] to its subcommand, passing the remaining arguments. A missing or unknown
     * command prints the top-level usage and returns normally instead of throwing.
     */
    @Override public final void execute(String[] args) throws Exception {
        // An empty args skips both branches and ends in the top-level usage.
        if (args.length > 0) {
            // Lowercased the same way as in help, so execute and help accept the same spellings.
            String command = args[0].toLowerCase();
            // The membership test guards commandHandler, whose final line throws for any name it
            // has no branch for.
            if (commands.contains(command)) {
                // Strips the command name so the subcommand parser sees only its own options. For
                // example, "list-networks -r X" gives subArgs ["-r", "X"].
                final String[] subArgs = (args.length > 1) ? Arrays.copyOfRange(args, 1, args.length) : new String[0];
                // A help flag anywhere among the subcommand's arguments takes precedence over
                // running it. When help is asked for, nothing reaches the provisioner.
                if (hasHelpFlag(subArgs)) {
                    // Each branch calls commandHandler separately, so the handler that prints help
                    // is a new instance, just like the one that executes.
                    commandHandler(command).help(subArgs);
                } else {
                    // Exceptions from option parsing or from the provisioner propagate unchanged
                    // from here to the caller of this execute.
                    commandHandler(command).execute(subArgs);
                }
                return;
            } else if (hasHelpFlag(args)) {
                // An unknown first word with a help flag anywhere in args prints the top-level
                // usage here and returns.
                printTopLevelUsage();
                return;
            } 
        } 
        // Also reached for an unknown name without a help flag, which ends with the same text, so
        // this method never treats an unknown command as an error.
        printTopLevelUsage();
    }
}
