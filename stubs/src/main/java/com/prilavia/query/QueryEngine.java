// Stand-in for the platform's query engine API: the settings shared by its engines.
package com.prilavia.query;

public interface QueryEngine {

    /** When an engine builds the indexes it is asked to create. */
    enum BackgroundIndexingPolicy {
        /** An index is filled as soon as it is created. */
        FLUSH_ON_CREATE
    }
}
