// Stand-in for the platform's transaction stats: the factory that decodes a stats log's entries.
package com.prilavia.aep.mon.txnstats;

import com.prilavia.ods.IStoreObjectFactory;

import java.util.Properties;

public final class AepMonTxnStatsFactory {

    private AepMonTxnStatsFactory() {
    }

    public static IStoreObjectFactory create(final Properties props) {
        return IStoreObjectFactory.of(AepMonTransactionStatsMessage.class);
    }
}
