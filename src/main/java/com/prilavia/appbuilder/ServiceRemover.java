/*
 * Removes a service in two phases: it first plans every change into a ChangeSet, then, unless
 * dryRun is set, applies that plan. Planning lists the module's files, the factory ids the service
 * owns, and the matching elements in the parent POM, system POM and config.xml. All three
 * documents are parsed and held in memory. Applying removes the gathered elements, rewrites only
 * the documents that lost something, and deletes the module tree last.
 */
package com.prilavia.appbuilder;

import com.prilavia.appbuilder.model.ChangeSet;
import com.prilavia.appbuilder.model.ServiceInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Undoes the ServiceBuilder: module folder, parent POM module, system POM dependency, config entries, factory ids. */
public final class ServiceRemover {
    private ServiceRemover() {}

    /** Removes the service, or with dryRun only plans it; the change set says what was (or would be) changed. */
    public static ChangeSet removeService(final Path root, final String name, final boolean dryRun) throws Exception {
        // The lookup ignores case, and from here on svc.getName() carries the stored spelling.
        final ServiceInfo svc = ServiceIntrospector.getService(root, name);
        if (svc == null) {
            // An absent service gives a no-op change set instead of an error.
            return ChangeSet.noop("no service '" + name + "' in " + root);
        }
        final ChangeSet cs = new ChangeSet();
        final List<Path> paths;
        try (Stream<Path> s = Files.walk(svc.getModuleDir())) {
            // Reverse order puts each entry before its parent folder, so every folder is already
            // empty when Files.delete reaches it. The walk includes the module folder itself.
            paths = s.sorted(Comparator.reverseOrder()).toList();
        }
        // Only regular files are reported, sorted ascending; folders are deleted but not listed.
        paths.stream().filter(Files::isRegularFile).sorted().forEach(cs.getFilesDeleted()::add);
        for (final Map.Entry<Integer, String> e : FactoryIdCollector.listUsedIds(root).entrySet()) {
            // The slash keeps prefixes apart: for "Orders", an owner starting "Orders/" matches
            // but one starting "OrdersArchive/" does not.
            if (e.getValue().startsWith(svc.getName() + "/")) {
                cs.getFactoryIdsReleased().add(e.getKey());
            }
        }
        final String module = AppLayout.moduleName(svc.getName());
        final String artifactId = AppIntrospector.loadAppParams(root).artifactId() + "-" + module;
        // Elements from all three documents are collected before anything changes, so a dry run
        // only reads.
        final List<Element> drop = new ArrayList<>();
        final Document parent = AppLayout.readXml(AppLayout.parentPom(root));
        for (final Element e : elements(parent, "module")) {
            if (e.getTextContent().trim().equals(module)) {
                drop.add(e);
            }
        }
        final Document system = AppLayout.readXml(AppLayout.systemPom(root));
        for (final Element e : elements(system, "dependency")) {
            // A dependency matches on an artifactId child equal to the name ServiceBuilder builds.
            if (AppLayout.children(e, "artifactId").stream().anyMatch(a -> a.getTextContent().trim().equals(artifactId))) {
                drop.add(e);
            }
        }
        final Document config = AppLayout.readXml(AppLayout.configXml(root));
        for (final Element e : elements(config, "service")) {
            // This comparison is exact and case-sensitive, against the stored name.
            if (e.getAttribute("name").equals(svc.getName())) {
                drop.add(e);
            }
        }
        final Map<Path, Document> docs = Map.of(AppLayout.parentPom(root), parent, AppLayout.systemPom(root), system,
                AppLayout.configXml(root), config);
        docs.forEach((p, doc) -> {
            // A file counts as modified only when at least one dropped element belongs to its
            // document, compared by identity.
            if (drop.stream().anyMatch(e -> e.getOwnerDocument() == doc)) {
                cs.getFilesModified().add(p);
            }
        });
        // Map.of gives no iteration order, so sorting keeps the report stable.
        cs.getFilesModified().sort(null);
        if (!dryRun) {
            // Elements are detached first so that the rewritten documents no longer hold them.
            drop.forEach(e -> e.getParentNode().removeChild(e));
            for (final Path p : cs.getFilesModified()) {
                AppLayout.writeXml(docs.get(p), p);
            }
            // The files on disk are deleted only after the XML files have been rewritten.
            for (final Path p : paths) {
                Files.delete(p);
            }
        }
        return cs;
    }

    private static List<Element> elements(final Document doc, final String tag) {
        // Copies the live NodeList into a plain list of elements in document order.
        final NodeList nodes = doc.getElementsByTagName(tag);
        final List<Element> out = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            out.add((Element) nodes.item(i));
        }
        return out;
    }
}
