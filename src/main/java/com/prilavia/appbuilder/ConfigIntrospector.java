package com.prilavia.appbuilder;

import com.prilavia.appbuilder.model.ConfigFragment;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Reads an app's X-DDL config.xml. */
public final class ConfigIntrospector {
    private ConfigIntrospector() {}

    public static Document getConfig(final Path root) throws Exception {
        return AppLayout.readXml(AppLayout.configXml(root));
    }

    /**
     * The children of the config's top-level sections, with their section as scope. With a profile, the children of the
     * sections inside {@code profiles/profile[@name=P]} instead (none when there is no such profile).
     */
    public static List<ConfigFragment> listFragments(final Path root, final String profile) throws Exception {
        final Element config = getConfig(root).getDocumentElement();
        final List<String> scope = new ArrayList<>();
        Element top = config;
        if (profile != null) {
            top = null;
            for (final Element profiles : AppLayout.children(config, "profiles")) {
                for (final Element p : AppLayout.children(profiles, "profile")) {
                    top = top == null && p.getAttribute("name").equals(profile) ? p : top;
                }
            }
            scope.add("profiles");
            scope.add("profile");
        }
        final List<ConfigFragment> out = new ArrayList<>();
        for (final Element section : elements(top)) {
            if (profile != null || !section.getTagName().equals("profiles")) {
                final List<String> path = new ArrayList<>(scope);
                path.add(section.getTagName());
                for (final Element e : elements(section)) {
                    out.add(new ConfigFragment(path, e.getTagName(), e.hasAttribute("name") ? e.getAttribute("name") : null, e));
                }
            }
        }
        return out;
    }

    /** The element children of parent, whatever their tag (none for null). */
    static List<Element> elements(final Element parent) {
        final List<Element> out = new ArrayList<>();
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                out.add((Element) n);
            }
        }
        return out;
    }
}
