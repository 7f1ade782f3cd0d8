// Stand-in for the platform's server monitoring heartbeat data (rumi stubs): the heartbeat factory under the name the dump commands register (same as SrvMonFactory).
package com.prilavia.server.mon;

import com.prilavia.ods.IStoreObjectFactory;

import java.util.Properties;

public final class SrvMonHeartbeatFactory {

    private SrvMonHeartbeatFactory() {
    }

    public static IStoreObjectFactory create(final Properties props) {
        return SrvMonFactory.create(props);
    }
}
