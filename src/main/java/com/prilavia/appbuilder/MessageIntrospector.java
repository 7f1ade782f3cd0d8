/*
 * Turns the elements of a service's messages.xml into MessageDef beans, and its read method also
 * serves StateIntrospector for state entities and collections. listMessages finds the file for the
 * service name that HandlerIntrospector.requireService returns and passes read a DefMaker that
 * builds each bean. read walks the matching elements, gathering each one's field children, its id
 * and its remaining attributes. getMessage filters the list that listMessages returns.
 */
package com.prilavia.appbuilder;

import com.prilavia.appbuilder.model.FieldDef;
import com.prilavia.appbuilder.model.MessageDef;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/** Reads the X-ADML message types of a service's messages.xml. */
public final class MessageIntrospector {
    private MessageIntrospector() {}

    public static List<MessageDef> listMessages(final Path root, final String service) throws Exception {
        return read(AppLayout.messagesXml(root, HandlerIntrospector.requireService(root, service)), "message", MessageDef::new);
    }

    public static MessageDef getMessage(final Path root, final String service, final String name) throws Exception {
        // Re-reads the file on each call and takes the first exact, case-sensitive name match;
        // null when nothing matches or the file is absent.
        return listMessages(root, service).stream().filter(m -> m.getName().equals(name)).findFirst().orElse(null);
    }

    /** Makes a definition bean from an element's name, id, other attributes and fields. */
    interface DefMaker<T> {
        T make(String name, Integer id, Map<String, String> attributes, List<FieldDef> fields);
    }

    /** The definitions held by the file's elements of that tag; none when there is no file. */
    static <T> List<T> read(final Path file, final String tag, final DefMaker<T> maker) throws Exception {
        final List<T> out = new ArrayList<>();
        // A missing file yields an empty list, not an error, so a service without messages.xml
        // simply lists nothing.
        if (!Files.isRegularFile(file)) {
            return out;
        }
        // Matches elements of that tag at any depth, in document order.
        final NodeList items = AppLayout.readXml(file).getElementsByTagName(tag);
        for (int i = 0; i < items.getLength(); i++) {
            final Element e = (Element) items.item(i);
            final List<FieldDef> fields = new ArrayList<>();
            for (final Element f : AppLayout.children(e, "field")) {
                // Each field keeps every attribute except name and type; for example, <field
                // name="qty" type="int" key="true"/> gives the attributes {key=true}.
                fields.add(new FieldDef(f.getAttribute("name"), f.getAttribute("type"), attributes(f, "name", "type")));
            }
            final String id = e.getAttribute("id");
            // DOM getAttribute gives "" for an absent attribute, which becomes a null id; a
            // non-numeric id throws NumberFormatException and aborts the whole read.
            out.add(maker.make(e.getAttribute("name"), id.isEmpty() ? null : Integer.valueOf(id), attributes(e, "name", "id"), fields));
        }
        return out;
    }

    /** The element's attributes but the named ones. */
    private static Map<String, String> attributes(final Element e, final String... but) {
        // A TreeMap keeps the keys sorted, whatever order the document had.
        final Map<String, String> out = new TreeMap<>();
        final NamedNodeMap all = e.getAttributes();
        for (int i = 0; i < all.getLength(); i++) {
            out.put(all.item(i).getNodeName(), all.item(i).getNodeValue());
        }
        // Removal happens after collecting, and excluded names that are absent are ignored.
        out.keySet().removeAll(List.of(but));
        return out;
    }
}
