package com.prilavia.appbuilder;

import com.prilavia.appbuilder.model.HandlerDef;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads the @EventHandler methods of a service's Main.java. */
public final class HandlerIntrospector {
    private HandlerIntrospector() {}

    /** An @EventHandler annotation, other annotations, modifiers, then return type (1), name (2) and parameters (3). */
    static final Pattern HANDLER = Pattern.compile("@EventHandler\\b(?:\\([^)]*\\))?\\s+(?:@\\w+(?:\\([^)]*\\))?\\s+)*"
        + "(?:(?:public|protected|private|static|final|synchronized)\\s+)*([\\w.$<>\\[\\]?]+)\\s+(\\w+)\\s*\\(([^)]*)\\)");

    public static List<HandlerDef> listHandlers(final Path root, final String service) throws Exception {
        final Path main = mainJava(root, service);
        final List<HandlerDef> out = new ArrayList<>();
        if (main == null) {
            return out;
        }
        final String src = Files.readString(main);
        final Matcher m = HANDLER.matcher(src);
        while (m.find()) {
            final String[] params = m.group(3).trim().split(",");
            // The message type is the first parameter's type: its words but the last (the name) and any final or annotation.
            final String first = params[0].replaceAll("@\\w+|\\bfinal\\b", "").trim();
            final String type = first.substring(0, first.lastIndexOf(' ') + 1).trim();
            final int line = 1 + (int) src.substring(0, m.start(2)).chars().filter(c -> c == '\n').count();
            out.add(new HandlerDef(m.group(2), type.isEmpty() ? null : type, m.group(1), line));
        }
        return out;
    }

    public static HandlerDef getHandler(final Path root, final String service, final String method) throws Exception {
        return listHandlers(root, service).stream().filter(h -> h.getMethodName().equals(method)).findFirst().orElse(null);
    }

    /** The service's Main.java, or null when it has none; throws when the app has no such service. */
    static Path mainJava(final Path root, final String service) throws Exception {
        final Path main = AppLayout.mainJava(root, requireService(root, service));
        return Files.isRegularFile(main) ? main : null;
    }

    /** The service's name as stored, matched in any case; throws when the app has no such service. */
    static String requireService(final Path root, final String service) throws Exception {
        return ServiceIntrospector.serviceNames(root).stream().filter(service::equalsIgnoreCase).findFirst()
            .orElseThrow(() -> new IllegalArgumentException("no such service: " + service));
    }
}
