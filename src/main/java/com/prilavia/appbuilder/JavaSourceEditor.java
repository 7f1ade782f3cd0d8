/*
 * Changes a service's Main.java as plain text, using the HANDLER pattern from HandlerIntrospector
 * to find methods. addHandler appends a method before the file's last closing brace. removeHandler
 * cuts out the matched method from the start of its annotation line to the end of the line that
 * holds its closing brace. Both methods use requireMain, so an unknown service or one with no
 * Main.java throws before anything is read. In a dry run the file is left alone, but the ChangeSet
 * still names it.
 */
package com.prilavia.appbuilder;

import com.prilavia.appbuilder.model.ChangeSet;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;

/** Adds and removes @EventHandler methods in a service's Main.java. */
public final class JavaSourceEditor {
    private JavaSourceEditor() {}

    /** Inserts the handler before the class's closing brace; body null gives a TODO body. */
    public static ChangeSet addHandler(final Path root, final String service, final String method, final String messageType,
                                       final String body, final boolean dry) throws Exception {
        final Path main = requireMain(root, service);
        if (HandlerIntrospector.getHandler(root, service, method) != null) {
            throw new IllegalArgumentException("handler already exists: " + method);
        }
        final String src = Files.readString(main);
        // The last closing brace in the file is taken to close the class, so the new method goes
        // after every existing member.
        final int close = src.lastIndexOf('}');
        if (close < 0) {
            throw new IllegalArgumentException("no class body in " + main);
        }
        // A multi-line body is indented by replacing each newline with a newline and eight spaces,
        // e.g. "a();\nb();" becomes two lines at method-body depth.
        final String code = body == null || body.isBlank() ? "// TODO" : body.strip();
        final String text = src.substring(0, close).stripTrailing() + "\n\n    @EventHandler\n    public void " + method
            + "(" + messageType + " message) {\n        " + code.replace("\n", "\n        ") + "\n    }\n" + src.substring(close);
        return write(main, text, dry);
    }

    /** Removes the handler's annotation, method and one blank line before it. */
    public static ChangeSet removeHandler(final Path root, final String service, final String method, final boolean dry)
        throws Exception {
        final Path main = requireMain(root, service);
        final String src = Files.readString(main);
        final Matcher m = HandlerIntrospector.HANDLER.matcher(src);
        while (m.find()) {
            if (m.group(2).equals(method)) {
                // start is the first character of the annotation's line; if that line follows a
                // blank line ("\n\n" just before start), moving start back one character drops the
                // blank line as well.
                int start = src.lastIndexOf('\n', m.start()) + 1;
                if (src.startsWith("\n\n", start - 2)) {
                    start--;
                }
                // The body brace is the first '{' after the parameter list; end is the newline
                // after its matching '}', so the cut includes that line break, or runs to the end
                // of the file if there is none.
                final int end = src.indexOf('\n', blockEnd(src, src.indexOf('{', m.end())));
                return write(main, src.substring(0, start) + src.substring(end < 0 ? src.length() : end + 1), dry);
            }
        }
        throw new IllegalArgumentException("no handler " + method + " on service " + service);
    }

    /** The index of the brace closing the block opened at open, skipping comments and string and char literals. */
    private static int blockEnd(final String src, final int open) {
        // Depth becomes 1 at the opening brace, and the match is the brace that brings it back to
        // 0.
        int depth = 0;
        for (int i = open; i < src.length(); i++) {
            final char c = src.charAt(i);
            if (c == '/' && src.startsWith("//", i)) {
                i = src.indexOf('\n', i);
            } else if (c == '/' && src.startsWith("/*", i)) {
                i = src.indexOf("*/", i);
                i += i < 0 ? 0 : 1;
            } else if (c == '"' || c == '\'') {
                // Skips to the closing quote of a literal, stepping over each escaped character so
                // that "\"" or '\'' do not end the literal early.
                while (src.charAt(++i) != c) {
                    if (src.charAt(i) == '\\') {
                        i++;
                    }
                }
            } else if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                return i;
            }
            // An unclosed comment sets i to -1, which ends the scan and reaches the exception
            // below.
            if (i < 0) {
                break;
            }
        }
        throw new IllegalArgumentException("unbalanced braces in handler body");
    }

    private static Path requireMain(final Path root, final String service) throws Exception {
        final Path main = HandlerIntrospector.mainJava(root, service);
        if (main == null) {
            throw new IllegalArgumentException("service " + service + " has no Main.java");
        }
        return main;
    }

    private static ChangeSet write(final Path file, final String text, final boolean dry) throws Exception {
        if (!dry) {
            Files.writeString(file, text);
        }
        final ChangeSet cs = new ChangeSet();
        cs.getFilesModified().add(file);
        return cs;
    }
}
