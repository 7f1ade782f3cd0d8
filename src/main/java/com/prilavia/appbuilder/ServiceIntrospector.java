/*
 * Rebuilds ServiceInfo beans from disk. serviceNames is the single way in: it walks the parent
 * POM's module entries and keeps those whose module POM sets rumi.service.type. info then reads
 * that module's POM properties and gathers handlers, messages, state entities and collections from
 * the other introspectors. Nothing is cached, so every call re-reads every file involved.
 */
package com.prilavia.appbuilder;

import com.prilavia.appbuilder.ServiceBuilder.ServiceHAModel;
import com.prilavia.appbuilder.ServiceBuilder.ServiceType;
import com.prilavia.appbuilder.model.ServiceInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/** Reads an app's services back from disk: the parent POM's modules whose POM names a service type. */
public final class ServiceIntrospector {
    private ServiceIntrospector() {}

    public static List<ServiceInfo> listServices(final Path root) throws Exception {
        final List<ServiceInfo> out = new ArrayList<>();
        // Each name is expanded by info, which reads that service's files again.
        for (final String name : serviceNames(root)) {
            out.add(info(root, name));
        }
        return out;
    }

    /** The service of that name, in any case; null when there is none. */
    public static ServiceInfo getService(final Path root, final String name) throws Exception {
        // The match ignores case, so "orders" finds "Orders". The stored spelling is what info
        // receives, so paths are built from it.
        for (final String s : serviceNames(root)) {
            if (s.equalsIgnoreCase(name)) {
                return info(root, s);
            }
        }
        return null;
    }

    /** The names of the app's services as stored, in module order. */
    static List<String> serviceNames(final Path root) throws Exception {
        // A folder that is not an app raises an error instead of giving an empty list.
        if (!AppIntrospector.isApp(root)) {
            throw new IllegalArgumentException("not a Rumi app: " + root);
        }
        final List<String> names = new ArrayList<>();
        final Element project = AppLayout.readXml(AppLayout.parentPom(root)).getDocumentElement();
        for (final Element modules : AppLayout.children(project, "modules")) {
            for (final Element module : AppLayout.children(modules, "module")) {
                // The module text is trimmed and resolved as a folder under root.
                final Path pom = root.resolve(module.getTextContent().trim()).resolve("pom.xml");
                // A listed module without a POM counts as having no properties and is skipped.
                final Map<String, String> props = Files.isRegularFile(pom) ? AppLayout.pomProperties(pom) : Map.of();
                // Only a module that sets rumi.service.type counts as a service. The system
                // module's POM, which ServiceBuilder never gives these properties, is skipped this
                // way.
                if (props.containsKey("rumi.service.type")) {
                    names.add(props.get("rumi.service.name"));
                }
            }
        }
        return names;
    }

    private static ServiceInfo info(final Path root, final String name) throws Exception {
        // The folder is found again from the service name through moduleDir, not from the module
        // entry that was matched.
        final Path dir = AppLayout.moduleDir(root, name);
        final Map<String, String> props = AppLayout.pomProperties(dir.resolve("pom.xml"));
        final String ha = props.get("rumi.service.haModel");
        // An unknown type or haModel makes valueOf throw, and a missing or non-numeric partitions
        // value makes parseInt throw NumberFormatException. parseBoolean gives false for anything
        // except "true" in any case, including a missing value.
        return new ServiceInfo(name, ServiceType.valueOf(props.get("rumi.service.type")), ha == null ? null : ServiceHAModel.valueOf(ha),
                Boolean.parseBoolean(props.get("rumi.service.clustered")), Integer.parseInt(props.get("rumi.service.partitions")), dir,
                HandlerIntrospector.listHandlers(root, name), MessageIntrospector.listMessages(root, name),
                StateIntrospector.listStateEntities(root, name), StateIntrospector.listCollections(root, name));
    }
}
