// Stand-in for the platform's server monitoring heartbeat data (rumi stubs): the factory that decodes heartbeat entries (class SrvMonHeartbeatMessage).
package com.prilavia.server.mon;

import com.prilavia.ods.IStoreObjectFactory;

import java.util.Properties;

public final class SrvMonFactory {

    private SrvMonFactory() {
    }

    public static IStoreObjectFactory create(final Properties props) {
        return IStoreObjectFactory.of(SrvMonHeartbeatMessage.class);
    }
}
