// Stand-in (no cloud is contacted) for what the cloud provisioners share: each call records what it
// made or changed in one JSON state file per provider, in the folder named by the system property
// rumi.cloud.dir (default ~/.rumi/cloud), and prints one line saying what it did.
package com.prilavia.cloud;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

public abstract class CloudStandIn {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final File file;
    private final String who;
    /**
     * {"networks": {name: {addr, zones, archives, config, ...}}, "instances": {"network/name":
     * {network, kind (platform, broker or service), state (running or stopped), ...}}} plus any
     * lists of a provider's own.
     */
    protected final ObjectNode state;

    protected CloudStandIn(final String provider, final String who) {
        this.file = new File(System.getProperty("rumi.cloud.dir", System.getProperty("user.home") + "/.rumi/cloud"),
                provider + ".json");
        this.who = who;
        try {
            this.state = file.isFile() ? (ObjectNode) MAPPER.readTree(file) : MAPPER.createObjectNode();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Saves the state and prints one line saying what was done. */
    protected final void did(final String what) {
        try {
            file.getParentFile().mkdirs();
            MAPPER.writerWithDefaultPrettyPrinter().writeValue(file, state);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.out.println(who + ": " + what);
    }

    /** Puts the non-null values of key, value, key, value, ... into node and describes it as name. */
    private static String describe(final String name, final ObjectNode node, final Object... keysAndValues) {
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) {
                node.set((String) keysAndValues[i], MAPPER.valueToTree(keysAndValues[i + 1]));
            }
        }
        final StringBuilder text = new StringBuilder(name);
        node.properties().forEach(e -> {
            if (!e.getKey().equals("network") && !e.getKey().equals("kind")) {
                text.append(' ').append(e.getKey()).append('=')
                    .append(e.getValue().isValueNode() ? e.getValue().asText() : e.getValue().toString());
            }
        });
        return text.toString();
    }

    private static List<String> list(final ObjectNode section, final Predicate<JsonNode> which) {
        final List<String> list = new ArrayList<>();
        section.properties().forEach(e -> {
            if (which.test(e.getValue())) {
                list.add(describe(e.getKey(), (ObjectNode) e.getValue()));
            }
        });
        return list;
    }

    /** The texts of a list node (none when it is missing). */
    protected static List<String> texts(final JsonNode array) {
        final List<String> list = new ArrayList<>();
        array.forEach(n -> list.add(n.asText()));
        return list;
    }

    private ObjectNode networks() {
        return state.withObjectProperty("networks");
    }

    private ObjectNode instances() {
        return state.withObjectProperty("instances");
    }

    /** Records a network (replacing one of that name) and describes it. */
    protected final String addNetwork(final String name, final Object... attributes) {
        return describe(name, networks().putObject(name), attributes);
    }

    protected final ObjectNode network(final String name) {
        return networks().withObjectProperty(name);
    }

    protected final List<String> networkList() {
        return list(networks(), n -> true);
    }

    /** Removes a network (an environment) and every instance in it. */
    protected final void delete(final String name, final String what) {
        networks().remove(name);
        instances().properties().removeIf(e -> name.equals(e.getValue().path("network").asText()));
        did("deleted " + what + " " + name);
    }

    /** Records a running instance (replacing one of that name) and describes it. */
    protected final String launch(final String network, final String name, final String kind,
            final Object... attributes) {
        final ObjectNode instance = instances().putObject(network + "/" + name);
        instance.put("network", network).put("kind", kind).put("state", "running");
        return describe(network + "/" + name, instance, attributes);
    }

    protected final ObjectNode instance(final String network, final String name) {
        return instances().withObjectProperty(network + "/" + name);
    }

    /** The descriptions of the instances in network (null: in all) of the kinds given (none: of all). */
    protected final List<String> instanceList(final String network, final String... kinds) {
        return list(instances(), n -> (network == null || network.equals(n.path("network").asText()))
                && (kinds.length == 0 || Arrays.asList(kinds).contains(n.path("kind").asText())));
    }

    protected final void start(final String network, final String name, final boolean wait) {
        instance(network, name).put("state", "running");
        did("started " + network + "/" + name + (wait ? "" : " (not waiting)"));
    }

    protected final void stop(final String network, final String name, final boolean wait) {
        instance(network, name).put("state", "stopped");
        did("stopped " + network + "/" + name + (wait ? "" : " (not waiting)"));
    }

    protected final void terminate(final String network, final String name, final boolean wait) {
        instances().remove(network + "/" + name);
        did("terminated " + network + "/" + name + (wait ? "" : " (not waiting)"));
    }

    /** Starts (running) or stops every instance of an environment. */
    protected final void setEnvironment(final String name, final boolean running, final boolean wait) {
        for (final JsonNode instance : instances()) {
            if (name.equals(instance.path("network").asText())) {
                ((ObjectNode) instance).put("state", running ? "running" : "stopped");
            }
        }
        did((running ? "started" : "stopped") + " environment " + name + (wait ? "" : " (not waiting)"));
    }

    protected final void deploy(final String name, final File xar) {
        network(name).withArrayProperty("archives").add(xar.getName());
        did("deployed " + xar.getName() + " to " + name);
    }

    /** Sets a config value of an environment; a null value (or the text null) removes it. */
    protected final void configure(final String name, final String section, final String key, final String value) {
        final ObjectNode values = network(name).withObjectProperty("config").withObjectProperty(section);
        if (value == null || value.equalsIgnoreCase("null")) {
            values.remove(key);
            did("removed " + section + "." + key + " from " + name);
        } else {
            values.put(key, value);
            did("set " + section + "." + key + "=" + value + " in " + name);
        }
    }
}
