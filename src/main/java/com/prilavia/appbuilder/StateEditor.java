/*
 * Edits a service's state entities by handing MessageEditor's shared add and remove the tag
 * "entity" and the service's state.xml, after requireService has resolved the service name. With
 * dry set, the returned ChangeSet only describes the plan.
 */
package com.prilavia.appbuilder;

import com.prilavia.appbuilder.model.ChangeSet;
import com.prilavia.appbuilder.model.FieldDef;

import java.nio.file.Path;
import java.util.List;

/** Adds and removes X-ADML state entities in a service's state.xml. */
public final class StateEditor {
    private StateEditor() {}

    public static ChangeSet addStateEntity(final Path root, final String service, final String name, final List<FieldDef> fields,
                                           final boolean dry) throws Exception {
        // add takes the path function and resolves the file from root itself.
        return MessageEditor.add(root, HandlerIntrospector.requireService(root, service), AppLayout::stateXml, "entity", name,
            fields, dry);
    }

    public static ChangeSet removeStateEntity(final Path root, final String service, final String name, final boolean dry)
        throws Exception {
        return MessageEditor.remove(AppLayout.stateXml(root, HandlerIntrospector.requireService(root, service)), "entity", name, dry);
    }
}
