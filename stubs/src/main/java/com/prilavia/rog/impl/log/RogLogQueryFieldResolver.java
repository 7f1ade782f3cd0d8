// Stand-in for the platform's query field resolver (com.prilavia.rog.impl.log.RogLogQueryFieldResolver): the fields a
// query can name on a type of the open logs: the entry's own, then the type's bean properties.
package com.prilavia.rog.impl.log;

import com.prilavia.query.QueryException;
import com.prilavia.query.index.IdxField;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.List;

public final class RogLogQueryFieldResolver {
    private final RogLogQueryEngineImpl engine;

    RogLogQueryFieldResolver(RogLogQueryEngineImpl engine) {
        this.engine = engine;
    }

    /**
     * Describes the type a field handle names: a class of the open logs given by its full name, or by its simple name
     * (the default package settles which when several share it).
     */
    public void describeFields(IdxField<?, ?> named, StringBuffer out) throws QueryException {
        final String name = named.getName().replace('/', '.');
        final List<Class<?>> matches = new ArrayList<>();
        for (Class<?> type : engine.getTypes()) {
            if (type.getName().equals(name) || type.getSimpleName().equals(name)) {
                matches.add(type);
            }
        }
        if (matches.size() > 1 && engine.getDefaultPackage() != null) {
            matches.removeIf(type -> type.getPackage() != engine.getDefaultPackage());
        }
        if (matches.size() != 1) {
            throw new QueryException(matches.isEmpty() ? "no type '" + name + "' in the open logs" : "'" + name + "' is ambiguous, " + matches + "; set a default package with SCHEMA");
        }
        out.append(matches.get(0).getName()).append(":\n  entry fields: timestamp, transactionId, simpleClassName, entryType");
        try {
            for (PropertyDescriptor p : Introspector.getBeanInfo(matches.get(0), Object.class).getPropertyDescriptors()) {
                if (p.getReadMethod() != null) {
                    out.append("\n  ").append(p.getName()).append(": ").append(p.getPropertyType().getSimpleName());
                }
            }
        } catch (IntrospectionException e) {
            throw new QueryException(e.getMessage());
        }
    }
}
