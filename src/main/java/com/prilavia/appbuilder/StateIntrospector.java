/*
 * Reads a service's state.xml through MessageIntrospector.read, resolving the service with
 * requireService; each call re-reads the file, and a missing file gives empty lists.
 */
package com.prilavia.appbuilder;

import com.prilavia.appbuilder.model.EntityDef;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

/** Reads the X-ADML state entities and collections of a service's state.xml. */
public final class StateIntrospector {
    private StateIntrospector() {}

    public static List<EntityDef> listStateEntities(final Path root, final String service) throws Exception {
        return MessageIntrospector.read(AppLayout.stateXml(root, HandlerIntrospector.requireService(root, service)), "entity",
            EntityDef::new);
    }

    public static EntityDef getStateEntity(final Path root, final String service, final String name) throws Exception {
        // Takes the first exact, case-sensitive name match, or null.
        return listStateEntities(root, service).stream().filter(e -> e.getName().equals(name)).findFirst().orElse(null);
    }

    /** The names of the service's state collections. */
    public static List<String> listCollections(final Path root, final String service) throws Exception {
        // Collections are parsed as EntityDef only to reach their names, so their type attribute
        // and other details are dropped.
        return MessageIntrospector.read(AppLayout.stateXml(root, HandlerIntrospector.requireService(root, service)), "collection",
            EntityDef::new).stream().map(EntityDef::getName).collect(Collectors.toList());
    }
}
