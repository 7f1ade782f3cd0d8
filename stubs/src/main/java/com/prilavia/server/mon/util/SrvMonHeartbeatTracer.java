// Stand-in for the platform's heartbeat tracer (rumi stubs): prints a heartbeat section by section, as its trace
// flags say, through the formatters of the project's own StatsReader (Sys, Threads, Pools, Apps).
package com.prilavia.server.mon.util;

import com.prilavia.server.mon.SrvMonAppStats;
import com.prilavia.server.mon.SrvMonHeartbeatMessage;
import com.prilavia.tools.StatsReader;

public class SrvMonHeartbeatTracer {

    private final StatsReader.Sys sys = new StatsReader.Sys();
    private final StatsReader.Threads threads = new StatsReader.Threads();
    private final StatsReader.Pools pools = new StatsReader.Pools();
    private final StatsReader.Apps apps = new StatsReader.Apps();
    private boolean filterAdminApps = true;
    private boolean traceSysStats = true, traceAppStats = true, traceThreadStats = true, traceUserStats = true, tracePoolStats = true;

    public void setFilterAdminApps(final boolean filterAdminApps) {
        this.filterAdminApps = filterAdminApps;
    }

    public void setTraceSysStats(final boolean traceSysStats) {
        this.traceSysStats = traceSysStats;
    }

    public void setTraceAppStats(final boolean traceAppStats) {
        this.traceAppStats = traceAppStats;
    }

    public void setTraceThreadStats(final boolean traceThreadStats) {
        this.traceThreadStats = traceThreadStats;
    }

    public void setTraceUserStats(final boolean traceUserStats) {
        this.traceUserStats = traceUserStats;
    }

    public void setTracePoolStats(final boolean tracePoolStats) {
        this.tracePoolStats = tracePoolStats;
    }

    /** Heartbeats carry no admin-client figures, so there is nothing for this flag to leave out. */
    public void setTraceAdminClientStats(final boolean traceAdminClientStats) {
    }

    /**
     * Appends the sections that are on. The app sections keep each app's previous figures, so every heartbeat must
     * come through here in order; an app prints from its second heartbeat on. Without app stats but with user stats
     * only each app's user stats print; with app stats but without user stats the user block is cut out.
     */
    public void printStats(final SrvMonHeartbeatMessage message, final StringBuilder sb) {
        if (traceSysStats) {
            sb.append("\n[System Stats]\n");
            sys.formatForPrint(message.getCollectionStartWallTime(), message.getServerName(), message.getServerPid(), message.getAppsInfo().length,
                    message.getSysStats(), message.getCollectionEndTime() - message.getCollectionStartTime(), sb);
        }
        if (traceThreadStats) {
            sb.append("\n[Thread Stats]\n");
            threads.formatForPrint(message.getSysStats(), sb);
        }
        if (tracePoolStats) {
            sb.append("\n[Pool Stats]\n");
            pools.formatForPrint(message.getPoolStatsIterator(), sb);
        }
        if (traceAppStats || traceUserStats) {
            sb.append("\n");
            for (SrvMonAppStats app : message.getAppsStats()) {
                if (filterAdminApps && app.isAdmin()) {
                    continue;
                }
                final int start = sb.length();
                apps.formatForPrint(traceAppStats ? null : StatsReader.Apps.EntityType.UserStat, null, app, message.getCollectionStartWallTime(), sb);
                final int user = traceUserStats ? -1 : sb.indexOf("\n[App (" + app.getAppName() + ") User Stats]", start);
                if (user >= 0) {
                    final int next = sb.indexOf("\n[App (", user + 1);
                    sb.delete(user, next < 0 ? sb.length() : next);
                }
            }
        }
    }
}
