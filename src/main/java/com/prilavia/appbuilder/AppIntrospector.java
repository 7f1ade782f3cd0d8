package com.prilavia.appbuilder;

import com.prilavia.appbuilder.ApplicationBuilder.AppParams;
import com.prilavia.appbuilder.ApplicationBuilder.BuildTool;
import com.prilavia.appbuilder.ApplicationBuilder.EncodingType;
import com.prilavia.appbuilder.ApplicationBuilder.MessagingProvider;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Finds Rumi apps on disk and reads back the AppParams they were made from. */
public final class AppIntrospector {
    private AppIntrospector() {}

    /** The roots of the apps under a folder (itself included), sorted; the search does not enter an app. */
    public static List<Path> listRumiApps(final Path under) throws IOException {
        final List<Path> apps = new ArrayList<>();
        Files.walkFileTree(under, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(final Path dir, final BasicFileAttributes attrs) {
                if (isApp(dir)) {
                    apps.add(dir);
                    return FileVisitResult.SKIP_SUBTREE;
                }
                return FileVisitResult.CONTINUE;
            }
        });
        Collections.sort(apps);
        return apps;
    }

    static boolean isApp(final Path dir) {
        try {
            return Files.isRegularFile(AppLayout.parentPom(dir))
                    && AppLayout.pomProperties(AppLayout.parentPom(dir)).containsKey("rumi.app.name");
        } catch (Exception e) {
            return false; // a pom.xml that does not parse is not an app's
        }
    }

    /** The params of the app at root, whose getAppRoot() gives root back. */
    public static AppParams loadAppParams(final Path root) throws Exception {
        if (!isApp(root)) {
            throw new IllegalArgumentException("not a Rumi app: " + root);
        }
        final Map<String, String> props = AppLayout.pomProperties(AppLayout.parentPom(root));
        final String groupId = AppLayout.children(AppLayout.readXml(AppLayout.parentPom(root)).getDocumentElement(), "groupId")
                .get(0).getTextContent().trim();
        final Path parent = root.toAbsolutePath().getParent();
        final AppParams params = new AppParams(props.get("rumi.app.name"), parent.toString(), props.get("rumi.app.package"), groupId,
                props.get("rumi.app.artifactPrefix"), props.get("rumi.version"), props.get("rumi.bindings.version"),
                props.get("rumi.mgmt.version"), EncodingType.valueOf(props.get("rumi.encoding")),
                MessagingProvider.valueOf(props.get("rumi.messaging")), BuildTool.valueOf(props.get("rumi.buildTool")));
        params.appRoot = root.toAbsolutePath().toString();
        return params;
    }
}
