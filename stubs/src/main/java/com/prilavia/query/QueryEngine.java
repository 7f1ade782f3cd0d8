// Stand-in for the platform's query engine API: the settings shared by its engines.
package com.prilavia.query;

public interface QueryEngine {

    /** When an engine builds the indexes it is asked to create. */
    enum BackgroundIndexingPolicy {
        /** An index is filled as soon as it is created. */
        FLUSH_ON_CREATE,
        /** Queries scan while an index is built. */
        FLUSH_NEVER,
        /** A query waits for the indexes it can use. */
        FLUSH_ON_USE,
        /** A query waits for all indexing. */
        FLUSH_ON_QUERY
    }
}
