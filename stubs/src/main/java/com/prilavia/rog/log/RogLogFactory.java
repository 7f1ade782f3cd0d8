// Stand-in for the platform's transaction log factory (rumi stubs).
package com.prilavia.rog.log;

import java.util.Properties;

public final class RogLogFactory {

    private RogLogFactory() {
    }

    /** A log named name in the folder of property storeRoot (the current one when unset). */
    public static RogLog createLog(final String name, final Properties props) {
        return new RogLog(name, props);
    }

    public static RogLogQueryEngine createQueryEngine() {
        return new com.prilavia.rog.impl.log.RogLogQueryEngineImpl();
    }
}
