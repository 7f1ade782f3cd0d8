package com.prilavia.appbuilder;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Where an app's files lie, for every builder, introspector, editor and remover alike, and the XML
 * reading and writing they share:
 * <pre>
 * ROOT/pom.xml                                         parent POM: modules, app properties
 * ROOT/system/pom.xml                                  depends on each service module
 * ROOT/system/src/main/resources/config.xml            X-DDL config
 * ROOT/SVC/pom.xml                                     service properties (SVC = lower-case service name)
 * ROOT/SVC/src/main/java/PACKAGE/SVC/Main.java         &#64;EventHandler methods
 * ROOT/SVC/src/main/resources/messages.xml|state.xml   X-ADML, each with its factory id
 * </pre>
 */
final class AppLayout {
    static final String SYSTEM = "system";
    static final String XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";

    private AppLayout() {}

    static Path parentPom(final Path root) {
        return root.resolve("pom.xml");
    }

    static Path systemPom(final Path root) {
        return root.resolve(SYSTEM).resolve("pom.xml");
    }

    static Path configXml(final Path root) {
        return root.resolve(SYSTEM).resolve("src/main/resources/config.xml");
    }

    static String moduleName(final String service) {
        return service.toLowerCase(Locale.ROOT);
    }

    static Path moduleDir(final Path root, final String service) {
        return root.resolve(moduleName(service));
    }

    static Path messagesXml(final Path root, final String service) {
        return moduleDir(root, service).resolve("src/main/resources/messages.xml");
    }

    static Path stateXml(final Path root, final String service) {
        return moduleDir(root, service).resolve("src/main/resources/state.xml");
    }

    /** The Java package of a service's code: the app's package plus the module name. */
    static String servicePackage(final Path root, final String service) throws Exception {
        return AppIntrospector.loadAppParams(root).getPackageName() + "." + moduleName(service);
    }

    static Path mainJava(final Path root, final String service) throws Exception {
        return moduleDir(root, service).resolve("src/main/java")
                .resolve(servicePackage(root, service).replace('.', '/')).resolve("Main.java");
    }

    /** Reads an XML file, dropping whitespace-only text so that writeXml can indent it afresh. */
    static Document readXml(final Path file) throws Exception {
        final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile());
        stripBlanks(doc.getDocumentElement());
        return doc;
    }

    private static void stripBlanks(final Node node) {
        for (Node child = node.getFirstChild(); child != null; ) {
            final Node next = child.getNextSibling();
            if (child.getNodeType() == Node.TEXT_NODE && child.getTextContent().isBlank()) {
                node.removeChild(child);
            } else {
                stripBlanks(child);
            }
            child = next;
        }
    }

    /** The XML text of a document, indented by four spaces. */
    static String toXml(final Document doc) throws Exception {
        final Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
        final StringWriter out = new StringWriter();
        t.transform(new DOMSource(doc), new StreamResult(out));
        return XML_DECLARATION + out.toString().trim() + "\n";
    }

    static void writeXml(final Document doc, final Path file) throws Exception {
        Files.writeString(file, toXml(doc));
    }

    /** Writes a new file, creating its folders. */
    static void write(final Path file, final String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /** The direct child elements of parent with the given tag, in document order. */
    static List<Element> children(final Element parent, final String tag) {
        final List<Element> out = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(tag)) {
                out.add((Element) n);
            }
        }
        return out;
    }

    /** The first direct child of parent with the tag, created at its end when there is none. */
    static Element child(final Element parent, final String tag) {
        final List<Element> found = children(parent, tag);
        return found.isEmpty() ? (Element) parent.appendChild(parent.getOwnerDocument().createElement(tag)) : found.get(0);
    }

    /** Appends a new element holding text to parent and gives it back. */
    static Element append(final Element parent, final String tag, final String text) {
        final Element e = parent.getOwnerDocument().createElement(tag);
        e.setTextContent(text);
        return (Element) parent.appendChild(e);
    }

    /** The properties of a POM, as tag to text, in order; empty when it has none. */
    static Map<String, String> pomProperties(final Path pom) throws Exception {
        final Map<String, String> out = new LinkedHashMap<>();
        for (final Element props : children(readXml(pom).getDocumentElement(), "properties")) {
            for (Node n = props.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    out.put(((Element) n).getTagName(), n.getTextContent().trim());
                }
            }
        }
        return out;
    }

    /** The opening of a Maven POM, up to and including its modelVersion line. */
    static String pomHead() {
        return XML_DECLARATION
                + "<project xmlns=\"http://maven.apache.org/POM/4.0.0\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
                + "         xsi:schemaLocation=\"http://maven.apache.org/POM/4.0.0 https://maven.apache.org/xsd/maven-4.0.0.xsd\">\n"
                + "    <modelVersion>4.0.0</modelVersion>\n";
    }

    /** The parent element of a module POM, naming the app's parent POM. */
    static String parentRef(final String groupId, final String artifactId) {
        return "    <parent>\n"
                + "        <groupId>" + groupId + "</groupId>\n"
                + "        <artifactId>" + artifactId + "</artifactId>\n"
                + "        <version>1.0-SNAPSHOT</version>\n"
                + "    </parent>\n";
    }
}
