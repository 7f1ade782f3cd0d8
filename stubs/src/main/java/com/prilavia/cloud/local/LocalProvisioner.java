// Stand-in for the local (container) provisioner behind 'rumi cloud local': nothing is started; the
// servers, instances and the one environment are kept in <rumi.cloud.dir>/local.json (see CloudStandIn).
package com.prilavia.cloud.local;

import com.prilavia.cloud.CloudStandIn;

import java.io.File;
import java.util.List;

public final class LocalProvisioner extends CloudStandIn {

    /** The name of the one local environment (its network). */
    private static final String LOCAL = "local";

    /**
     * Nothing is started in containers; all state goes to local.json. Every start, stop and
     * terminate here passes wait as true, so none of them prints "(not waiting)".
     */
    private LocalProvisioner() {
        super("local", "local");
    }

    public static LocalProvisioner create() {
        return new LocalProvisioner();
    }

    public void launchAdmin() {
        did("launched " + launch(LOCAL, "admin", "platform"));
    }

    public void startAdmin() {
        start(LOCAL, "admin", true);
    }

    public void stopAdmin() {
        stop(LOCAL, "admin", true);
    }

    public void terminateAdmin() {
        terminate(LOCAL, "admin", true);
    }

    public void launchMonitor() {
        did("launched " + launch(LOCAL, "monitor", "platform"));
    }

    public void startMonitor() {
        start(LOCAL, "monitor", true);
    }

    public void stopMonitor() {
        stop(LOCAL, "monitor", true);
    }

    public void terminateMonitor() {
        terminate(LOCAL, "monitor", true);
    }

    public void launchSolaceBroker() {
        did("launched " + launch(LOCAL, "solace", "broker"));
    }

    public void startSolaceBroker() {
        start(LOCAL, "solace", true);
    }

    public void stopSolaceBroker() {
        stop(LOCAL, "solace", true);
    }

    public void terminateSolaceBroker() {
        terminate(LOCAL, "solace", true);
    }

    public void launchKafkaBroker() {
        did("launched " + launch(LOCAL, "kafka", "broker"));
    }

    public void startKafkaBroker() {
        start(LOCAL, "kafka", true);
    }

    public void stopKafkaBroker() {
        stop(LOCAL, "kafka", true);
    }

    public void terminateKafkaBroker() {
        terminate(LOCAL, "kafka", true);
    }

    public void launchActiveMQBroker() {
        did("launched " + launch(LOCAL, "activemq", "broker"));
    }

    public void startActiveMQBroker() {
        start(LOCAL, "activemq", true);
    }

    public void stopActiveMQBroker() {
        stop(LOCAL, "activemq", true);
    }

    public void terminateActiveMQBroker() {
        terminate(LOCAL, "activemq", true);
    }

    public void launchPlatform() {
        did("launched " + launch(LOCAL, "platform", "platform"));
    }

    public void startPlatform() {
        start(LOCAL, "platform", true);
    }

    public void stopPlatform() {
        stop(LOCAL, "platform", true);
    }

    public void terminatePlatform() {
        terminate(LOCAL, "platform", true);
    }

    /**
     * No script is run and nothing is recorded; the call only prints a line.
     */
    public void runAdminScript(final String system, final String script, final String params) {
        did("ran admin script " + script + " of system " + system + (params == null ? "" : " with " + params));
    }

    public void launchServiceInstance(final String name, final String hostname, final int... ports) {
        // An empty ports array becomes null, so the record leaves ports out, because describe
        // skips null values.
        did("launched " + launch(LOCAL, name, "service", "hostname", hostname, "ports", ports.length == 0 ? null : ports));
    }

    public void startServiceInstance(final String name) {
        start(LOCAL, name, true);
    }

    public void stopServiceInstance(final String name) {
        stop(LOCAL, name, true);
    }

    public void terminateServiceInstance(final String name) {
        terminate(LOCAL, name, true);
    }

    /**
     * No command is run; the call only prints a line naming it.
     */
    public void runCommandOnServiceInstance(final String name, final String command) {
        did("ran '" + command + "' on " + LOCAL + "/" + name);
    }

    /** Prints the instances (its caller prints nothing) and gives them. */
    public List<String> listInstances() {
        final List<String> instances = instanceList(LOCAL);
        System.out.println("");
        System.out.println("Local Instances");
        System.out.println("---------------");
        instances.forEach(i -> System.out.println("  " + i));
        if (instances.isEmpty()) {
            System.out.println("  <none>");
        }
        System.out.println("");
        return instances;
    }

    /** The local private cloud: its platform. */
    public void provisionEnvironment() {
        addNetwork(LOCAL);
        launch(LOCAL, "platform", "platform");
        did("provisioned environment " + LOCAL);
    }

    /** The local private cloud: its platform and the named broker. */
    public void provisionEnvironmentWithMessageBroker(final String broker) {
        addNetwork(LOCAL);
        launch(LOCAL, "platform", "platform");
        launch(LOCAL, broker, "broker");
        did("provisioned environment " + LOCAL + " with " + broker);
    }

    public void deploySystem(final File xar) {
        deploy(LOCAL, xar);
    }

    public void updateConfig(final String section, final String key, final String value) {
        configure(LOCAL, section, key, value);
    }

    public void startEnvironment() {
        setEnvironment(LOCAL, true, true);
    }

    public void stopEnvironment() {
        setEnvironment(LOCAL, false, true);
    }

    public void deprovisionEnvironment() {
        delete(LOCAL, "environment");
    }
}
