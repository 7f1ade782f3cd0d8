// Stand-in for the AWS provisioner behind 'rumi cloud aws': no AWS call is made; networks, zones,
// servers, instances and environments are kept in <rumi.cloud.dir>/aws.json (see CloudStandIn).
package com.prilavia.cloud.aws;

import com.fasterxml.jackson.annotation.JsonValue;
import com.prilavia.cloud.NetworkCloudStandIn;

import java.util.List;
import java.util.Map;

public final class AwsProvisioner extends NetworkCloudStandIn {

    public enum ProxiedService { admin, discovery, monitor }

    public enum MessageBroker { solace, kafka, activemq }

    /** A platform service behind the jump server's proxy: server null means any (_). */
    public static final class PlatformServiceProxyInfo {
        private final String server;
        private final int port;

        public PlatformServiceProxyInfo(final String server, final int port) {
            this.server = server;
            this.port = port;
        }

        @JsonValue
        @Override
        public String toString() {
            return (server == null ? "_" : server) + ":" + port;
        }
    }

    /** A user service port behind the jump server's proxy: server null means any (_), port 0 the service port. */
    public static final class UserServiceProxyInfo {
        private final int servicePort;
        private final String proxyServer;
        private final int proxyPort;

        public UserServiceProxyInfo(final int servicePort, final String proxyServer, final int proxyPort) {
            this.servicePort = servicePort;
            this.proxyServer = proxyServer;
            this.proxyPort = proxyPort;
        }

        @JsonValue
        @Override
        public String toString() {
            return (proxyServer == null ? "_" : proxyServer) + ":" + (proxyPort == 0 ? servicePort : proxyPort)
                    + "->" + servicePort;
        }
    }

    /**
     * The profile and region only label the printed lines. Every profile and region share the one
     * aws.json state, and no credentials are read.
     */
    private AwsProvisioner(final String profile, final String region) {
        super("aws", "aws[" + profile + "/" + region + "]");
    }

    public static AwsProvisioner create(final String profile, final String region) {
        return new AwsProvisioner(profile, region);
    }

    public void createNetwork(final String name, final String addr, final List<Integer> firewallPorts) {
        did("created network " + addNetwork(name, "addr", addr, "firewallPorts", firewallPorts));
    }

    public void createNetwork(final String name, final String addr) {
        createNetwork(name, addr, null);
    }

    public void createHostedZone(final String network, final String zone) {
        network(network).withArrayProperty("zones").add(zone);
        did("created zone " + zone + " in network " + network);
    }

    public List<String> getHostedZones(final String network) {
        return texts(network(network).path("zones"));
    }

    public void launchAdminServer(final String network, final String keyPair, final PlatformServiceProxyInfo admin,
            final PlatformServiceProxyInfo discovery) {
        did("launched " + launch(network, "admin", "platform", "keyPair", keyPair, "adminProxy", admin,
                "discoveryProxy", discovery));
    }

    /**
     * No script is run and nothing is recorded. The call only prints a line that names the script,
     * the system and any params.
     */
    public void runAdminScript(final String network, final String keyPair, final String system, final String script,
            final String params) {
        did("ran admin script " + script + " of system " + system + " in " + network
                + (params == null ? "" : " with " + params));
    }

    public void launchMonitorServer(final String network, final String keyPair, final PlatformServiceProxyInfo proxy) {
        did("launched " + launch(network, "monitor", "platform", "keyPair", keyPair, "proxy", proxy));
    }

    public void launchSolaceBroker(final String network, final String keyPair, final PlatformServiceProxyInfo proxy) {
        did("launched " + launch(network, "solace", "broker", "keyPair", keyPair, "proxy", proxy));
    }

    public void launchKafkaBroker(final String network, final String keyPair, final PlatformServiceProxyInfo proxy) {
        did("launched " + launch(network, "kafka", "broker", "keyPair", keyPair, "proxy", proxy));
    }

    public void startKafkaBroker(final String network, final boolean wait) {
        start(network, "kafka", wait);
    }

    public void stopKafkaBroker(final String network, final boolean wait) {
        stop(network, "kafka", wait);
    }

    public void terminateKafkaBroker(final String network, final String keyPair, final boolean wait) {
        terminate(network, "kafka", wait);
    }

    public void launchActiveMQBroker(final String network, final String keyPair, final PlatformServiceProxyInfo proxy) {
        did("launched " + launch(network, "activemq", "broker", "keyPair", keyPair, "proxy", proxy));
    }

    public void startActiveMQBroker(final String network, final boolean wait) {
        start(network, "activemq", wait);
    }

    public void stopActiveMQBroker(final String network, final boolean wait) {
        stop(network, "activemq", wait);
    }

    public void terminateActiveMQBroker(final String network, final String keyPair, final boolean wait) {
        terminate(network, "activemq", wait);
    }

    public void launchPlatform(final String network, final String keyPair,
            final Map<ProxiedService, PlatformServiceProxyInfo> proxies) {
        did("launched " + launch(network, "platform", "platform", "keyPair", keyPair, "proxies", proxies));
    }

    public void launchServiceInstance(final String network, final String keyPair, final String amiId,
            final String type, final boolean publicIP, final String zone, final String name, final String nameInZone,
            final UserServiceProxyInfo proxy, final String[] additionalNamesInZone,
            final UserServiceProxyInfo[] additionalProxies, final int vsize) {
        // The instance is only recorded: a null amiId is kept as "latest", and null proxies and
        // arrays are left out of the record.
        did("launched " + launch(network, name, "service", "keyPair", keyPair, "ami", amiId == null ? "latest" : amiId,
                "type", type, "publicIP", publicIP, "zone", zone, "nameInZone", nameInZone, "proxy", proxy,
                "additionalNamesInZone", additionalNamesInZone, "additionalProxies", additionalProxies,
                "vsize", vsize));
    }

    public void launchServiceInstance(final String network, final String keyPair, final String type,
            final boolean publicIP, final String zone, final String name, final String nameInZone,
            final String[] additionalNamesInZone, final int vsize) {
        launchServiceInstance(network, keyPair, null, type, publicIP, zone, name, nameInZone, null,
                additionalNamesInZone, null, vsize);
    }

    public void attachNewVolumeToServiceInstance(final String network, final String keyPair, final String zone,
            final String instanceName, final String instanceNameInZone, final String volumeName,
            final String volumeType, final int volumeSize, final String snapshotId, final String mountPoint) {
        // The volume is only recorded as text. For example, a null name, type gp3, size 100, no
        // snapshot and mount /data give <noname>:gp3:100GiB:/data.
        final String volume = (volumeName == null ? "<noname>" : volumeName) + ":" + volumeType + ":" + volumeSize
                + "GiB" + (snapshotId == null ? "" : ":from " + snapshotId) + (mountPoint == null ? "" : ":" + mountPoint);
        instance(network, instanceName).withArrayProperty("volumes").add(volume);
        did("attached volume " + volume + " to " + network + "/" + instanceName);
    }

    /**
     * No command is run on any instance; the call only prints a line.
     */
    public void runCommandOnServiceInstance(final String network, final String keyPair, final String zone,
            final String instanceNameInZone, final String command) {
        did("ran '" + command + "' on " + instanceNameInZone + "." + zone + " in " + network);
    }

    public void resizeServiceInstance(final String network, final String name, final String instanceType,
            final boolean wait) {
        instance(network, name).put("type", instanceType);
        did("resized " + network + "/" + name + " to " + instanceType + (wait ? "" : " (not waiting)"));
    }

    public List<String> getPlatformInstances(final String network) {
        return instanceList(network, "platform");
    }

    public List<String> getMessageBrokerInstances(final String network) {
        return instanceList(network, "broker");
    }

    /** A private cloud: its network, jump server, platform and, when named, a message broker. */
    public void provisionEnvironmentWithMessageBroker(final String name, final String addr, final String keyPair,
            final MessageBroker broker, final List<Integer> firewallPorts,
            final Map<ProxiedService, PlatformServiceProxyInfo> proxies, final PlatformServiceProxyInfo brokerProxy) {
        // Each step here only records to the state. The file is saved and a line printed once, by
        // the did call at the end.
        addNetwork(name, "addr", addr, "firewallPorts", firewallPorts);
        launch(name, "jump", "platform", "keyPair", keyPair);
        launch(name, "platform", "platform", "keyPair", keyPair, "proxies", proxies);
        if (broker != null) {
            launch(name, broker.name(), "broker", "keyPair", keyPair, "proxy", brokerProxy);
        }
        did("provisioned environment " + name + " (" + addr + ")" + (broker == null ? "" : " with " + broker));
    }

    /** An nginx entry on the environment's jump server: server null means any (_). */
    public void addProxy(final String name, final String keyPair, final int listenPort, final String hostName,
            final int hostPort, final String serverName) {
        final String proxy = (serverName == null ? "_" : serverName) + ":" + listenPort + "->" + hostName + ":" + hostPort;
        instance(name, "jump").withArrayProperty("proxies").add(proxy);
        did("added proxy " + proxy + " on " + name + "/jump");
    }
}
