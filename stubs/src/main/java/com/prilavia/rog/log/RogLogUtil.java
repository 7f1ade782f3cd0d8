// Stand-in for the platform's log utilities (com.prilavia.rog.log.RogLogUtil): JSON dumps of entries and result rows,
// comparison of two logs (entry by entry, or by the state they rebuild), and executable archives of logs.
package com.prilavia.rog.log;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.prilavia.ods.IStoreObject;
import com.prilavia.query.impl.util.UtlQueryResultFormatter;
import com.prilavia.util.UtlTableFormatter;
import com.prilavia.util.UtlTime;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

/**
 * Comparisons reduce each entry to a text key of type, class, transaction id and object JSON with
 * the ignored fields removed, plus timestamp and direction when meta is set. compareEntries reads
 * both logs in step, reports entries whose keys differ (a log that ends first counts as divergent)
 * and stops after limit divergences. compareState instead replays Put, Update and Remove entries
 * into a map keyed by objectId, where Remove drops the object and Put or Update replace it, then
 * compares the two maps id by id. The JSON and tabular row dumps read each selected column through
 * getObject and format Date values with UtlTime. createExecutableArchive writes each log's .log,
 * .metadata and .factories files under logs/ in a jar whose manifest class path points at the
 * current class path, and extractArchivedLogs copies the logs/ entries of each jar on the class
 * path back out, returning the .log files.
 */
public final class RogLogUtil {
    public enum JsonPrettyPrintStyle {
        Default, PrettyPrint, Minimal, SingleLine, Custom
    }

    /** The archive folder that holds the logs. */
    private static final String ARCHIVED = "logs/";

    private RogLogUtil() {
    }

    /** An object's identity, a UUID: its "id" when that is one, else its "id" (or image) hashed with its class name. */
    public static String objectId(final RogLogReader.Entry entry) {
        final JsonNode id = entry.obj == null ? null : entry.obj.get("id");
        final String text = id != null ? id.asText() : String.valueOf(entry.obj);
        try {
            return java.util.UUID.fromString(text).toString();
        } catch (RuntimeException e) {
            return java.util.UUID.nameUUIDFromBytes((entry.getSimpleClassName() + ":" + text).getBytes(StandardCharsets.UTF_8)).toString();
        }
    }

    private static ObjectWriter writer(final JsonPrettyPrintStyle style) {
        return style == JsonPrettyPrintStyle.Minimal || style == JsonPrettyPrintStyle.SingleLine ? RogLogReader.JSON.writer() : RogLogReader.JSON.writerWithDefaultPrettyPrinter();
    }

    /** An entry as JSON: its metadata, its decoded object, or both; filterUnset leaves out fields whose hasXxx() is false. */
    public static void dumpLogEntryJson(final RogLogReader.Entry entry, final boolean meta, final boolean obj, final boolean filterUnset, final JsonPrettyPrintStyle style, final Writer out) throws IOException {
        final ObjectNode node = RogLogReader.JSON.createObjectNode();
        if (meta) {
            node.put("log", entry.getLogName()).put("position", entry.getPosition()).put("timestamp", UtlTime.format(new Date(entry.getTimestamp())))
                    .put("transactionId", entry.getTransactionId()).put("entryType", entry.getEntryType().name()).put("class", entry.getSimpleClassName())
                    .put("inbound", entry.getMetadata().getIsInboundMessage()).put("outbound", entry.getMetadata().getIsOutboundMessage())
                    .put("inSeq", entry.getMetadata().getTransactionInSequenceNumber()).put("outSeq", entry.getMetadata().getTransactionOutSequenceNumber());
        }
        final IStoreObject object = obj ? entry.getObject() : null;
        if (object != null) {
            final ObjectNode fields = RogLogReader.JSON.valueToTree(object);
            if (filterUnset) {
                fields.properties().removeIf(f -> isUnset(object, f.getKey()));
            }
            node.put("objectType", object.getClass().getName()).set("object", fields);
        } else if (obj && entry.obj != null) {
            node.put("object", "not decoded: no registered factory knows '" + entry.getSimpleClassName() + "'");
        }
        out.write(writer(style).writeValueAsString(node));
    }

    private static boolean isUnset(final Object object, final String field) {
        try {
            return !(Boolean) object.getClass().getMethod("has" + Character.toUpperCase(field.charAt(0)) + field.substring(1)).invoke(object);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    private static Object value(final RogLogQueryResultSet rs, final int column) {
        final Object value = rs.getObject(column);
        return value instanceof Date ? UtlTime.format((Date) value) : value;
    }

    public static void dumpResultSetRowCsv(final RogLogQueryResultSet rs, final Writer out) throws IOException {
        out.write(UtlQueryResultFormatter.formatRow(rs, ",", UtlTableFormatter.Format.CSV));
    }

    public static void dumpResultSetRowJson(final RogLogQueryResultSet rs, final boolean meta, final boolean obj, final boolean filterUnset, final JsonPrettyPrintStyle style, final Writer out) throws IOException {
        final Map<String, Object> row = new LinkedHashMap<>();
        for (int c = 1; c <= rs.getSelectedFieldNames().size(); c++) {
            row.put(rs.getSelectedFieldNames().get(c - 1), value(rs, c));
        }
        out.write(writer(style).writeValueAsString(row));
    }

    public static void dumpResultSetRowTabular(final RogLogQueryResultSet rs, final Writer out) throws IOException {
        final List<String> cells = new ArrayList<>();
        for (int c = 1; c <= rs.getSelectedFieldNames().size(); c++) {
            cells.add(rs.getSelectedFieldNames().get(c - 1) + "=" + value(rs, c));
        }
        out.write(String.join(", ", cells) + System.lineSeparator());
    }

    /** The object fields that comparisons leave out: the comma separated names of system property nv.tlt.compare.ignore. */
    public static Set<String> loadComparisonFilter() {
        final Set<String> ignored = new HashSet<>();
        for (String name : System.getProperty("nv.tlt.compare.ignore", "").split(",")) {
            if (!name.isBlank()) {
                ignored.add(name.trim());
            }
        }
        return ignored;
    }

    private static String key(final RogLogReader.Entry entry, final Set<String> ignored, final boolean meta) {
        if (entry == null) {
            return null;
        }
        final JsonNode obj = entry.obj == null ? null : entry.obj.deepCopy();
        if (obj instanceof ObjectNode) {
            ((ObjectNode) obj).remove(ignored);
        }
        return entry.getEntryType() + " " + entry.getSimpleClassName() + " txn=" + entry.getTransactionId() + " " + obj
                + (meta ? " ts=" + entry.getTimestamp() + " " + entry.getMetadata().getIsInboundMessage() + "/" + entry.getMetadata().getIsOutboundMessage() : "");
    }

    private static void row(final BufferedWriter out, final UtlTableFormatter.Format format, final String log, final String text) throws IOException {
        final String cell = new UtlTableFormatter(true).formatColumn(null, String.class, text, format);
        switch (format) {
            case CSV :
                out.write("\"" + log + "\"," + cell);
                break;
            case HTML :
                out.write("<tr><td>" + log + "</td><td>" + cell + "</td></tr>");
                break;
            default :
                out.write(log + ": " + text);
        }
        out.newLine();
    }

    /** Walks both logs in step; writes the first limit divergent entries; true when none diverge. */
    public static boolean compareEntries(final RogLog first, final RogLog second, final Set<String> ignored, final BufferedWriter out, final int limit, final boolean meta, final boolean verbose, final UtlTableFormatter.Format format) throws IOException {
        int divergent = 0;
        try (RogLogReader a = first.createReader(); RogLogReader b = second.createReader()) {
            for (long n = 0; divergent < limit; n++) {
                final RogLogReader.Entry x = a.next(), y = b.next();
                if (x == null && y == null) {
                    break;
                }
                final boolean same = Objects.equals(key(x, ignored, meta), key(y, ignored, meta));
                if (verbose) {
                    out.write("entry " + n + (same ? " matches" : " diverges"));
                    out.newLine();
                }
                if (!same) {
                    if (divergent++ == 0) {
                        out.write("Logs diverge at entry " + n + ":");
                        out.newLine();
                    }
                    row(out, format, first.getName(), x == null ? "<end of log>" : x.toString(false));
                    row(out, format, second.getName(), y == null ? "<end of log>" : y.toString(false));
                }
            }
        }
        return divergent == 0;
    }

    /** The objects the reader's remaining Put, Update and Remove entries leave: id to "class image", last written last. */
    public static Map<String, String> state(final RogLogReader reader, final Set<String> ignored, final boolean meta) throws IOException {
        final Map<String, String> objects = new LinkedHashMap<>();
        for (RogLogReader.Entry entry; (entry = reader.next()) != null; ) {
            if (entry.getEntryType().ordinal() <= RogLogReader.Entry.Type.Remove.ordinal()) {
                objects.remove(objectId(entry));
            }
            if (entry.getEntryType().ordinal() < RogLogReader.Entry.Type.Remove.ordinal()) {
                objects.put(objectId(entry), key(entry, ignored, meta).replaceFirst("^\\w+ ", "").replaceFirst(" txn=-?\\d+", ""));
            }
        }
        return objects;
    }

    /** Compares the objects each log's Put, Update and Remove entries leave; true when they are the same. */
    public static boolean compareState(final RogLog first, final RogLog second, final Set<String> ignored, final BufferedWriter out, final boolean meta, final boolean verbose, final UtlTableFormatter.Format format) throws IOException {
        final Map<String, String> a, b;
        try (RogLogReader x = first.createReader(); RogLogReader y = second.createReader()) {
            a = state(x, ignored, meta);
            b = state(y, ignored, meta);
        }
        final Set<String> ids = new HashSet<>(a.keySet());
        ids.addAll(b.keySet());
        int divergent = 0;
        for (String id : ids) {
            final boolean same = Objects.equals(a.get(id), b.get(id));
            if (!same || verbose) {
                out.write("object " + id + (same ? " matches" : " diverges"));
                out.newLine();
            }
            if (!same) {
                divergent++;
                row(out, format, first.getName(), String.valueOf(a.get(id)));
                row(out, format, second.getName(), String.valueOf(b.get(id)));
            }
        }
        return divergent == 0;
    }

    /**
     * Writes <dir>/<name>.jar holding the logs' files under logs/ and the additional "target=source" content; its
     * manifest runs rumi on the running program's class path, so 'java -jar <archive> tools tlt' opens the logs.
     */
    public static File createExecutableArchive(final File dir, final String name, final PrintStream out, final Object unused, final List<String> additional, final RogLog[] logs) throws IOException {
        dir.mkdirs();
        final File archive = new File(dir, name + ".jar");
        final Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "com.prilavia.cli.Rumi");
        final List<String> classPath = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            classPath.add(new File(entry).toURI().toString());
        }
        manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, String.join(" ", classPath));
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(archive), manifest)) {
            for (RogLog log : logs) {
                for (String suffix : new String[] {".log", ".metadata", ".factories"}) {
                    add(jar, new File(log.getLogFile().getParentFile(), log.getName() + suffix), ARCHIVED, out);
                }
            }
            for (String pair : additional != null ? additional : new ArrayList<String>()) {
                final String[] targetSource = pair.split("=", 2);
                final Path source = new File(targetSource[1]).toPath();
                try (Stream<Path> files = Files.walk(source)) {
                    for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                        final String relative = source.getFileName().resolve(source.relativize(file)).toString();
                        add(jar, file.toFile(), new File(targetSource[0], relative).getParent().replace('\\', '/') + "/", out);
                    }
                }
            }
        }
        return archive;
    }

    private static void add(final JarOutputStream jar, final File file, final String folder, final PrintStream out) throws IOException {
        if (file.isFile()) {
            out.println("Adding " + file + " as " + folder.replaceFirst("^\\./", "") + file.getName());
            jar.putNextEntry(new JarEntry(folder.replaceFirst("^\\./", "") + file.getName()));
            Files.copy(file.toPath(), jar);
            jar.closeEntry();
        }
    }

    /** The logs of the archive this program runs from (see createExecutableArchive), extracted into dir; none outside one. */
    public static List<File> extractArchivedLogs(final PrintStream out, final File dir) throws IOException {
        final List<File> logs = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (!entry.endsWith(".jar") || !new File(entry).isFile()) {
                continue;
            }
            try (JarFile jar = new JarFile(entry)) {
                for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                    final JarEntry file = e.nextElement();
                    if (file.getName().startsWith(ARCHIVED) && !file.isDirectory()) {
                        final File target = new File(dir, file.getName().substring(ARCHIVED.length()));
                        target.getParentFile().mkdirs();
                        out.println("Extracting " + file.getName() + " to " + target);
                        Files.copy(jar.getInputStream(file), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                        if (target.getName().endsWith(".log")) {
                            logs.add(target);
                        }
                    }
                }
            }
        }
        return logs;
    }
}
