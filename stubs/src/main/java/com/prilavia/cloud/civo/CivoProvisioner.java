// Stand-in for the Civo provisioner behind 'rumi cloud civo': no Civo call is made; networks, servers,
// instances and environments are kept in <rumi.cloud.dir>/civo.json (see CloudStandIn), which also holds
// the account's catalogue lists "sshKeys", "diskImages" and "instanceSizes".
package com.prilavia.cloud.civo;

import com.prilavia.cloud.CloudStandIn;

import java.io.File;
import java.util.List;

public final class CivoProvisioner extends CloudStandIn {

    private CivoProvisioner(final String region) {
        super("civo", region == null ? "civo" : "civo[" + region + "]");
    }

    public static CivoProvisioner create(final String apiKey) {
        return new CivoProvisioner(null);
    }

    public static CivoProvisioner create(final String apiKey, final String region) {
        return new CivoProvisioner(region);
    }

    public List<String> getSSHKeys() {
        return texts(state.path("sshKeys"));
    }

    public List<String> getDiskImages() {
        return texts(state.path("diskImages"));
    }

    public List<String> getInstanceSizes() {
        return texts(state.path("instanceSizes"));
    }

    public void createNetwork(final String name) {
        did("created network " + addNetwork(name));
    }

    public List<String> getNetworks() {
        return networkList();
    }

    public void deleteNetwork(final String name, final String keyPair) {
        delete(name, "network");
    }

    public void launchJumpServer(final String network, final String keyPair) {
        did("launched " + launch(network, "jump", "platform", "keyPair", keyPair));
    }

    public void startJumpServer(final String network, final boolean wait) {
        start(network, "jump", wait);
    }

    public void stopJumpServer(final String network, final boolean wait) {
        stop(network, "jump", wait);
    }

    public void terminateJumpServer(final String network, final String keyPair, final boolean wait) {
        terminate(network, "jump", wait);
    }

    public void launchAdminServer(final String network, final String keyPair) {
        did("launched " + launch(network, "admin", "platform", "keyPair", keyPair));
    }

    public void startAdminServer(final String network, final boolean wait) {
        start(network, "admin", wait);
    }

    public void stopAdminServer(final String network, final boolean wait) {
        stop(network, "admin", wait);
    }

    public void terminateAdminServer(final String network, final String keyPair, final boolean wait) {
        terminate(network, "admin", wait);
    }

    public void launchMonitorServer(final String network, final String keyPair) {
        did("launched " + launch(network, "monitor", "platform", "keyPair", keyPair));
    }

    public void startMonitorServer(final String network, final boolean wait) {
        start(network, "monitor", wait);
    }

    public void stopMonitorServer(final String network, final boolean wait) {
        stop(network, "monitor", wait);
    }

    public void terminateMonitorServer(final String network, final String keyPair, final boolean wait) {
        terminate(network, "monitor", wait);
    }

    public void launchSolaceBroker(final String network, final String keyPair) {
        did("launched " + launch(network, "solace", "broker", "keyPair", keyPair));
    }

    public void startSolaceBroker(final String network, final boolean wait) {
        start(network, "solace", wait);
    }

    public void stopSolaceBroker(final String network, final boolean wait) {
        stop(network, "solace", wait);
    }

    public void terminateSolaceBroker(final String network, final String keyPair, final boolean wait) {
        terminate(network, "solace", wait);
    }

    public void launchPlatform(final String network, final String keyPair) {
        did("launched " + launch(network, "platform", "platform", "keyPair", keyPair));
    }

    public void startPlatform(final String network, final boolean wait) {
        start(network, "platform", wait);
    }

    public void stopPlatform(final String network, final boolean wait) {
        stop(network, "platform", wait);
    }

    public void terminatePlatform(final String network, final String keyPair, final boolean wait) {
        terminate(network, "platform", wait);
    }

    public void launchServiceInstance(final String network, final String keyPair, final String size,
            final boolean publicIP, final String zone, final String name, final String nameInZone,
            final String[] additionalNamesInZone, final int vsize) {
        did("launched " + launch(network, name, "service", "keyPair", keyPair, "size", size, "publicIP", publicIP,
                "zone", zone, "nameInZone", nameInZone, "additionalNamesInZone", additionalNamesInZone, "vsize", vsize));
    }

    public void startServiceInstance(final String network, final String name, final boolean wait) {
        start(network, name, wait);
    }

    public void stopServiceInstance(final String network, final String name, final boolean wait) {
        stop(network, name, wait);
    }

    public void terminateServiceInstance(final String network, final String keyPair, final String name,
            final boolean wait) {
        terminate(network, name, wait);
    }

    /** The jump, admin, monitor and platform servers and the broker. */
    public List<String> getPlatformInstances(final String network) {
        return instanceList(network, "platform", "broker");
    }

    public List<String> getServiceInstances(final String network) {
        return instanceList(network, "service");
    }

    /** A private cloud: its network, jump server and platform. */
    public void provisionEnvironment(final String name, final String keyPair) {
        addNetwork(name);
        launch(name, "jump", "platform", "keyPair", keyPair);
        launch(name, "platform", "platform", "keyPair", keyPair);
        did("provisioned environment " + name);
    }

    public void deploySystem(final String name, final String keyPair, final File xar) {
        deploy(name, xar);
    }

    public void updateConfig(final String name, final String keyPair, final String section, final String key,
            final String value) {
        configure(name, section, key, value);
    }

    public void startEnvironment(final String name, final boolean wait) {
        setEnvironment(name, true, wait);
    }

    public void stopEnvironment(final String name, final boolean wait) {
        setEnvironment(name, false, wait);
    }

    public void deprovisionEnvironment(final String name, final String keyPair) {
        delete(name, "environment");
    }
}
