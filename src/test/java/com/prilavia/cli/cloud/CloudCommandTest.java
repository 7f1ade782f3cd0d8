/*
 * Drives the rumi cloud commands for aws, civo and local through CliRun, as a user would from a
 * shell, and checks exit codes and printed text. Each test points the rumi.cloud.dir property at a
 * fresh temporary folder. State written there by one command, such as local.json or civo.json, is
 * seen by later commands of the same test but not by other tests. Commands are strings split on
 * single spaces, so no argument can hold a space. ok requires exit 0 and returns stdout, while
 * lifeCycle takes each named server through launch, stop, start and terminate.
 */
package com.prilavia.cli.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.prilavia.cli.CliRun;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CloudCommandTest {

    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    private static final String AWS_LIST = "cloud aws list-instances -p dev";
    /**
     * Starts with a space so it can be appended straight after a command name; the -n e1 value is
     * the network prefix that civo instances are listed under.
     */
    private static final String CIVO_OPTS = " -y K -r LON1 -n e1";

    @Before
    public void setUp() {
        // Set before every test so that each test's commands keep their state in that test's own
        // temporary folder.
        System.setProperty("rumi.cloud.dir", tmp.getRoot().getPath());
    }

    @After
    public void tearDown() {
        // Cleared so that the property does not carry over into tests that do not set it.
        System.clearProperty("rumi.cloud.dir");
    }

    private static CliRun run(final String command) {
        // Splitting on one space means a double space in a command would pass an empty argument.
        return CliRun.rumi(command.split(" "));
    }

    /** Runs a command that must succeed and gives what it printed. */
    private static String ok(final String command) {
        final CliRun run = run(command);
        // Passing run.toString() as the message shows the exit code, stdout and stderr when the
        // exit is not 0.
        assertEquals(run.toString(), 0, run.exit);
        return run.out;
    }

    private String xar() throws Exception {
        // Creates an empty app.xar in the temporary folder; deploy records it by file name, as the
        // archives=["app.xar"] checks show.
        return tmp.newFile("app.xar").getPath();
    }

    /** Launches, stops, starts and terminates each server, checking the instance list after each step. */
    private static void lifeCycle(final String cloud, final String opts, final String keyPair, final String list,
            final String network, final String... servers) {
        for (final String server : servers) {
            // Only the amq server is listed under a different name, so launch-amq in network e1
            // must print "launched e1/activemq".
            final String name = network + "/" + (server.equals("amq") ? "activemq" : server);
            assertTrue(ok(cloud + " launch-" + server + opts + keyPair).contains("launched " + name));
            ok(cloud + " stop-" + server + opts);
            assertTrue(ok(list).contains(name + " state=stopped"));
            ok(cloud + " start-" + server + opts);
            assertTrue(ok(list).contains(name + " state=running"));
            ok(cloud + " terminate-" + server + opts + keyPair);
            // The trailing space matches only this exact instance name, not a longer name that
            // starts with it.
            assertFalse(ok(list).contains(name + " "));
        }
    }

    @Test
    public void usage() {
        final CliRun none = CliRun.rumi();
        assertEquals(1, none.exit);
        assertTrue(none.out.contains("cloud aws|civo|local"));
        assertTrue(ok("help").contains("cloud aws|civo|local"));
        // Help followed by a command path prints that command's own usage line.
        assertTrue(ok("help cloud aws launch-instance").contains("'rumi cloud aws launch-instance <args>'"));
        assertTrue(ok("cloud civo --help").contains("Rumi 'cloud civo' commands"));
    }

    @Test
    public void missingRequiredOptionPrintsUsageAndChangesNothing() {
        // Each command lacks an option it requires: it prints its usage but still exits 0.
        assertTrue(ok("cloud aws create-network -p dev").contains("'rumi cloud aws create-network <args>'"));
        assertTrue(ok("cloud civo launch-jump" + CIVO_OPTS).contains("'rumi cloud civo launch-jump <args>'"));
        assertTrue(ok("cloud local launch-instance -n web").contains("'rumi cloud local launch-instance <args>'"));
        // An empty folder shows that none of these commands wrote any state.
        assertEquals(0, tmp.getRoot().list().length);
    }

    @Test
    public void awsNetworksAndZones() {
        // The -o ports show up as firewallPorts=[22,80], and the network gets addr=10.0 when no
        // address is given.
        ok("cloud aws create-network -p dev -n net1 -o 22,80");
        ok("cloud aws create-zone -p dev -n net1 -z rumi.local");
        assertTrue(ok("cloud aws list-zones -p dev -n net1").contains("  rumi.local"));
        assertTrue(ok("cloud aws list-networks -p dev").contains("net1 addr=10.0 firewallPorts=[22,80]"));
        ok("cloud aws delete-network -p dev -n net1 -k kp");
        assertTrue(ok("cloud aws list-networks -p dev").contains("  <none>"));
    }

    @Test
    public void awsPlatformServers() {
        // Unlike local, aws also has a jump server.
        lifeCycle("cloud aws", " -p dev -n e1", " -k kp", AWS_LIST, "e1",
                "jump", "admin", "monitor", "solace", "kafka", "amq", "platform");
        assertTrue(ok("cloud aws run-admin-script -p dev -n e1 -k kp -s sys -i init.sh -a a=1")
                .contains("ran admin script init.sh of system sys in e1 with a=1"));
    }

    @Test
    public void awsServiceInstances() {
        // In the listing below, -s 8080 becomes proxy=_:8080->8080, -l a becomes
        // additionalNamesInZone=["a"], and -q 81 becomes additionalProxies=["_:81->81"].
        ok("cloud aws launch-instance -p dev -n e1 -k kp -t t3.micro -a order-svc -s 8080 -l a -q 81");
        // The volume is listed as data:GP3:1GiB:/data; GP3 and 1GiB are filled in although the
        // command does not give them.
        ok("cloud aws attach-volume -p dev -n e1 -k kp -i order-svc -u data -m /data");
        // run-command accepts the in-zone name order.svc, while the other steps use the instance
        // name order-svc.
        assertTrue(ok("cloud aws run-command -p dev -n e1 -k kp -i order.svc -c uptime").contains("ran 'uptime'"));
        ok("cloud aws stop-instance -p dev -n e1 -a order-svc");
        ok("cloud aws start-instance -p dev -n e1 -a order-svc");
        // The type changes from t3.micro to t3.large, which the listing below checks.
        ok("cloud aws resize-instance -p dev -n e1 -a order-svc -t t3.large");
        assertTrue(ok(AWS_LIST).contains("e1/order-svc state=running keyPair=kp ami=latest type=t3.large publicIP=false"
                + " zone=rumi.local nameInZone=order.svc proxy=_:8080->8080 additionalNamesInZone=[\"a\"]"
                + " additionalProxies=[\"_:81->81\"] vsize=32 volumes=[\"data:GP3:1GiB:/data\"]"));
        ok("cloud aws terminate-instance -p dev -n e1 -k kp -i order-svc");
        assertFalse(ok(AWS_LIST).contains("order-svc"));
    }

    @Test
    public void awsEnvironments() throws Exception {
        // -h 10.1 sets addr=10.1 and -m solace adds a solace instance with proxy brk:55. e2,
        // provisioned without these options, has no solace instance.
        ok("cloud aws provision -p dev -n e1 -k kp -h 10.1 -m solace -g brk -i 55");
        ok("cloud aws provision -p dev -n e2 -k kp");
        ok("cloud aws deploy -p dev -n e1 -k kp -x " + xar());
        ok("cloud aws configure -p dev -n e1 -k kp -s env -e K -v V");
        // Stopping e1 leaves e2 running, which the checks below confirm.
        ok("cloud aws stop -p dev -n e1");
        final String stopped = ok(AWS_LIST);
        assertTrue(stopped.contains("e1/jump state=stopped") && stopped.contains("e1/solace state=stopped keyPair=kp proxy=brk:55"));
        assertTrue(stopped.contains("e2/platform state=running") && !stopped.contains("e2/solace"));
        ok("cloud aws start -p dev -n e1");
        assertTrue(ok(AWS_LIST).contains("e1/platform state=running"));
        assertTrue(ok("cloud aws list-networks -p dev").contains("e1 addr=10.1 archives=[\"app.xar\"] config={\"env\":{\"K\":\"V\"}}"));
        // The value null removes key K, leaving an empty env map.
        ok("cloud aws configure -p dev -n e1 -k kp -s env -e K -v null");
        assertTrue(ok("cloud aws list-networks -p dev").contains("config={\"env\":{}}"));
        // Deprovision removes every instance whose name starts with e1/.
        ok("cloud aws deprovision -p dev -n e1 -k kp");
        assertFalse(ok(AWS_LIST).contains("e1/"));
    }

    @Test
    public void awsAddProxy() {
        ok("cloud aws provision -p dev -n e1 -k kp");
        ok("cloud aws add-proxy -p dev -n e1 -k kp -l 443 -t web -o 8080");
        // The proxy goes on the jump server as _:443->web:8080.
        assertTrue(ok(AWS_LIST).contains("e1/jump state=running keyPair=kp proxies=[\"_:443->web:8080\"]"));
    }

    @Test
    public void civoCatalogue() throws Exception {
        // Before civo.json exists the catalogue lists are empty. After it is written, each list
        // command prints its entries.
        assertTrue(ok("cloud civo list-sshkeys -y K").contains("  <none>"));
        Files.write(new File(tmp.getRoot(), "civo.json").toPath(),
                "{\"sshKeys\":[\"rumi\"],\"diskImages\":[\"ubuntu\"],\"instanceSizes\":[\"g4s.xsmall\"]}".getBytes());
        assertTrue(ok("cloud civo list-sshkeys -y K").contains("  rumi"));
        // --api-key is the long form of -y.
        assertTrue(ok("cloud civo list-images --api-key K").contains("  ubuntu"));
        assertTrue(ok("cloud civo list-instance-sizes -y K").contains("  g4s.xsmall"));
    }

    @Test
    public void civoNetworks() {
        ok("cloud civo create-network -y K -r LON1 -n n1");
        assertTrue(ok("cloud civo list-networks -y K -r LON1").contains("  n1"));
        ok("cloud civo delete-network -y K -r LON1 -n n1 -k kp");
        assertTrue(ok("cloud civo list-networks -y K -r LON1").contains("  <none>"));
    }

    @Test
    public void civoPlatformServers() {
        // civo is run here without kafka or amq.
        lifeCycle("cloud civo", CIVO_OPTS, " -k kp", "cloud civo list-instances" + CIVO_OPTS, "e1",
                "jump", "admin", "monitor", "solace", "platform");
    }

    @Test
    public void civoServiceInstances() {
        // -s gives the instance size, listed as size=g4s.xsmall.
        ok("cloud civo launch-instance" + CIVO_OPTS + " -k kp -s g4s.xsmall -a web");
        ok("cloud civo stop-instance" + CIVO_OPTS + " -a web");
        assertTrue(ok("cloud civo list-instances" + CIVO_OPTS).contains("e1/web state=stopped keyPair=kp size=g4s.xsmall"));
        ok("cloud civo start-instance" + CIVO_OPTS + " -a web");
        assertTrue(ok("cloud civo list-instances" + CIVO_OPTS).contains("e1/web state=running"));
        ok("cloud civo terminate-instance" + CIVO_OPTS + " -k kp -i web");
        assertFalse(ok("cloud civo list-instances" + CIVO_OPTS).contains("e1/web"));
    }

    @Test
    public void civoEnvironments() throws Exception {
        ok("cloud civo provision" + CIVO_OPTS + " -k kp");
        ok("cloud civo deploy" + CIVO_OPTS + " -k kp -x " + xar());
        ok("cloud civo configure" + CIVO_OPTS + " -k kp -s a -e b -v c");
        ok("cloud civo stop" + CIVO_OPTS);
        assertTrue(ok("cloud civo list-instances" + CIVO_OPTS).contains("e1/platform state=stopped"));
        ok("cloud civo start" + CIVO_OPTS);
        assertTrue(ok("cloud civo list-instances" + CIVO_OPTS).contains("e1/platform state=running"));
        // Unlike aws, civo's list-networks line shows no addr field.
        assertTrue(ok("cloud civo list-networks -y K -r LON1").contains("e1 archives=[\"app.xar\"] config={\"a\":{\"b\":\"c\"}}"));
        ok("cloud civo deprovision" + CIVO_OPTS + " -k kp");
        assertTrue(ok("cloud civo list-networks -y K -r LON1").contains("  <none>"));
    }

    @Test
    public void localPlatformServers() {
        // local takes no options or key pair, uses the network name local, and has no jump server.
        lifeCycle("cloud local", "", "", "cloud local list-instances", "local",
                "admin", "monitor", "solace", "kafka", "amq", "platform");
        assertTrue(ok("cloud local run-admin-script -s sys -i x.sh").contains("ran admin script x.sh of system sys"));
    }

    @Test
    public void localServiceInstances() {
        // -t becomes hostname=web.local and -p becomes ports=[8080,9090] in the listing.
        ok("cloud local launch-instance -n web -t web.local -p 8080,9090");
        assertTrue(ok("cloud local run-command -n web -c ls").contains("ran 'ls' on local/web"));
        ok("cloud local stop-instance -n web");
        assertTrue(ok("cloud local list-instances").contains("local/web state=stopped hostname=web.local ports=[8080,9090]"));
        ok("cloud local start-instance -n web");
        assertTrue(ok("cloud local list-instances").contains("local/web state=running"));
        ok("cloud local terminate-instance -n web");
        assertTrue(ok("cloud local list-instances").contains("  <none>"));
    }

    @Test
    public void localEnvironments() throws Exception {
        // -b kafka adds a kafka broker instance, which stop then lists as stopped.
        ok("cloud local provision -b kafka");
        ok("cloud local deploy -x " + xar());
        ok("cloud local configure -s a -k b -v c");
        ok("cloud local configure -s a -k d -v e");
        // Setting d to null removes it again, so the saved config holds only a:{b:c}.
        ok("cloud local configure -s a -k d -v null");
        ok("cloud local stop");
        assertTrue(ok("cloud local list-instances").contains("local/kafka state=stopped"));
        ok("cloud local start");
        assertTrue(ok("cloud local list-instances").contains("local/platform state=running"));
        // All whitespace is stripped so that the check does not depend on how local.json is
        // formatted.
        final String state = new String(Files.readAllBytes(new File(tmp.getRoot(), "local.json").toPath()),
                StandardCharsets.UTF_8).replaceAll("\\s", "");
        assertTrue(state, state.contains("\"archives\":[\"app.xar\"],\"config\":{\"a\":{\"b\":\"c\"}}"));
        ok("cloud local deprovision");
        assertTrue(ok("cloud local list-instances").contains("  <none>"));
    }
}
