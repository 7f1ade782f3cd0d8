/*
 * Edits a service's X-ADML files as DOM documents. The public methods resolve the service name,
 * using the stored name in any case, then call add or remove with the file that holds message
 * types. add creates the file with a model root and a fresh app-wide factory id when it is
 * missing, gives the new element the lowest free id in that file, and writes it back. remove
 * deletes the first element with the given name. In a dry run nothing is written, but the
 * ChangeSet still reports what would change.
 */
package com.prilavia.appbuilder;

import com.prilavia.appbuilder.model.ChangeSet;
import com.prilavia.appbuilder.model.FieldDef;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Adds and removes X-ADML message types in a service's messages.xml. */
public final class MessageEditor {
    private MessageEditor() {}

    public static ChangeSet addMessage(final Path root, final String service, final String name, final List<FieldDef> fields,
                                       final boolean dry) throws Exception {
        // fileOf picks the file for the stored service name, here its messages.xml.
        return add(root, HandlerIntrospector.requireService(root, service), AppLayout::messagesXml, "message", name, fields, dry);
    }

    public static ChangeSet removeMessage(final Path root, final String service, final String name, final boolean dry)
        throws Exception {
        return remove(AppLayout.messagesXml(root, HandlerIntrospector.requireService(root, service)), "message", name, dry);
    }

    /**
     * Appends {@code <tag name id>} with a {@code <field>} per field to the service's X-ADML file, with the lowest id the
     * file's elements of that tag leave free. A new file gets the app's next factory id.
     */
    static ChangeSet add(final Path root, final String service, final BiFunction<Path, String, Path> fileOf, final String tag,
                         final String name, final List<FieldDef> fields, final boolean dry) throws Exception {
        final Path file = fileOf.apply(root, service);
        final ChangeSet cs = new ChangeSet();
        final Document doc;
        // An existing file is only modified, and its factory id is left as it is.
        if (Files.isRegularFile(file)) {
            doc = AppLayout.readXml(file);
            cs.getFilesModified().add(file);
        } else {
            // The id is the lowest one that no existing messages.xml or state.xml uses; it stays
            // free until this file is written, so a dry run reports a reservation that a second
            // run could reuse.
            final int factoryId = FactoryIdCollector.nextAvailableId(root);
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            final Element model = (Element) doc.appendChild(doc.createElement("model"));
            model.setAttribute("name", service);
            model.setAttribute("package", AppLayout.servicePackage(root, service));
            AppLayout.child(model, "factory").setAttribute("id", String.valueOf(factoryId));
            cs.getFilesCreated().add(file);
            cs.getFactoryIdsReserved().add(factoryId);
        }
        final Set<Integer> ids = new HashSet<>();
        // getElementsByTagName searches the whole document at every depth, not only the root's
        // children.
        final NodeList items = doc.getElementsByTagName(tag);
        for (int i = 0; i < items.getLength(); i++) {
            final Element e = (Element) items.item(i);
            if (e.getAttribute("name").equals(name)) {
                throw new IllegalArgumentException(tag + " " + name + " already exists in " + file);
            }
            // A missing id counts as 0, which never blocks id 1; with ids {1, 2, 4} the loop below
            // picks 3.
            ids.add(e.getAttribute("id").isEmpty() ? 0 : Integer.parseInt(e.getAttribute("id")));
        }
        int id = 1;
        while (ids.contains(id)) {
            id++;
        }
        final Element item = doc.createElement(tag);
        item.setAttribute("name", name);
        item.setAttribute("id", String.valueOf(id));
        // Each field gets name and type first, then its extra attributes; an extra attribute
        // called name or type overwrites them.
        for (final FieldDef f : fields) {
            final Element field = doc.createElement("field");
            field.setAttribute("name", f.getName());
            field.setAttribute("type", f.getType());
            for (final Map.Entry<String, String> a : f.getAttributes().entrySet()) {
                field.setAttribute(a.getKey(), a.getValue());
            }
            item.appendChild(field);
        }
        doc.getDocumentElement().appendChild(item);
        // AppLayout.write creates the module's resources folder when the file is new.
        if (!dry) {
            AppLayout.write(file, AppLayout.toXml(doc));
        }
        return cs;
    }

    /** Removes the file's element of that tag and name. */
    static ChangeSet remove(final Path file, final String tag, final String name, final boolean dry) throws Exception {
        if (Files.isRegularFile(file)) {
            final Document doc = AppLayout.readXml(file);
            final NodeList items = doc.getElementsByTagName(tag);
            for (int i = 0; i < items.getLength(); i++) {
                final Element e = (Element) items.item(i);
                // Only the first element with this name is removed, from whatever parent holds it;
                // a missing file and a missing name both end in the same error.
                if (e.getAttribute("name").equals(name)) {
                    e.getParentNode().removeChild(e);
                    if (!dry) {
                        AppLayout.writeXml(doc, file);
                    }
                    final ChangeSet cs = new ChangeSet();
                    cs.getFilesModified().add(file);
                    return cs;
                }
            }
        }
        throw new IllegalArgumentException("no " + tag + " " + name + " in " + file);
    }
}
