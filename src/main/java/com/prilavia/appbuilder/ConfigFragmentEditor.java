/*
 * Edits config.xml as a DOM: the editor reads the whole file, walks a list of tags from the root
 * element to a scope element, changes that element's direct children, then hands the document to
 * save. addFragment creates any missing scope elements, while removeFragment fails when a scope
 * element is missing. In a dry run nothing is written, but the ChangeSet still names the file.
 */
package com.prilavia.appbuilder;

import com.prilavia.appbuilder.model.ChangeSet;
import com.prilavia.appbuilder.model.ElementSelector;

import java.io.StringReader;
import java.nio.file.Path;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/** Adds and removes elements of an app's config.xml under a scope path of tags (an empty scope is the root). */
public final class ConfigFragmentEditor {
    private ConfigFragmentEditor() {}

    /** Appends the elements in xml under the scope element, making the scope's missing elements. */
    public static ChangeSet addFragment(final Path root, final List<String> scope, final String xml, final boolean dry)
        throws Exception {
        final Path file = AppLayout.configXml(root);
        final Document doc = AppLayout.readXml(file);
        Element at = doc.getDocumentElement();
        for (final String tag : scope) {
            // AppLayout.child takes the first child with that tag or appends an empty one, so
            // scope [profiles, profile] works even on a config with no profiles.
            at = AppLayout.child(at, tag);
        }
        // The wrapper lets a fragment hold several top-level elements; any leading XML declaration
        // is cut off because it cannot appear inside the wrapper.
        final Element wrapper = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(
            new StringReader("<fragment>" + xml.replaceFirst("^\\s*<\\?xml[^>]*\\?>", "") + "</fragment>"))).getDocumentElement();
        final List<Element> added = ConfigIntrospector.elements(wrapper);
        if (added.isEmpty()) {
            throw new IllegalArgumentException("the fragment holds no element");
        }
        // Each element is appended before the next one is checked, so two elements with the same
        // tag and name in one fragment also clash; elements without a name never clash.
        for (final Element e : added) {
            for (final Element old : AppLayout.children(at, e.getTagName())) {
                if (e.hasAttribute("name") && e.getAttribute("name").equals(old.getAttribute("name"))) {
                    throw new IllegalArgumentException("<" + e.getTagName() + " name=\"" + e.getAttribute("name")
                        + "\"> is already in scope /" + String.join("/", scope));
                }
            }
            at.appendChild(doc.importNode(e, true));
        }
        return save(doc, file, dry);
    }

    /** Removes the scope element's children that the selector matches. */
    public static ChangeSet removeFragment(final Path root, final List<String> scope, final ElementSelector sel,
                                           final boolean dry) throws Exception {
        final Path file = AppLayout.configXml(root);
        final Document doc = AppLayout.readXml(file);
        Element at = doc.getDocumentElement();
        for (final String tag : scope) {
            // Elements are not created here: a missing step leaves at null, elements(null) is
            // empty, and the call ends in the nothing-matches error below.
            final List<Element> next = at == null ? List.of() : AppLayout.children(at, tag);
            at = next.isEmpty() ? null : next.get(0);
        }
        int removed = 0;
        // The list returned by elements is a copy, so removing children while iterating over it
        // does not skip any of them.
        for (final Element e : ConfigIntrospector.elements(at)) {
            if (sel.matches(e)) {
                at.removeChild(e);
                removed++;
            }
        }
        if (removed == 0) {
            throw new IllegalArgumentException("nothing in scope /" + String.join("/", scope) + " matches"
                + (sel.getTag() != null ? " tag " + sel.getTag() : "") + (sel.getName() != null ? " name " + sel.getName() : ""));
        }
        return save(doc, file, dry);
    }

    private static ChangeSet save(final Document doc, final Path file, final boolean dry) throws Exception {
        if (!dry) {
            AppLayout.writeXml(doc, file);
        }
        final ChangeSet cs = new ChangeSet();
        cs.getFilesModified().add(file);
        return cs;
    }
}
