// Stand-in for the Civo provisioner behind 'rumi cloud civo': no Civo call is made; networks, servers,
// instances and environments are kept in <rumi.cloud.dir>/civo.json (see CloudStandIn), which also holds
// the account's catalogue lists "sshKeys", "diskImages" and "instanceSizes".
package com.prilavia.cloud.civo;

import com.prilavia.cloud.NetworkCloudStandIn;

import java.util.List;

public final class CivoProvisioner extends NetworkCloudStandIn {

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

    public void launchAdminServer(final String network, final String keyPair) {
        did("launched " + launch(network, "admin", "platform", "keyPair", keyPair));
    }

    public void launchMonitorServer(final String network, final String keyPair) {
        did("launched " + launch(network, "monitor", "platform", "keyPair", keyPair));
    }

    public void launchSolaceBroker(final String network, final String keyPair) {
        did("launched " + launch(network, "solace", "broker", "keyPair", keyPair));
    }

    public void launchPlatform(final String network, final String keyPair) {
        did("launched " + launch(network, "platform", "platform", "keyPair", keyPair));
    }

    public void launchServiceInstance(final String network, final String keyPair, final String size,
            final boolean publicIP, final String zone, final String name, final String nameInZone,
            final String[] additionalNamesInZone, final int vsize) {
        did("launched " + launch(network, name, "service", "keyPair", keyPair, "size", size, "publicIP", publicIP,
                "zone", zone, "nameInZone", nameInZone, "additionalNamesInZone", additionalNamesInZone, "vsize", vsize));
    }

    /** The jump, admin, monitor and platform servers and the broker. */
    public List<String> getPlatformInstances(final String network) {
        return instanceList(network, "platform", "broker");
    }

    /** A private cloud: its network, jump server and platform. */
    public void provisionEnvironment(final String name, final String keyPair) {
        addNetwork(name);
        launch(name, "jump", "platform", "keyPair", keyPair);
        launch(name, "platform", "platform", "keyPair", keyPair);
        did("provisioned environment " + name);
    }
}
