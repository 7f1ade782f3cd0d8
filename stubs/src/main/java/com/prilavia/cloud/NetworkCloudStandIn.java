// Stand-in part shared by the AWS and Civo provisioners (see CloudStandIn): the calls that both
// clouds' commands make in the same form, on networks and the servers and instances inside them.
package com.prilavia.cloud;

import java.io.File;
import java.util.List;

public abstract class NetworkCloudStandIn extends CloudStandIn {

    protected NetworkCloudStandIn(final String provider, final String who) {
        super(provider, who);
    }

    public List<String> getNetworks() {
        return networkList();
    }

    /**
     * The keyPair is ignored here. Removing the network also drops every instance recorded in it,
     * and no cloud resource is touched.
     */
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

    /**
     * In every terminate call here the keyPair is ignored. The wait flag only adds "(not waiting)"
     * to the printed line, since nothing runs that could be waited for.
     */
    public void terminateJumpServer(final String network, final String keyPair, final boolean wait) {
        terminate(network, "jump", wait);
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

    public void startMonitorServer(final String network, final boolean wait) {
        start(network, "monitor", wait);
    }

    public void stopMonitorServer(final String network, final boolean wait) {
        stop(network, "monitor", wait);
    }

    public void terminateMonitorServer(final String network, final String keyPair, final boolean wait) {
        terminate(network, "monitor", wait);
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

    public void startPlatform(final String network, final boolean wait) {
        start(network, "platform", wait);
    }

    public void stopPlatform(final String network, final boolean wait) {
        stop(network, "platform", wait);
    }

    public void terminatePlatform(final String network, final String keyPair, final boolean wait) {
        terminate(network, "platform", wait);
    }

    public void startServiceInstance(final String network, final String name, final boolean wait) {
        start(network, name, wait);
    }

    public void stopServiceInstance(final String network, final String name, final boolean wait) {
        stop(network, name, wait);
    }

    public List<String> getServiceInstances(final String network) {
        return instanceList(network, "service");
    }

    public void deploySystem(final String name, final String keyPair, final File xar) {
        deploy(name, xar);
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

    public void terminateServiceInstance(final String network, final String keyPair, final String name,
            final boolean wait) {
        terminate(network, name, wait);
    }

    public void updateConfig(final String name, final String keyPair, final String section, final String key,
            final String value) {
        configure(name, section, key, value);
    }
}
