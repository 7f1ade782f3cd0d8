package com.prilavia.appbuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Element;

/** Factory ids are app-wide: each service's messages.xml and state.xml holds one in its factory element. */
public final class FactoryIdCollector {
    private FactoryIdCollector() {}

    /** Each id in use and its owner, e.g. 1 to "Processor/messages.xml". */
    public static Map<Integer, String> listUsedIds(final Path root) throws Exception {
        final Map<Integer, String> ids = new TreeMap<>();
        for (final String service : ServiceIntrospector.serviceNames(root)) {
            for (final Path file : new Path[] {AppLayout.messagesXml(root, service), AppLayout.stateXml(root, service)}) {
                if (Files.isRegularFile(file)) {
                    for (final Element f : AppLayout.children(AppLayout.readXml(file).getDocumentElement(), "factory")) {
                        ids.put(Integer.valueOf(f.getAttribute("id")), service + "/" + file.getFileName());
                    }
                }
            }
        }
        return ids;
    }

    /** The lowest positive id not in use; reserves nothing. */
    public static int nextAvailableId(final Path root) throws Exception {
        final Map<Integer, String> used = listUsedIds(root);
        int id = 1;
        while (used.containsKey(id)) {
            id++;
        }
        return id;
    }
}
