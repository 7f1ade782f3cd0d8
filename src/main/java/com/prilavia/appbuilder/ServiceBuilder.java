/*
 * Builds a new service module and registers it with the app, in a fixed order. The module POM
 * comes first, then the parent POM's module entry, Main.java, and the two X-ADML files through
 * writeModel. Last come the system POM dependency and the config.xml service element. The service
 * type picks a sample message and, for a processor, a state entity, and the same message name
 * drives Main.java's handler. Every file is read from and written to disk directly, and the names
 * written here are the ones ServiceIntrospector and ServiceRemover later read back.
 */
package com.prilavia.appbuilder;

import com.prilavia.appbuilder.ApplicationBuilder.AppParams;

import lombok.AllArgsConstructor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Adds a service module to an app (see AppLayout): its POM, a Main.java with an @EventHandler
 * method per message type the service handles, messages.xml and state.xml (each with a new factory
 * id), and the service's entries in the parent POM, the system POM and config.xml.
 */
public class ServiceBuilder {

    /**
     * Each constant's name() is written to the POM property rumi.service.type and to config.xml,
     * and ServiceIntrospector parses it back with valueOf. Renaming a constant therefore breaks
     * apps that already exist.
     */
    public enum ServiceType {
        PROCESSOR, DRIVER, CSVWRITER
    }

    /**
     * Written and read back by name, like ServiceType, and only when it is not null.
     */
    public enum ServiceHAModel {
        STATE_REPLICATION, EVENT_SOURCING
    }

    /** What a service is made from; appRoot may be relative to the working directory, haModel null. */
    @AllArgsConstructor
    public static class ServiceParams {
        private final String appRoot;
        private final String name;
        private final ServiceType type;
        private final ServiceHAModel haModel;
        /**
         * clustered and partitions are copied into the POM and config.xml as given, without any
         * range check.
         */
        private final boolean clustered;
        private final int partitions;
    }

    public ServiceBuilder createService(final ServiceParams sp) throws Exception {
        // Resolving to an absolute path makes the error message and every later resolve use the
        // full location.
        final Path root = Paths.get(sp.appRoot).toAbsolutePath();
        final AppParams app = AppIntrospector.loadAppParams(root);
        final String module = AppLayout.moduleName(sp.name);
        // Creation is refused when the module would be the system module or when its folder
        // already exists, and this happens before anything is written.
        if (module.equals(AppLayout.SYSTEM) || Files.exists(AppLayout.moduleDir(root, sp.name))) {
            throw new IllegalArgumentException("service '" + sp.name + "' already exists in " + root);
        }
        final String pkg = AppLayout.servicePackage(root, sp.name);
        // ServiceRemover rebuilds this same app-artifactId-plus-module string to find the system
        // POM dependency, so both places must build it alike; for example, app "shop" and module
        // "orders" give "shop-orders".
        final String artifactId = app.artifactId() + "-" + module;
        // The message type the service handles and its fields; a processor also keeps state.
        final String message;
        final String fields;
        // Only a processor fills state, so for other types state.xml holds nothing but its model
        // and factory.
        String state = "";
        // Any type other than PROCESSOR or DRIVER, which means CSVWRITER, falls to the default and
        // gets a Row message.
        switch (sp.type) {
            case PROCESSOR:
                message = "Order";
                fields = field("orderId", "String") + field("quantity", "int");
                // The entity reuses the message's own fields under id 1, and the collection holds
                // entities of that type.
                state = "    <entity name=\"OrderRecord\" id=\"1\">\n" + fields + "    </entity>\n"
                        + "    <collection name=\"orders\" type=\"OrderRecord\"/>\n";
                break;
            case DRIVER:
                message = "Start";
                fields = field("count", "int");
                break;
            default:
                message = "Row";
                fields = field("line", "String");
        }
        // The haModel property is left out when it is null, and ServiceIntrospector reads its
        // absence back as null.
        AppLayout.write(AppLayout.moduleDir(root, sp.name).resolve("pom.xml"), AppLayout.pomHead()
                + AppLayout.parentRef(app.getGroupId(), app.artifactId())
                + "    <artifactId>" + artifactId + "</artifactId>\n"
                + "    <properties>\n"
                + "        <rumi.service.name>" + sp.name + "</rumi.service.name>\n"
                + "        <rumi.service.type>" + sp.type + "</rumi.service.type>\n"
                + (sp.haModel == null ? "" : "        <rumi.service.haModel>" + sp.haModel + "</rumi.service.haModel>\n")
                + "        <rumi.service.clustered>" + sp.clustered + "</rumi.service.clustered>\n"
                + "        <rumi.service.partitions>" + sp.partitions + "</rumi.service.partitions>\n"
                + "    </properties>\n"
                + "</project>\n");
        // Listed in the parent POM before its X-ADML files are written, so that the second of
        // them sees the factory id of the first.
        final Document parent = AppLayout.readXml(AppLayout.parentPom(root));
        AppLayout.append(AppLayout.child(parent.getDocumentElement(), "modules"), "module", module);
        AppLayout.writeXml(parent, AppLayout.parentPom(root));
        // The handler is named "on" plus the message type and takes that type; a processor, for
        // example, gets onOrder(final Order message).
        AppLayout.write(AppLayout.mainJava(root, sp.name), "package " + pkg + ";\n\n"
                + "import com.prilavia.aep.annotations.EventHandler;\n\n"
                + "/** The " + sp.name + " service. */\n"
                + "public class Main {\n\n"
                + "    @EventHandler\n"
                + "    public void on" + message + "(final " + message + " message) {\n"
                + "        // TODO\n"
                + "    }\n"
                + "}\n");
        // The message gets id 1 inside this service's model.
        writeModel(root, AppLayout.messagesXml(root, sp.name), sp.name, pkg,
                "    <message name=\"" + message + "\" id=\"1\">\n" + fields + "    </message>\n");
        // state.xml is written even when its body is empty, so it still takes a factory id.
        writeModel(root, AppLayout.stateXml(root, sp.name), sp.name, pkg, state);

        final Document system = AppLayout.readXml(AppLayout.systemPom(root));
        final Element dep = AppLayout.append(AppLayout.child(system.getDocumentElement(), "dependencies"), "dependency", null);
        // Maven resolves these project placeholders in the system POM, so the dependency shares
        // that POM's group and version.
        AppLayout.append(dep, "groupId", "${project.groupId}");
        AppLayout.append(dep, "artifactId", artifactId);
        AppLayout.append(dep, "version", "${project.version}");
        AppLayout.writeXml(system, AppLayout.systemPom(root));
        final Document config = AppLayout.readXml(AppLayout.configXml(root));
        // These attributes mirror the module POM's properties, and ServiceRemover later finds this
        // element by its name attribute.
        final Element service = AppLayout.append(AppLayout.child(config.getDocumentElement(), "services"), "service", null);
        service.setAttribute("name", sp.name);
        service.setAttribute("type", sp.type.name());
        if (sp.haModel != null) {
            service.setAttribute("haModel", sp.haModel.name());
        }
        service.setAttribute("clustered", String.valueOf(sp.clustered));
        service.setAttribute("partitions", String.valueOf(sp.partitions));
        AppLayout.writeXml(config, AppLayout.configXml(root));
        // Returning this lets calls be chained.
        return this;
    }

    /**
     * Builds one indented field element with a trailing newline, to be placed inside a message or
     * entity.
     */
    private static String field(final String name, final String type) {
        return "        <field name=\"" + name + "\" type=\"" + type + "\"/>\n";
    }

    /** Writes an X-ADML file holding body under the app's next free factory id. */
    private static void writeModel(final Path root, final Path file, final String service, final String pkg, final String body)
            throws Exception {
        // The factory id is taken at write time from the files already on disk, so the order of
        // writeModel calls decides which id each file gets.
        AppLayout.write(file, AppLayout.XML_DECLARATION
                + "<model name=\"" + service + "\" package=\"" + pkg + "\">\n"
                + "    <factory id=\"" + FactoryIdCollector.nextAvailableId(root) + "\"/>\n"
                + body
                + "</model>\n");
    }
}
