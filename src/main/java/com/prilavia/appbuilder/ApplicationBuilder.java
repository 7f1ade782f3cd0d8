/*
 * Writes the files of a new app and holds the enums and AppParams that describe it.
 * createApplication turns an AppParams into the parent POM, the system POM and config.xml, and the
 * editors in this package later read and change those files. The parent POM's groupId and rumi.*
 * properties hold the params, so AppIntrospector.loadAppParams can rebuild them. Enums are written
 * by constant name and parsed back with valueOf, while fromString accepts user input in any case.
 */
package com.prilavia.appbuilder;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Locale;

/**
 * Writes a new Rumi app (see AppLayout): the parent POM, which keeps the AppParams as properties,
 * the system module and its config.xml. Services are added by the ServiceBuilder.
 */
public class ApplicationBuilder {

    public enum EncodingType {
        QUARK, JSON;

        /** The constant named by s, in any case. */
        public static EncodingType fromString(final String s) {
            return constant(EncodingType.class, s, "encoding type");
        }
    }

    public enum MessagingProvider {
        ACTIVEMQ, KAFKA;

        /** The constant named by s, in any case. */
        public static MessagingProvider fromString(final String s) {
            return constant(MessagingProvider.class, s, "messaging provider");
        }
    }

    public enum BuildTool {
        MAVEN
    }

    /**
     * Both fromString methods use this, comparing each constant name while ignoring case, so
     * "kafka" gives KAFKA; a null or unknown s throws, e.g. "unknown encoding type 'xml' (expected
     * quark|json)".
     */
    private static <E extends Enum<E>> E constant(final Class<E> type, final String s, final String what) {
        for (final E e : type.getEnumConstants()) {
            if (e.name().equalsIgnoreCase(s)) {
                return e;
            }
        }
        throw new IllegalArgumentException("unknown " + what + " '" + s + "' (expected "
                + String.join("|", Arrays.stream(type.getEnumConstants()).map(e -> e.name().toLowerCase(Locale.ROOT)).toList()) + ")");
    }

    /**
     * What an app is made from. The app lies in targetDir, in a folder named artifactPrefix-appname,
     * unless it was read from another folder (appRoot).
     */
    @Getter
    @RequiredArgsConstructor
    public static class AppParams {
        private final String appName;
        /**
         * No getter is generated; outside this class only getAppRoot uses targetDir.
         */
        @Getter(AccessLevel.NONE)
        private final String targetDir;
        private final String packageName;
        private final String groupId;
        private final String artifactPrefix;
        private final String rumiVersion;
        private final String rumiBindingsVersion;
        private final String rumiMgmtVersion;
        private final EncodingType encodingType;
        private final MessagingProvider messagingProvider;
        private final BuildTool buildTool;
        /**
         * Not final, so the Lombok constructor leaves it out; null means the app sits at
         * targetDir/artifactId, and AppIntrospector sets it to the root it loaded from.
         */
        String appRoot;

        public String getAppRoot() {
            // With targetDir /work, prefix acme and name Orders, this gives /work/acme-orders.
            return appRoot != null ? appRoot : Paths.get(targetDir).resolve(artifactId()).toString();
        }

        String artifactId() {
            // Only the name is lower-cased: prefix Acme and name Orders give Acme-orders; this
            // names the parent POM's artifact and, with -system added, the system module's.
            return artifactPrefix + "-" + appName.toLowerCase(Locale.ROOT);
        }
    }

    public ApplicationBuilder createApplication(final AppParams p) throws Exception {
        final Path root = Paths.get(p.getAppRoot()).toAbsolutePath();
        // Nothing is written before this check, so an existing app's parent POM is never
        // overwritten.
        if (Files.exists(AppLayout.parentPom(root))) {
            throw new IllegalArgumentException("an app already exists at " + root);
        }
        // AppLayout.write creates the root folder; isApp needs rumi.app.name, and each enum is
        // written by name so that valueOf can read it back.
        AppLayout.write(AppLayout.parentPom(root), AppLayout.pomHead()
                + "    <groupId>" + p.getGroupId() + "</groupId>\n"
                + "    <artifactId>" + p.artifactId() + "</artifactId>\n"
                + "    <version>1.0-SNAPSHOT</version>\n"
                + "    <packaging>pom</packaging>\n"
                + "    <name>" + p.getAppName() + "</name>\n"
                + "    <properties>\n"
                + "        <rumi.app.name>" + p.getAppName() + "</rumi.app.name>\n"
                + "        <rumi.app.package>" + p.getPackageName() + "</rumi.app.package>\n"
                + "        <rumi.app.artifactPrefix>" + p.getArtifactPrefix() + "</rumi.app.artifactPrefix>\n"
                + "        <rumi.version>" + p.getRumiVersion() + "</rumi.version>\n"
                + "        <rumi.bindings.version>" + p.getRumiBindingsVersion() + "</rumi.bindings.version>\n"
                + "        <rumi.mgmt.version>" + p.getRumiMgmtVersion() + "</rumi.mgmt.version>\n"
                + "        <rumi.encoding>" + p.getEncodingType() + "</rumi.encoding>\n"
                + "        <rumi.messaging>" + p.getMessagingProvider() + "</rumi.messaging>\n"
                + "        <rumi.buildTool>" + p.getBuildTool() + "</rumi.buildTool>\n"
                + "    </properties>\n"
                + "    <modules>\n"
                + "        <module>" + AppLayout.SYSTEM + "</module>\n"
                + "    </modules>\n"
                + "</project>\n");
        // Refers to the parent with the same groupId, artifactId and 1.0-SNAPSHOT version.
        AppLayout.write(AppLayout.systemPom(root), AppLayout.pomHead()
                + AppLayout.parentRef(p.getGroupId(), p.artifactId())
                + "    <artifactId>" + p.artifactId() + "-" + AppLayout.SYSTEM + "</artifactId>\n"
                + "    <dependencies>\n"
                + "    </dependencies>\n"
                + "</project>\n");
        // The one bus takes the lower-cased app name and the provider and encoding names, e.g.
        // orders, KAFKA, JSON; the empty services and profiles elements can later serve as
        // fragment scopes.
        AppLayout.write(AppLayout.configXml(root), AppLayout.XML_DECLARATION
                + "<config name=\"" + p.getAppName() + "\">\n"
                + "    <buses>\n"
                + "        <bus name=\"" + p.getAppName().toLowerCase(Locale.ROOT) + "\" provider=\"" + p.getMessagingProvider()
                + "\" encoding=\"" + p.getEncodingType() + "\"/>\n"
                + "    </buses>\n"
                + "    <services>\n"
                + "    </services>\n"
                + "    <profiles>\n"
                + "    </profiles>\n"
                + "</config>\n");
        // Returns itself so that a newServiceBuilder call can follow in the same chain.
        return this;
    }

    public ServiceBuilder newServiceBuilder() {
        return new ServiceBuilder();
    }
}
