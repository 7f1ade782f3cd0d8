// Stand-in for the platform's log query engine implementation (com.prilavia.rog.impl.log.RogLogQueryEngineImpl):
// the engine RogLogFactory makes, with its plans, the types its logs hold and their field resolver.
package com.prilavia.rog.impl.log;

import com.prilavia.rog.log.RogLogQuery;
import com.prilavia.rog.log.RogLogQueryEngine;
import com.prilavia.rog.log.RogLogQueryResultSet;

import java.util.Collection;

public final class RogLogQueryEngineImpl extends RogLogQueryEngine {
    @Override
    public RogLogQueryResultSet execute(final RogLogQuery query) {
        return planned(query, super.execute(query));
    }

    /** The classes of the objects in the open logs. */
    public Collection<Class<?>> getTypes() {
        return types();
    }

    public RogLogQueryFieldResolver getQueryFieldResolver(final Class<?> recordType) {
        return new RogLogQueryFieldResolver(this);
    }
}
