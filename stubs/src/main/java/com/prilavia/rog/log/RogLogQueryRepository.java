// Stand-in for the platform's queryable log repository (rumi stubs): what a RogLogQueryEngine queries.
package com.prilavia.rog.log;

public class RogLogQueryRepository extends RogLogRepository {

    RogLogQueryRepository(final RogLog log) {
        super(log);
    }
}
