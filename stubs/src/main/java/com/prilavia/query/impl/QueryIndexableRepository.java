// Stand-in for the platform's indexable repository (com.prilavia.query.impl.QueryIndexableRepository).
package com.prilavia.query.impl;

import com.prilavia.query.index.IdxIndex;

import java.util.Collection;

public interface QueryIndexableRepository {
    Collection<IdxIndex<?, ?>> getIndexes();

    /** Indexes are built when made, so they are always up to date. */
    boolean isLiveIndexingUpToDate();
}
