/*
 * Renders one server heartbeat as a multi-section text report, and keeps per-entity history
 * between heartbeats so each section can show changes since the previous one. printStats is the
 * single entry point. It writes the system lines through Sys, which holds no state, then the
 * per-thread table through Threads, the pool table through Pools, and one block per application
 * through Apps. Threads keys its history by thread id, Pools by pool key and Apps by application
 * name; each new entry is stamped with the sample that created it, so its first deltas are 0.
 * Pools and Apps lock their maps around lookups and inserts, while Threads updates its map without
 * a lock. Rates divide counts by millisecond spans taken from the heartbeat's wall-clock start
 * time and scale by 1000 to give per-second figures; static helpers at the end shorten byte
 * counts, counters and nanosecond times and print latency series.
 */
package com.prilavia.tools;

import com.prilavia.lang.XIterator;
import com.prilavia.lang.XLinkedHashMap;
import com.prilavia.lang.XString;
import com.prilavia.server.mon.SrvMonAppBusBindingStats;
import com.prilavia.server.mon.SrvMonAppEngineStats;
import com.prilavia.server.mon.SrvMonAppEventMultiplexerFeederQueueStats;
import com.prilavia.server.mon.SrvMonAppEventMultiplexerStats;
import com.prilavia.server.mon.SrvMonAppStats;
import com.prilavia.server.mon.SrvMonAppStoreBindingICRSenderStats;
import com.prilavia.server.mon.SrvMonAppStoreBindingPersisterStats;
import com.prilavia.server.mon.SrvMonAppStoreBindingStats;
import com.prilavia.server.mon.SrvMonDisruptorStats;
import com.prilavia.server.mon.SrvMonHeartbeatMessage;
import com.prilavia.server.mon.SrvMonIntHistogram;
import com.prilavia.server.mon.SrvMonIntSeries;
import com.prilavia.server.mon.SrvMonPoolStats;
import com.prilavia.server.mon.SrvMonSysGCCollectorStats;
import com.prilavia.server.mon.SrvMonSysIndividualThreadStats;
import com.prilavia.server.mon.SrvMonSysStats;
import com.prilavia.server.mon.SrvMonUserCounterStat;
import com.prilavia.server.mon.SrvMonUserGaugeStat;
import com.prilavia.server.mon.SrvMonUserSeriesStat;
import com.prilavia.server.mon.SrvMonUserStats;
import com.prilavia.server.mon.SrvMonUtil;

import java.text.NumberFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Turns server heartbeat messages into a text report. Each section keeps the previous sample so it
 * can print deltas next to cumulative values. Entries are added as they appear; only threads are
 * ever removed.
 */
final public class StatsReader {

    /**
     * Stateless formatting of the server-wide lines; nothing here depends on earlier heartbeats.
     */
    public static final class Sys
    {
        /**
         * Static, like the other line writers in Sys, so each can be called on its own; the
         * instance method formatForPrint only chains them. The caller supplies appCount, which
         * printStats takes from the length of the heartbeat's app info array, not from the app
         * stats array it later iterates.
         */
        public static final void formatGeneralInfoForPrint(long collectionStartWallTime, String serverName, String serverPid, int appCount, long collectionElapsedTime, StringBuilder sb)
        {
            // The wall time is epoch milliseconds for Date. The elapsed collection time is printed
            // as given, with an ns label.
            sb.append(String.format("%s '%s' server (pid=%s) %d apps (collection time=%d ns)", new Date(collectionStartWallTime), serverName, serverPid, appCount, collectionElapsedTime)).append("\n");
        }

        /**
         * One line with the processor count and the load average, which %.2f rounds half-up to two
         * decimals in the default locale; 4 processors with a load of 1.236 print as '4 processors
         * load average: 1.24'.
         */
        public static final void formatSystemInfoForPrint(SrvMonSysStats stats, StringBuilder sb)
        {
            sb.append(String.format("System: %d processors load average: %.2f", stats.getAvailableProcessors(), stats.getSystemLoadAverage())).append("\n");
        }

        /**
         * In this format each value comes before its label, so a heap with 256M initial and 1.5G
         * used reads 'HEAP 256M init 1.5G used ...'. All eight sizes go through memToStr, so
         * anything under one kibibyte shows as 0K.
         */
        public static final void formatMemoryInfoForPrint(SrvMonSysStats stats, StringBuilder sb)
        {
            sb.append(String.format(
                "Memory: HEAP %s init %s used %s commit %s max  NON-HEAP %s init %s used %s commit %s max",

                StatsReader.memToStr(stats.getMemoryStats().getHeapUsage().getInit()),
                StatsReader.memToStr(stats.getMemoryStats().getHeapUsage().getUsed()),
                StatsReader.memToStr(stats.getMemoryStats().getHeapUsage().getCommitted()),
                StatsReader.memToStr(stats.getMemoryStats().getHeapUsage().getMax()),

                StatsReader.memToStr(stats.getMemoryStats().getNonHeapUsage().getInit()),
                StatsReader.memToStr(stats.getMemoryStats().getNonHeapUsage().getUsed()),
                StatsReader.memToStr(stats.getMemoryStats().getNonHeapUsage().getCommitted()),
                StatsReader.memToStr(stats.getMemoryStats().getNonHeapUsage().getMax())
            )).append("\n");
        }

        /**
         * Live, daemon and peak thread counts are printed exactly as reported. Unlike the
         * per-thread table, no earlier value is kept here, so this line has no delta.
         */
        public static final void formatThreadInfoForPrint(SrvMonSysStats stats, StringBuilder sb)
        {
            sb.append(String.format("Threads: %d total (%d daemon) %d peak",
                stats.getThreadStats().getThreadCount(),
                stats.getThreadStats().getDaemonThreadCount(),
                stats.getThreadStats().getPeakThreadCount())).append("\n");
        }

        /**
         * The compiler name goes through %s, so a null name prints as the text null. The total
         * compilation time is printed as given, with an ms label.
         */
        public static final void formatJITInfoForPrint(SrvMonSysStats stats, StringBuilder sb)
        {
            sb.append(String.format("JIT: %s, time: %d ms", stats.getJitStats().getName(), stats.getJitStats().getTotalCompilationTime())).append("\n");
        }

        public static final void formatGCInfoForPrint(SrvMonSysStats stats, StringBuilder sb)
        {
            // One count-and-time pair per collector, in the order supplied. With no collectors,
            // only the newline is written.
            for(SrvMonSysGCCollectorStats collectorStats : stats.getGcStats().getCollectorsStats()) {
                // The leading space separates collectors. Nothing precedes them on the line, so
                // two collectors give ' [3 45 ms] [1 120 ms]', which starts with a space.
                sb.append(String.format(" [%d %d ms]", collectorStats.getCollectionCount(), collectorStats.getCollectionTime()));
            }
            sb.append("\n");
        }

        /**
         * Sections are appended in a fixed order, and the same builder is returned for chaining.
         */
        public final StringBuilder formatForPrint(long collectionStartWallTime, String serverName, String serverPid, int appCount, SrvMonSysStats stats,  long collectionElapsedTime, StringBuilder sb)
        {
            // The general line comes first so the section opens with the collection start time and
            // the server identity. The system, memory, thread, JIT and GC lines follow, one line
            // each.
            formatGeneralInfoForPrint(collectionStartWallTime, serverName, serverPid, appCount, collectionElapsedTime, sb);
            formatSystemInfoForPrint(stats, sb);
            formatMemoryInfoForPrint(stats, sb);
            formatThreadInfoForPrint(stats, sb);
            formatJITInfoForPrint(stats, sb);
            formatGCInfoForPrint(stats, sb);

            return sb;
        }
    }

    /**
     * Per-thread CPU and user times across heartbeats, keyed by thread id. Unlike Pools and Apps,
     * this class reads and changes its map without taking any lock.
     */
    public static final class Threads
    {
        /**
         * Last holds the previous sample's times and Current the latest. exists records whether
         * the thread was in the latest sample.
         */
        private final class ThreadStats
        {
            /**
             * Also the key in threadsStats; it is fixed for the entry's whole life.
             */
            private final long id;
            /**
             * Taken only from the sample that created the entry. stamp never updates it, so a
             * thread renamed later keeps printing its first name.
             */
            private final String name;
            /**
             * Unlike the name, the state is replaced on every stamp and always shows the latest
             * value.
             */
            private String state;
            /**
             * Zero until the first stamp. The creating call always runs stamp straight after
             * construction, so this zero is never printed.
             */
            private long cpuTimeLast;
            private long usrTimeLast;
            /**
             * Passed to nanoTimeToStr when printed, so these times are treated as nanoseconds.
             */
            private long cpuTimeCurrent;
            private long usrTimeCurrent;
            /**
             * False after construction and after clearExists. Only stamp sets it true, and the
             * sweep in formatForPrint drops every entry still false.
             */
            private boolean exists;

            /**
             * Takes the id and name once, and init then fills the Current times and the state. The
             * Last fields and exists keep their default values until stamp runs.
             */
            ThreadStats(SrvMonSysIndividualThreadStats individualThreadStats)
            {
                this.id = individualThreadStats.getId();
                this.name = individualThreadStats.getName();
                init(individualThreadStats);
            }

            /**
             * Writes only the Current times and the state, never Last or exists. That suits the
             * constructor, but later samples must go through stamp so the previous values are
             * saved first.
             */
            private final void init(SrvMonSysIndividualThreadStats individualThreadStats)
            {
                this.cpuTimeCurrent = individualThreadStats.getCpuTime();
                this.usrTimeCurrent = individualThreadStats.getUsrTime();
                this.state = individualThreadStats.getState();
            }

            /**
             * Part of the mark phase in formatForPrint. Without it a vanished thread would keep
             * exists true from its last stamp and would never be removed.
             */
            final void clearExists()
            {
                this.exists = false;
            }

            /**
             * Order matters: the Current values move to Last before being replaced, otherwise
             * every delta would be 0.
             */
            final void stamp(SrvMonSysIndividualThreadStats individualThreadStats)
            {
                this.cpuTimeLast = cpuTimeCurrent;
                this.cpuTimeCurrent = individualThreadStats.getCpuTime();

                this.usrTimeLast = usrTimeCurrent;
                this.usrTimeCurrent = individualThreadStats.getUsrTime();

                this.state = individualThreadStats.getState();

                // Marks the entry as seen in this sample, so the sweep keeps it.
                this.exists = true;
            }
        }

        /**
         * Thread id to tracked times. Entries for threads gone from a sample are removed during
         * formatForPrint.
         */
        private final Map<Long, ThreadStats> threadsStats = new HashMap<Long, ThreadStats>();

        /**
         * Labels only: the row format in formatForPrint has its own field widths, so changing or
         * adding a column means editing both format strings.
         */
        private final void formatHeaderForPrint(StringBuilder sb)
        {
            sb.append(String.format("%-5s %-5s %-5s %-5s %-5s %-5s %-6s %-15s %s",
                "ID", "CPU", "CPU%", "USER%", "DCPU", "DCPU%", "DUSER%", "STATE", "NAME")).append("\n");
        }

        /**
         * Rows come out in HashMap iteration order, not sorted by id or by CPU time. The header is
         * written even when the sample lists no threads; in that case every tracked entry is swept
         * and only the header remains.
         */
        public final StringBuilder formatForPrint(SrvMonSysStats stats, StringBuilder sb)
        {
            formatHeaderForPrint(sb);

            // Mark phase: every tracked thread starts as absent, and stamp marks the ones present
            // in this sample.
            for(ThreadStats threadStats : threadsStats.values()) {
                threadStats.clearExists();
            }

            // Totals cover only threads in this sample and serve as denominators for the
            // percentage columns.
            long totalCpuTime = 0L;
            // Sum of each present thread's delta. A thread seen for the first time adds 0, because
            // stamp leaves its Last and Current equal.
            long totalDeltaCpuTime = 0L;
            // Declared outside the loops so the same variable serves both the lookup loop and the
            // sweep.
            ThreadStats threadStats;
            for(SrvMonSysIndividualThreadStats individualThreadStats : stats.getThreadStats().getIndividualThreadStats()) {
                // Threads are matched by id across samples, so a reused id continues the old
                // entry's times.
                threadStats = threadsStats.get(individualThreadStats.getId());
                if(threadStats == null) {
                    // The assignment inside put both stores the new entry and leaves it in
                    // threadStats for the stamp that follows.
                    threadsStats.put(individualThreadStats.getId(), threadStats = new ThreadStats(individualThreadStats));
                }
                // stamp also runs for entries created just above. It copies the values init just
                // read into the Last fields and then rereads the same sample, so a thread's deltas
                // are 0 on the sample where it first appears.
                threadStats.stamp(individualThreadStats);
                // Read after stamp, so these are the new sample's cumulative value and this
                // interval's delta.
                totalCpuTime += threadStats.cpuTimeCurrent;
                totalDeltaCpuTime += threadStats.cpuTimeCurrent - threadStats.cpuTimeLast;
            }

            // Sweep phase: threads missing from this sample are dropped, so they are neither
            // printed nor counted next time.
            for(Iterator<ThreadStats> iterator = threadsStats.values().iterator(); iterator.hasNext(); ) {
                // Removal goes through the iterator, which is the way to drop entries from a
                // HashMap's values view while walking it without a
                // ConcurrentModificationException.
                if(!(threadStats = iterator.next()).exists) {
                    iterator.remove();
                }
            }

            // Whole-number percentages and deltas, declared once and reused for each row.
            long cpuTimePct;
            long usrTimePct;
            long cpuTimeDelta;
            long cpuTimeDeltaPct;
            long usrTimeDelta;
            long usrTimeDeltaPct;
            for(ThreadStats currentThreadStats : threadsStats.values()) {
                // Share of all listed CPU time, rounded up: 30 ms of 120 ms gives 25. Because of
                // the rounding up, the column can sum above 100. A zero total gives 0.
                cpuTimePct = totalCpuTime > 0L ? (long)Math.ceil(currentThreadStats.cpuTimeCurrent * 100.0 / totalCpuTime) : 0L;
                // User time as a share of the thread's own CPU time, not of the total.
                usrTimePct = currentThreadStats.cpuTimeCurrent > 0L ? (long)Math.ceil(currentThreadStats.usrTimeCurrent * 100.0 / currentThreadStats.cpuTimeCurrent) : 0L;

                // Delta since the previous heartbeat. It is printed through nanoTimeToStr in the
                // DCPU column and also feeds the interval share and the user-delta share below.
                cpuTimeDelta = currentThreadStats.cpuTimeCurrent - currentThreadStats.cpuTimeLast;
                // The same share for the interval just ended: 5 ms of a 40 ms total delta gives 13
                // after rounding up.
                cpuTimeDeltaPct = totalDeltaCpuTime > 0L ? (long)Math.ceil(cpuTimeDelta * 100.0 / totalDeltaCpuTime) : 0L;

                usrTimeDelta = currentThreadStats.usrTimeCurrent - currentThreadStats.usrTimeLast;
                // User share of this thread's own CPU delta; 0 when the thread used no CPU in the
                // interval.
                usrTimeDeltaPct = cpuTimeDelta > 0L ? (long)Math.ceil(usrTimeDelta * 100.0 / cpuTimeDelta) : 0L;

                // Columns follow the header order: id, cumulative CPU, CPU share, user share, CPU
                // delta, delta share, user share of the delta, state and name. A thread with 30 ms
                // of CPU out of 120 ms total shows 30m in the CPU column, because 30000000 ns
                // becomes 30000 microseconds and then 30 milliseconds.
                sb.append(String.format("%-5d %-7s %-5d %-5d %-5s %-5d %-6d %-15s %s",
                    currentThreadStats.id,
                    StatsReader.nanoTimeToStr(currentThreadStats.cpuTimeCurrent),
                    cpuTimePct,
                    usrTimePct,
                    StatsReader.nanoTimeToStr(cpuTimeDelta),
                    cpuTimeDeltaPct,
                    usrTimeDeltaPct,
                    currentThreadStats.state,
                    currentThreadStats.name)).append("\n");
            }

            return sb;
        }
    }

    /**
     * Pool counters between heartbeats, keyed by pool key, plus a depletion threshold that steps
     * down as a pool's size falls.
     */
    public static final class Pools
    {
        /**
         * The Last fields hold the previous sample's counters, which feed the delta columns.
         */
        private final class PoolStats
        {
            /**
             * Set by the constructor's first stamp and again after each printed row. Each delta
             * column subtracts one of these from the new sample.
             */
            private long putsLast;
            private long getsLast;
            private long hitsLast;
            private long missesLast;
            private long growthsLast;
            private long evictsLast;
            /**
             * Detached washes, from getDetachedWashes, shown under DWSH with their delta under
             * DDWSH.
             */
            private long dwashesLast;

            /**
             * Step size for the threshold, as a count of items; 0 means the depletion check is
             * off.
             */
            final int depletionThresholdDecrement;
            /**
             * The next size at or below which the pool counts as depleted; -1 when disarmed.
             */
            private int nextDepletionThreshold = -1;

            /**
             * Builds the entry from the first sample that names the pool. The arming below uses
             * that sample's preallocated count and size, and later samples never rearm it, because
             * the decrement is final.
             */
            PoolStats(SrvMonPoolStats stats)
            {
                // This runs before depletionThresholdDecrement is assigned below. Inside stamp the
                // final field still reads 0, so isAtOrBelowDepletionThreshold returns false and
                // the threshold is not stepped during construction.
                stamp(
                    stats.getPuts(),
                    stats.getGets(),
                    stats.getHits(),
                    stats.getMisses(),
                    stats.getGrowths(),
                    stats.getEvicts(),
                    stats.getDetachedWashes(),
                    stats.getSize()
                );
                // depletionThreshold belongs to the enclosing Pools instance. The check is armed
                // only for pools that have preallocated items, are not empty, and have a threshold
                // of at most 100 percent. The 101 used for a non-positive setting therefore
                // disables it.
                if(stats.getPreallocated() > 0 && stats.getSize() > 0 && depletionThreshold <= 100f) {
                    // Worked example: 1000 preallocated at 1.0 percent gives a decrement of 10 and
                    // a first threshold of 990. The int cast truncates, so at 1.0 percent any pool
                    // with fewer than 100 preallocated gets 0 and stays disarmed.
                    depletionThresholdDecrement = (int)(stats.getPreallocated() * depletionThreshold / 100f);
                    // Clamped so the first threshold is never negative, even for a threshold near
                    // 100 percent.
                    nextDepletionThreshold = Math.max(0, stats.getPreallocated() - depletionThresholdDecrement);
                } else {
                    // Reached when nothing is preallocated, when the pool is empty at first sight,
                    // or when the setting exceeds 100 percent. stamp's stepping loop then never
                    // runs for this pool.
                    depletionThresholdDecrement = 0;
                    nextDepletionThreshold = -1;
                }
            }

            /**
             * Copies the new sample into the Last fields and, when the pool is armed, moves the
             * threshold. size is used only for the threshold and is not kept.
             */
            final void stamp(long puts, long gets,
                long hits,
                long misses,
                long growths,
                long evicts,
                long dwashes,
                int size)
            {
                this.putsLast = puts;
                this.getsLast = gets;
                this.hitsLast = hits;
                this.missesLast = misses;
                this.growthsLast = growths;
                this.evictsLast = evicts;
                this.dwashesLast = dwashes;
                // Steps the threshold down by whole decrements until it is below the current size,
                // so each step is crossed once. With threshold 990, decrement 10 and size 975, it
                // moves 990, 980, 970. The loop always ends because this branch is only taken when
                // the decrement is positive; a size of 0 leaves the threshold negative.
                if(this.isAtOrBelowDepletionThreshold(size)) {
                    while(nextDepletionThreshold >= size) {
                        nextDepletionThreshold -= depletionThresholdDecrement;
                    }
                }
            }

            /**
             * Never true for a disarmed pool (decrement 0), whatever nextDepletionThreshold holds.
             */
            final boolean isAtOrBelowDepletionThreshold(int size)
            {
                // The threshold field alone cannot mark a pool as disarmed, because an armed pool
                // also drives it negative once its size reaches 0.
                if(depletionThresholdDecrement > 0) {
                    // At or below counts as depleted, so a size exactly equal to the threshold
                    // also triggers a step.
                    return (size <= nextDepletionThreshold);
                }
                return false;
            }
        }

        /**
         * Insertion-ordered map from pool key to tracked counters, guarded by its own monitor.
         */
        private final XLinkedHashMap<String, PoolStats> poolsStats = new XLinkedHashMap<String, PoolStats>();

        /**
         * Percent of a pool's preallocated count that makes up one threshold step. Every PoolStats
         * reads it once, when it is built.
         */
        private final float depletionThreshold;

        public Pools()
        {
            float    value = 1.0f;
            // The setting is fixed at 1.0 percent here. A non-positive value would map to 101,
            // which the PoolStats constructor treats as disabled.
            this.depletionThreshold = value <= 0 ? 101f : value;
        }

        private final void formatHeaderForPrint(StringBuilder sb)
        {
            // Column order must match the row format: each counter followed by its delta, then
            // size, preallocated, capacity and name.
            sb.append(String.format("%-5s %-5s %-5s %-5s %-5s %-5s %-5s %-5s %-5s %-5s %-5s %-5s %-5s %-5s %-5s %-5s %-5s %s",
                "PUT", "DPUT", "GET", "DGET",
                "HIT", "DHIT",
                "MISS", "DMISS",
                "GROW", "DGROW",
                "EVIC", "DEVIC", "DWSH", "DDWSH",
                "SIZE", "PRE", "CAP",
                "NAME")).append("\n");
        }

        /**
         * Consumes the iterator. Rows follow the iterator's order, not the map's insertion order,
         * and one row is written per pool in the sample.
         */
        public final StringBuilder formatForPrint(XIterator<SrvMonPoolStats> stats, StringBuilder sb)
        {
            formatHeaderForPrint(sb);

            // With no pools, only the header is written and the lock is not taken.
            if(!stats.hasNext()) {
                return sb;
            }

            // Guards the shared map so concurrent calls do not interleave lookups, inserts and
            // stamps. Pools are never removed, so a pool that stops appearing keeps its last
            // entry.
            synchronized(poolsStats)
            {
                while(stats.hasNext())
                {
                    SrvMonPoolStats stat = stats.next();
                    // Pools are matched by key string across heartbeats. A pool that reappears
                    // under the same key continues the old entry's counters and threshold.
                    PoolStats poolStats = poolsStats.get(stat.getKey());
                    if(poolStats == null) {
                        // A new pool's baseline is this same sample, so its first row shows deltas
                        // of 0.
                        poolsStats.put(stat.getKey(), poolStats = new PoolStats(stat));
                    }

                    // Each counter is read once into a local, so the printed value, its delta and
                    // the stamp below all use the same number.
                    long putsCurrent = stat.getPuts();
                    long getsCurrent = stat.getGets();
                    long hitsCurrent = stat.getHits();
                    long missesCurrent = stat.getMisses();
                    long growthsCurrent = stat.getGrowths();
                    long evictsCurrent = stat.getEvicts();
                    long dwashesCurrent = stat.getDetachedWashes();
                    int sizeCurrent = stat.getSize();
                    // Capacity is printed but not tracked, so it has no delta column; the same
                    // holds for preallocated.
                    int capacityCurrent = stat.getCapacity();

                    // Each counter cell is followed by its delta cell, both shortened by
                    // counterToStr, so a delta of 250000 prints as 250K. A delta below the
                    // previous reading prints as a plain negative number.
                    sb.append(String.format("%-5s %-5s %-5s %-5s %-5s %-5s %-5s %-5s %-5s %-5s %-5s %-5s %-5s %-5s %-5s %-5s %-5s %s",
                        StatsReader.counterToStr(putsCurrent), StatsReader.counterToStr(putsCurrent - poolStats.putsLast),
                        StatsReader.counterToStr(getsCurrent), StatsReader.counterToStr(getsCurrent - poolStats.getsLast),
                        StatsReader.counterToStr(hitsCurrent), StatsReader.counterToStr(hitsCurrent - poolStats.hitsLast),
                        StatsReader.counterToStr(missesCurrent), StatsReader.counterToStr(missesCurrent - poolStats.missesLast),
                        StatsReader.counterToStr(growthsCurrent), StatsReader.counterToStr(growthsCurrent - poolStats.growthsLast),
                        StatsReader.counterToStr(evictsCurrent), StatsReader.counterToStr(evictsCurrent - poolStats.evictsLast),
                        StatsReader.counterToStr(dwashesCurrent), StatsReader.counterToStr(dwashesCurrent - poolStats.dwashesLast),
                        StatsReader.counterToStr(sizeCurrent), StatsReader.counterToStr(stat.getPreallocated()), StatsReader.counterToStr(capacityCurrent),
                        stat.getKey())).append("\n");
                    // Stamped only after the row is written, because the deltas above need the
                    // previous sample's values still in the Last fields.
                    poolStats.stamp(putsCurrent, getsCurrent, hitsCurrent, missesCurrent, growthsCurrent, evictsCurrent, dwashesCurrent, stat.getSize());
                }
            }

            return sb;
        }
    }

    /**
     * Per-application reports. Each app gets an AppStats, created on its first heartbeat and kept
     * for the life of this object, which tracks engine, store binding and bus binding counters
     * between calls.
     */
    public static final class Apps
    {
        /**
         * Selects the section to print; null means all of them.
         */
        public static enum EntityType
        {
            Engine, UserStat, EventMultiplexer, StoreBinding, StoreBindingPersister, StoreBindingICRSender, BusBinding
        }

        /**
         * Per-app state. startTime is the first sample's collection time and stampTime the
         * previous one. The children hold previous counters for the delta rates.
         */
        private final class AppStats
        {
            /**
             * Holds the engine's counters plus a reference to the latest engine sample, which
             * formatForPrint reads for the transaction latency series.
             */
            private final class EngineStats
            {
                /**
                 * Previous values behind the delta rates, filled from the Current fields by stamp.
                 */
                private long numMsgsRcvdBestEffortLast;
                private long numMsgsRcvdGuaranteedLast;
                private long numMsgsSentBestEffortLast;
                private long numMsgsSentGuaranteedLast;
                private long numEventsRcvdLast;
                private long numFlowEventsRcvdLast;
                private long numTransactionsLast;
                private long numMsgsSourcedLast;

                /**
                 * Latest cumulative readings, written only by refresh.
                 */
                private long numMsgsRcvdBestEffortCurrent;
                private long numMsgsRcvdGuaranteedCurrent;
                private long numMsgsSentBestEffortCurrent;
                private long numMsgsSentGuaranteedCurrent;
                private long numEventsProcessedCurrent;
                private long numEventsRcvdCurrent;
                private long numFlowEventsRcvdCurrent;
                private long numFlowEventsProcSuccessCurrent;
                private long numFlowEventsProcFailCurrent;
                private long numFlowEventsProcCompleteCurrent;
                private long numTransactionsCurrent;
                private long numCommitsStartedCurrent;
                private long numCommitsCompletedCurrent;
                private long numRollbacksCurrent;
                private long numDupMsgsRcvdCurrent;
                private long numMsgsSourcedCurrent;
                /**
                 * Queue sizes and sequence numbers are levels, not running counts, so no previous
                 * value or rate is derived from them.
                 */
                private long backupOutboundQueueSize;
                private long backupOutboundLogQueueSize;
                private long outboundSno;
                private long outboundStableSno;
                private long numMsgsResentCurrent;
                private long numFlowsCurrent;
                private long numSendCommitsStartedCurrent;
                private long numSendCommitsCompletedCurrent;
                private long sendCommitCompletionQueueSizeCurrent;
                private long numStoreCommitsStartedCurrent;
                private long numStoreCommitsCompletedCurrent;
                private long storeCommitCompletionQueueSizeCurrent;

                /**
                 * Replaced on every refresh. The latency section reads its series straight from
                 * this sample rather than from copied fields.
                 */
                private SrvMonAppEngineStats aepEngineStats;

                /**
                 * Only refresh runs here. AppStats.stamp calls stamp right after construction,
                 * which moves these values into Last.
                 */
                EngineStats(SrvMonAppEngineStats stats)
                {
                    refresh(stats);
                    this.aepEngineStats = stats;
                }

                /**
                 * Overwrites only the Current fields and the sample reference, so stamp must copy
                 * Current to Last before calling this. numMsgsSourcedCurrent is always 0 here, so
                 * the sourced columns print 0.
                 */
                private final void refresh(SrvMonAppEngineStats stats)
                {
                    this.numMsgsRcvdBestEffortCurrent = stats.getNumMsgsRcvdBestEffort();
                    this.numMsgsRcvdGuaranteedCurrent = stats.getNumMsgsRcvdGuaranteed();
                    this.numMsgsSentBestEffortCurrent = stats.getNumMsgsSentBestEffort();
                    this.numMsgsSentGuaranteedCurrent = stats.getNumMsgsSentGuaranteed();
                    this.numEventsRcvdCurrent = stats.getNumEventsRcvd();
                    this.numFlowEventsRcvdCurrent = stats.getNumFlowEventsRcvd();
                    this.numFlowEventsProcSuccessCurrent = stats.getNumFlowEventsProcSuccess();
                    this.numFlowEventsProcFailCurrent = stats.getNumFlowEventsProcFail();
                    this.numFlowEventsProcCompleteCurrent = stats.getNumFlowEventsProcComplete();
                    this.numTransactionsCurrent = stats.getNumTransactions();
                    this.numCommitsStartedCurrent = stats.getNumCommitsStarted();
                    this.numCommitsCompletedCurrent = stats.getNumCommitsCompleted();
                    this.numRollbacksCurrent = stats.getNumRollbacks();
                    this.numDupMsgsRcvdCurrent = stats.getNumDupMsgsRcvd();
                    this.numMsgsSourcedCurrent = 0;
                    this.backupOutboundQueueSize = stats.getBackupOutboundQueueSize();
                    this.backupOutboundLogQueueSize = stats.getBackupOutboundLogQueueSize();
                    this.outboundSno = stats.getOutboundSno();
                    this.outboundStableSno = stats.getOutboundStableSno();
                    this.numMsgsResentCurrent = stats.getNumMsgsResent();
                    this.numFlowsCurrent = stats.getNumFlows();
                    this.numEventsProcessedCurrent = stats.getNumEventsProcessed();
                    this.numSendCommitsStartedCurrent = stats.getNumSendCommitsStarted();
                    this.numSendCommitsCompletedCurrent = stats.getNumSendCommitsCompleted();
                    this.sendCommitCompletionQueueSizeCurrent = stats.getSendCommitCompletionQueueSize();
                    this.numStoreCommitsStartedCurrent = stats.getNumStoreCommitsStarted();
                    this.numStoreCommitsCompletedCurrent = stats.getNumStoreCommitsCompleted();
                    this.storeCommitCompletionQueueSizeCurrent = stats.getStoreCommitCompletionQueueSize();
                    this.aepEngineStats = stats;
                }

                /**
                 * Only these eight counters keep a previous value; the other fields are shown as
                 * cumulative values only.
                 */
                final void stamp(SrvMonAppEngineStats stats)
                {
                    this.numMsgsRcvdBestEffortLast = numMsgsRcvdBestEffortCurrent;
                    this.numMsgsRcvdGuaranteedLast = numMsgsRcvdGuaranteedCurrent;
                    this.numMsgsSentBestEffortLast = numMsgsSentBestEffortCurrent;
                    this.numMsgsSentGuaranteedLast = numMsgsSentGuaranteedCurrent;
                    this.numEventsRcvdLast = numEventsRcvdCurrent;
                    this.numFlowEventsRcvdLast = numFlowEventsRcvdCurrent;
                    this.numTransactionsLast = numTransactionsCurrent;
                    this.numMsgsSourcedLast = numMsgsSourcedCurrent;

                    refresh(stats);
                }

                /**
                 * deltaTime and totalTime are millisecond spans, and the caller skips the report
                 * unless both are positive. Each count prints as its total, then its rate over
                 * totalTime and its rate over deltaTime.
                 */
                final void formatForPrint(long deltaTime, long totalTime, StringBuilder sb)
                {
                    // Received totals combine best-effort and guaranteed, and the sent totals
                    // below are built the same way.
                    long numMsgsRcvd = this.numMsgsRcvdBestEffortCurrent + this.numMsgsRcvdGuaranteedCurrent;
                    long numMsgsRcvdLast = this.numMsgsRcvdBestEffortLast + this.numMsgsRcvdGuaranteedLast;
                    // Rates are per second from millisecond spans: 5000 messages over a totalTime
                    // of 2000 ms gives 2500/s. The plain rate covers the app's life since its
                    // first sample; the delta rate covers only the last interval.
                    double msgRecvRate = numMsgsRcvd * 1000.0 / totalTime;
                    // The interval rate subtracts the previous reading, so a counter lower than
                    // last time gives a negative rate: 400 now against 500 before, over 1000 ms,
                    // gives -100/s.
                    double deltaMsgRecvRate = (numMsgsRcvd - numMsgsRcvdLast) * 1000.0 / deltaTime;
                    double bestEffortMsgRecvRate = numMsgsRcvdBestEffortCurrent * 1000.0 / totalTime;
                    double deltaBestEffortMsgRecvRate = (this.numMsgsRcvdBestEffortCurrent - this.numMsgsRcvdBestEffortLast) * 1000.0 / deltaTime;
                    double guaranteedMsgRecvRate = this.numMsgsRcvdGuaranteedCurrent * 1000.0 / totalTime;
                    double deltaGuaranteedMsgRecvRate = (this.numMsgsRcvdGuaranteedCurrent - this.numMsgsRcvdGuaranteedLast) * 1000.0 / deltaTime;

                    double msgSourceRate = numMsgsSourcedCurrent * 1000.0 / totalTime;
                    double deltaMsgSourceRate = (numMsgsSourcedCurrent - numMsgsSourcedLast) * 1000L / deltaTime;

                    // Sent totals mirror the received ones: best-effort plus guaranteed, for both
                    // the current and the previous readings.
                    long numMsgsSent = this.numMsgsSentBestEffortCurrent + this.numMsgsSentGuaranteedCurrent;
                    long numMsgsSentLast = this.numMsgsSentBestEffortLast + this.numMsgsSentGuaranteedLast;
                    double msgSendRate = numMsgsSent * 1000.0 / totalTime;
                    double deltaMsgSendRate = (numMsgsSent - numMsgsSentLast) * 1000.0 / deltaTime;
                    double bestEffortMsgSendRate = this.numMsgsSentBestEffortCurrent * 1000.0 / totalTime;
                    double deltaBestEffortMsgSendRate = (this.numMsgsSentBestEffortCurrent - this.numMsgsSentBestEffortLast) * 1000.0 / deltaTime;
                    double guaranteedMsgSendRate = this.numMsgsSentGuaranteedCurrent * 1000.0 / totalTime;
                    double deltaGuaranteedMsgSendRate = (this.numMsgsSentGuaranteedCurrent - this.numMsgsSentGuaranteedLast) * 1000.0 / deltaTime;

                    // Events, flow events and transactions each get a lifetime rate and an
                    // interval rate computed the same way.
                    double eventRecvRate = this.numEventsRcvdCurrent * 1000.0 / totalTime;
                    double deltaEventRecvRate = (this.numEventsRcvdCurrent - this.numEventsRcvdLast) * 1000.0 / deltaTime;
                    double flowEventRecvRate = this.numFlowEventsRcvdCurrent * 1000.0 / totalTime;
                    double deltaFlowEventRecvRate = (this.numFlowEventsRcvdCurrent - this.numFlowEventsRcvdLast) * 1000.0 / deltaTime;
                    double txnRate = this.numTransactionsCurrent * 1000.0 / totalTime;
                    double deltaTxnRate = (this.numTransactionsCurrent - this.numTransactionsLast) * 1000.0 / deltaTime;

                    // Integer average, truncated: 25 successful flow events over 10 commits
                    // started gives 2. With zero commits started the result is 0 instead of a
                    // division by zero.
                    long avgNumFlowEventsPerTransaction = this.numCommitsStartedCurrent==0?0:(this.numFlowEventsProcSuccessCurrent / this.numCommitsStartedCurrent);

                    // Printed through the shared NumberFormat, so a flow count of 12345 reads
                    // 12,345 in English locales.
                    sb.append(String.format("Flows.{%s}",
                        format.format(numFlowsCurrent))).append("\n");

                    // Nested layout. In lists total, best-effort, guaranteed and sourced, each as
                    // count(rate delta-rate), then duplicates. Out lists total, best-effort and
                    // guaranteed the same way, then the two sequence numbers and the two backup
                    // queue sizes, then resends. Rates keep at most two fraction digits.
                    sb.append(String.format("Msg...{In{%s(%s %s) %s(%s %s) %s(%s %s) %s(%s %s) (%s)}  Out{%s(%s %s) %s(%s %s) %s(%s %s) (%s %s %s %s) (%s)}}",
                        format.format(numMsgsRcvd), format.format(msgRecvRate), format.format(deltaMsgRecvRate),
                        format.format(numMsgsRcvdBestEffortCurrent), format.format(bestEffortMsgRecvRate), format.format(deltaBestEffortMsgRecvRate),
                        format.format(numMsgsRcvdGuaranteedCurrent), format.format(guaranteedMsgRecvRate), format.format(deltaGuaranteedMsgRecvRate),
                        format.format(numMsgsSourcedCurrent), format.format(msgSourceRate), format.format(deltaMsgSourceRate),
                        format.format( numDupMsgsRcvdCurrent),

                        format.format(numMsgsSent), format.format(msgSendRate), format.format(deltaMsgSendRate),
                        format.format(numMsgsSentBestEffortCurrent), format.format(bestEffortMsgSendRate), format.format(deltaBestEffortMsgSendRate),
                        format.format(numMsgsSentGuaranteedCurrent), format.format(guaranteedMsgSendRate), format.format(deltaGuaranteedMsgSendRate),
                        format.format(outboundSno), format.format(outboundStableSno), format.format(backupOutboundQueueSize), format.format(backupOutboundLogQueueSize),
                        format.format(numMsgsResentCurrent))).append("\n");

                    // Processed over received events, with their two rates. Then flow events
                    // received, with success, fail and complete counts in brackets, followed by
                    // the flow event rates.
                    sb.append(String.format("Ev....{%s/%s(%s %s) %s[%s, %s, %s](%s %s)}",
                        format.format(numEventsProcessedCurrent), format.format(numEventsRcvdCurrent), format.format(eventRecvRate), format.format(deltaEventRecvRate),
                        format.format(numFlowEventsRcvdCurrent),
                        format.format(numFlowEventsProcSuccessCurrent), format.format(numFlowEventsProcFailCurrent), format.format(numFlowEventsProcCompleteCurrent),
                        format.format(flowEventRecvRate), format.format(deltaFlowEventRecvRate))).append("\n");

                    // Total transactions, then commits started and completed, send and store
                    // commits each with their completion queue size, then rollbacks, the two
                    // transaction rates and the average number of flow events per commit started.
                    sb.append(String.format("Txn...{%s[(%s, %s),(%s, %s (%s)), (%s, %s (%s)), %s](%s %s) %s}",
                        format.format(numTransactionsCurrent),
                        format.format(numCommitsStartedCurrent), format.format(numCommitsCompletedCurrent),
                        format.format(numSendCommitsStartedCurrent), format.format(numSendCommitsCompletedCurrent), format.format(sendCommitCompletionQueueSizeCurrent),
                        format.format(numStoreCommitsStartedCurrent), format.format(numStoreCommitsCompletedCurrent), format.format(storeCommitCompletionQueueSizeCurrent),
                        format.format(numRollbacksCurrent),
                        format.format(txnRate), format.format(deltaTxnRate),
                        avgNumFlowEventsPerTransaction)
                    ).append("\n");

                    sb.append("[Message Type Specific]\n");
                    int messageTypeSpecific = 0;
                    if(messageTypeSpecific == 0) {
                        sb.append("...no message Type Specific.").append("\n");
                    }

                    sb.append("\n[Transaction Latencies]\n");
                    // The send-core latency series is taken as the sign that the whole latency set
                    // is available.
                    if(this.aepEngineStats.getMsgSendCoreLatencies() != null)
                    {
                        // Each series after the check is printed only if it is non-null. A partly
                        // filled engine sample therefore prints some labels and leaves out the
                        // others.
                        formatLatencyForPrint("mpproc", this.aepEngineStats.getMsgPreProcLatencies(), sb);
                        formatLatencyForPrint("mproc", this.aepEngineStats.getMsgProcessingLatencies(), sb);
                        formatLatencyForPrint("msend", this.aepEngineStats.getMsgSendLatencies(), sb);
                        formatLatencyForPrint("msendc", this.aepEngineStats.getMsgSendCoreLatencies(), sb);
                        formatLatencyForPrint("cstart", this.aepEngineStats.getCommitStartLatencies(), sb);
                        formatLatencyForPrint("csend", this.aepEngineStats.getCommitSendLatencies(), sb);
                        formatLatencyForPrint("cstore", this.aepEngineStats.getCommitStoreLatencies(), sb);
                        formatLatencyForPrint("cepilo", this.aepEngineStats.getCommitEpilogueLatencies(), sb);
                        formatLatencyForPrint("cfull", this.aepEngineStats.getCommitFullLatencies(), sb);
                        formatLatencyForPrint("tleg1", this.aepEngineStats.getTransactionLeg1ProcessingTimes(), sb);
                        formatLatencyForPrint("tleg2", this.aepEngineStats.getTransactionLeg2ProcessingTimes(), sb);
                        formatLatencyForPrint("tleg3", this.aepEngineStats.getTransactionLeg3ProcessingTimes(), sb);
                        formatLatencyForPrint("inout", this.aepEngineStats.getInOutLatencies(), sb);
                        formatLatencyForPrint("inack", this.aepEngineStats.getInAckLatencies(), sb);
                    }
                    else
                    {
                        sb.append("...no transaction latencies found").append("\n");
                    }

                    sb.append("[Event Latencies]\n");
                    int numEventLatencies = 0;
                    if(numEventLatencies == 0)
                    {
                        sb.append("...no event latencies.").append("\n");
                    }
                }
            }

            /**
             * Store binding counters, plus persister and ICR sender children that are created
             * lazily and each track their own counters.
             */
            private final class StoreBindingStats
            {
                /**
                 * Persister counters. The first stamp follows construction in
                 * StoreBindingStats.stamp.
                 */
                private final class PersisterStats
                {
                    /**
                     * Previous persister counters, copied from the Current fields by stamp before
                     * refresh runs.
                     */
                    private long numPutsRecordedLast;
                    private long numUpdatesRecordedLast;
                    private long numRemovesRecordedLast;
                    private long numSendsRecordedLast;
                    private long numCommitsLast;

                    private long numPutsRecordedCurrent;
                    private long numUpdatesRecordedCurrent;
                    private long numRemovesRecordedCurrent;
                    private long numSendsRecordedCurrent;
                    private long numCommitsCurrent;

                    /**
                     * Latest persister sample. formatForPrint takes its disruptor stats from here.
                     */
                    private SrvMonAppStoreBindingPersisterStats storeBindingPersisterStats;

                    /**
                     * Only refresh runs here. The Last fields stay 0 until StoreBindingStats.stamp
                     * stamps the new child in the same call.
                     */
                    PersisterStats(SrvMonAppStoreBindingPersisterStats stats)
                    {
                        refresh(stats);
                    }

                    private final void refresh(SrvMonAppStoreBindingPersisterStats stats)
                    {
                        this.numPutsRecordedCurrent = stats.getNumPutsRecorded();
                        this.numUpdatesRecordedCurrent = stats.getNumUpdatesRecorded();
                        this.numRemovesRecordedCurrent = stats.getNumRemovesRecorded();
                        this.numSendsRecordedCurrent = stats.getNumSendsRecorded();
                        this.numCommitsCurrent = stats.getNumCommits();

                        this.storeBindingPersisterStats = stats;
                    }

                    final void stamp(SrvMonAppStoreBindingPersisterStats stats)
                    {
                        this.numPutsRecordedLast = numPutsRecordedCurrent;
                        this.numUpdatesRecordedLast = numUpdatesRecordedCurrent;
                        this.numRemovesRecordedLast = numRemovesRecordedCurrent;
                        this.numSendsRecordedLast = numSendsRecordedCurrent;
                        this.numCommitsLast = numCommitsCurrent;

                        refresh(stats);
                    }

                    /**
                     * Same count(rate delta-rate) pattern as the engine, for the puts, updates,
                     * removes, sends and commits recorded by the persister.
                     */
                    final void formatForPrint(long deltaTime, long totalTime, StringBuilder sb)
                    {
                        double putRecordRate = this.numPutsRecordedCurrent * 1000.0 / totalTime;
                        double deltaPutRecordRate = (this.numPutsRecordedCurrent - this.numPutsRecordedLast) * 1000.0 / deltaTime;
                        double updateRecordRate = this.numUpdatesRecordedCurrent * 1000.0 / totalTime;
                        double deltaUpdateRecordRate = (this.numUpdatesRecordedCurrent - this.numUpdatesRecordedLast) * 1000.0 / deltaTime;
                        double removeRecordRate = this.numRemovesRecordedCurrent * 1000.0 / totalTime;
                        double deltaRemoveRecordRate = (this.numRemovesRecordedCurrent - this.numRemovesRecordedLast) * 1000.0 / deltaTime;
                        double sendRecordRate = this.numSendsRecordedCurrent * 1000.0 / totalTime;
                        double deltaSendRecordRate = (this.numSendsRecordedCurrent - this.numSendsRecordedLast) * 1000.0 / deltaTime;
                        double commitRate = this.numCommitsCurrent * 1000.0 / totalTime;
                        double deltaCommitRate = (this.numCommitsCurrent - this.numCommitsLast) * 1000.0 / deltaTime;

                        sb.append("[Persister]").append("\n");
                        sb.append(String.format("Put {%s(%s %s)} Updates {%s(%s %s)} Removes {%s(%s %s)} Sends {%s(%s %s)} Commits {%s(%s %s)}",
                            format.format(this.numPutsRecordedCurrent), format.format(putRecordRate), format.format(deltaPutRecordRate),
                            format.format(this.numUpdatesRecordedCurrent), format.format(updateRecordRate), format.format(deltaUpdateRecordRate),
                            format.format(this.numRemovesRecordedCurrent), format.format(removeRecordRate), format.format(deltaRemoveRecordRate),
                            format.format(this.numSendsRecordedCurrent), format.format(sendRecordRate), format.format(deltaSendRecordRate),
                            format.format(this.numCommitsCurrent), format.format(commitRate), format.format(deltaCommitRate)
                        )).append("\n");

                        // Goes through the enclosing AppStats for the disruptor line, so a null
                        // disruptor prints the placeholder line.
                        AppStats.this.formatForPrint(this.storeBindingPersisterStats.getDisruptorStats(), sb);
                        sb.append(String.format("Writer {qsize=%s}", "-1")).append("\n");
                    }
                }

                /**
                 * Same layout as PersisterStats, read from the ICR sender sample.
                 */
                private final class ICRSenderStats
                {
                    private long numPutsRecordedLast;
                    private long numUpdatesRecordedLast;
                    private long numRemovesRecordedLast;
                    private long numSendsRecordedLast;
                    private long numCommitsLast;

                    private long numPutsRecordedCurrent;
                    private long numUpdatesRecordedCurrent;
                    private long numRemovesRecordedCurrent;
                    private long numSendsRecordedCurrent;
                    private long numCommitsCurrent;

                    /**
                     * Latest ICR sender sample, used for its disruptor line.
                     */
                    private SrvMonAppStoreBindingICRSenderStats icrSenderStats;

                    /**
                     * As with the persister, only refresh runs here; the first stamp follows in
                     * the same StoreBindingStats.stamp call.
                     */
                    ICRSenderStats(SrvMonAppStoreBindingICRSenderStats stats)
                    {
                        refresh(stats);
                    }

                    private final void refresh(SrvMonAppStoreBindingICRSenderStats stats)
                    {
                        this.numPutsRecordedCurrent = stats.getNumPutsRecorded();
                        this.numUpdatesRecordedCurrent = stats.getNumUpdatesRecorded();
                        this.numRemovesRecordedCurrent = stats.getNumRemovesRecorded();
                        this.numSendsRecordedCurrent = stats.getNumSendsRecorded();
                        this.numCommitsCurrent = stats.getNumCommits();

                        this.icrSenderStats = stats;
                    }

                    final void stamp(SrvMonAppStoreBindingICRSenderStats stats)
                    {
                        this.numPutsRecordedLast = numPutsRecordedCurrent;
                        this.numUpdatesRecordedLast = numUpdatesRecordedCurrent;
                        this.numRemovesRecordedLast = numRemovesRecordedCurrent;
                        this.numSendsRecordedLast = numSendsRecordedCurrent;
                        this.numCommitsLast = numCommitsCurrent;

                        refresh(stats);
                    }

                    /**
                     * The same rates as the persister, under an [ICRSender] heading and without
                     * the writer line.
                     */
                    final void formatForPrint(long deltaTime, long totalTime, StringBuilder sb)
                    {
                        double putRecordRate = this.numPutsRecordedCurrent * 1000.0 / totalTime;
                        double deltaPutRecordRate = (this.numPutsRecordedCurrent - this.numPutsRecordedLast) * 1000.0 / deltaTime;
                        double updateRecordRate = this.numUpdatesRecordedCurrent * 1000.0 / totalTime;
                        double deltaUpdateRecordRate = (this.numUpdatesRecordedCurrent - this.numUpdatesRecordedLast) * 1000.0 / deltaTime;
                        double removeRecordRate = this.numRemovesRecordedCurrent * 1000.0 / totalTime;
                        double deltaRemoveRecordRate = (this.numRemovesRecordedCurrent - this.numRemovesRecordedLast) * 1000.0 / deltaTime;
                        double sendRecordRate = this.numSendsRecordedCurrent * 1000.0 / totalTime;
                        double deltaSendRecordRate = (this.numSendsRecordedCurrent - this.numSendsRecordedLast) * 1000.0 / deltaTime;
                        double commitRate = this.numCommitsCurrent * 1000.0 / totalTime;
                        double deltaCommitRate = (this.numCommitsCurrent - this.numCommitsLast) * 1000.0 / deltaTime;

                        sb.append("[ICRSender]").append("\n");
                        sb.append(String.format("Put {%s(%s %s)} Updates {%s(%s %s)} Removes {%s(%s %s)} Sends {%s(%s %s)} Commits {%s(%s %s)}",
                            format.format(this.numPutsRecordedCurrent), format.format(putRecordRate), format.format(deltaPutRecordRate),
                            format.format(this.numUpdatesRecordedCurrent), format.format(updateRecordRate), format.format(deltaUpdateRecordRate),
                            format.format(this.numRemovesRecordedCurrent), format.format(removeRecordRate), format.format(deltaRemoveRecordRate),
                            format.format(this.numSendsRecordedCurrent), format.format(sendRecordRate), format.format(deltaSendRecordRate),
                            format.format(this.numCommitsCurrent), format.format(commitRate), format.format(deltaCommitRate)
                        )).append("\n");

                        AppStats.this.formatForPrint(this.icrSenderStats.getDisruptorStats(), sb);
                    }
                }

                /**
                 * Previous commit counters behind the six delta rates.
                 */
                private long numCommitsSentLast;
                private long numCommitEntriesSentLast;

                private long numCommitsReceivedLast;
                private long numCommitEntriesReceivedLast;

                private long numCommitCompletionsSentLast;
                private long numCommitCompletionsReceivedLast;

                /**
                 * The only store binding field without a previous counterpart; it is treated as a
                 * level.
                 */
                private int sizeCurrent;
                private long numCommitsSentCurrent;
                private long numCommitEntriesSentCurrent;

                private long numCommitsReceivedCurrent;
                private long numCommitEntriesReceivedCurrent;

                private long numCommitCompletionsSentCurrent;
                private long numCommitCompletionsReceivedCurrent;

                private PersisterStats persisterStats;
                private ICRSenderStats icrSenderStats;

                /**
                 * Latest store binding sample. Role, state, size and every store latency series
                 * are read from it at print time.
                 */
                private SrvMonAppStoreBindingStats storeBindingStats;

                StoreBindingStats(SrvMonAppStoreBindingStats stats)
                {
                    refresh(stats);
                }

                private final void refresh(SrvMonAppStoreBindingStats stats)
                {
                    this.sizeCurrent = stats.getSize();

                    this.numCommitsSentCurrent = stats.getNumCommitsSent();
                    this.numCommitEntriesSentCurrent = stats.getNumCommitEntriesSent();

                    this.numCommitsReceivedCurrent = stats.getNumCommitsReceived();
                    this.numCommitEntriesReceivedCurrent = stats.getNumCommitEntriesReceived();

                    this.numCommitCompletionsSentCurrent = stats.getNumCommitCompletionsSent();
                    this.numCommitCompletionsReceivedCurrent = stats.getNumCommitCompletionsReceived();

                    this.storeBindingStats = stats;
                }

                /**
                 * Copies the previous counters before refresh overwrites them. Persister and ICR
                 * sender are created lazily the first time a sample carries them, then stamped in
                 * the same call, which gives zero first deltas.
                 */
                final void stamp(SrvMonAppStoreBindingStats stats)
                {
                    this.numCommitsSentLast = numCommitsSentCurrent;
                    this.numCommitEntriesSentLast = numCommitEntriesSentCurrent;

                    this.numCommitsReceivedLast = numCommitsReceivedCurrent;
                    this.numCommitEntriesReceivedLast = numCommitEntriesReceivedCurrent;

                    this.numCommitCompletionsSentLast = numCommitCompletionsSentCurrent;
                    this.numCommitCompletionsReceivedLast = numCommitCompletionsReceivedCurrent;

                    // Runs after the copies above, so the new sample becomes Current only once the
                    // old values are saved.
                    refresh(stats);

                    if(stats.getPersisterStats() != null) {
                        if(this.persisterStats == null) {
                            this.persisterStats = new PersisterStats(stats.getPersisterStats());
                        }
                        this.persisterStats.stamp(stats.getPersisterStats());
                    }

                    if(stats.getICRSenderStats() != null) {
                        if(this.icrSenderStats == null) {
                            this.icrSenderStats = new ICRSenderStats(stats.getICRSenderStats());
                        }
                        this.icrSenderStats.stamp(stats.getICRSenderStats());
                    }
                }

                /**
                 * Private worker for the StoreBinding case; the dispatching formatForPrint below
                 * is how callers reach it.
                 */
                private final void formatForPrint(long deltaTime, long totalTime, StringBuilder sb)
                {
                    // Each commit counter gets a lifetime rate and an interval rate; 600 commits
                    // over a totalTime of 3000 ms gives 200/s.
                    double commitSendRate = this.numCommitsSentCurrent * 1000.0 / totalTime;
                    double deltaCommitSendRate = (this.numCommitsSentCurrent - this.numCommitsSentLast) * 1000.0 / deltaTime;
                    double commitEntriesSendRate = this.numCommitEntriesSentCurrent * 1000.0 / totalTime;
                    double deltaCommitEntriesSendRate =  (this.numCommitEntriesSentCurrent - this.numCommitEntriesSentLast) * 1000.0 / deltaTime;

                    double commitReceiveRate = this.numCommitsReceivedCurrent * 1000.0 / totalTime;
                    double deltaCommitReceiveRate = (this.numCommitsReceivedCurrent - this.numCommitsReceivedLast) * 1000.0 / deltaTime;
                    double commitEntryReceiveRate = this.numCommitEntriesReceivedCurrent * 1000.0 / totalTime;
                    double deltaCommitEntryReceiveRate = (this.numCommitEntriesReceivedCurrent - this.numCommitEntriesReceivedLast) * 1000.0 / deltaTime;

                    double commitCompletionSendRate = this.numCommitCompletionsSentCurrent * 1000.0 / totalTime;
                    double deltaCommitCompletionSendRate = (this.numCommitCompletionsSentCurrent - this.numCommitCompletionsSentLast) * 1000.0 / deltaTime;
                    double commitCompletionReceiveRate = this.numCommitCompletionsReceivedCurrent * 1000.0 / totalTime;
                    double deltaCommitCompletionReceiveRate = (this.numCommitCompletionsReceivedCurrent - this.numCommitCompletionsReceivedLast) * 1000.0 / deltaTime;

                    // Header line in braces, with a space between the role, state and size fields.
                    sb.append("{");
                        // Role, state and size are read directly from the latest sample, not from
                        // tracked fields.
                        sb.append("role=").append(this.storeBindingStats.getRole()).append(" ");
                        sb.append("state=").append(this.storeBindingStats.getState()).append(" ");
                        sb.append("size=").append(this.storeBindingStats.getSize());
                    sb.append("}").append("\n");
                    sb.append("Commit......{").append("\n");
                        sb.append(String.format("...In{%s(%s %s) %s(%s %s) }",
                            format.format(this.numCommitsSentCurrent), format.format(commitSendRate), format.format(deltaCommitSendRate),
                            format.format(this.numCommitEntriesSentCurrent), format.format(commitEntriesSendRate), format.format(deltaCommitEntriesSendRate)
                        )).append("\n");

                        sb.append(String.format("...Out{%s(%s %s) %s(%s %s) }",
                            format.format(this.numCommitsReceivedCurrent), format.format(commitReceiveRate), format.format(deltaCommitReceiveRate),
                            format.format(this.numCommitEntriesReceivedCurrent), format.format(commitEntryReceiveRate), format.format(deltaCommitEntryReceiveRate)
                        )).append("\n");

                        sb.append(String.format("...Complete{%s(%s %s) %s(%s %s) }",
                            format.format(this.numCommitCompletionsSentCurrent), format.format(commitCompletionSendRate), format.format(deltaCommitCompletionSendRate),
                            format.format(this.numCommitCompletionsReceivedCurrent), format.format(commitCompletionReceiveRate), format.format(deltaCommitCompletionReceiveRate),
                            format.format(this.sizeCurrent)
                        )).append("\n");
                    sb.append("}").append("\n");

                    sb.append("[Provider Specific]\n");
                    sb.append("[Store Latencies]\n");
                    // Commit latencies are taken as the sign that store latencies were collected.
                    if(this.storeBindingStats.getCommitLatencies() != null) {
                        formatLatencyForPrint("cqs", this.storeBindingStats.getCommitQueueSize(), sb);
                        formatLatencyForPrint("s", this.storeBindingStats.getSerializeLatencies(), sb);
                        formatLatencyForPrint("s2w", this.storeBindingStats.getSerializeToWireLatencies(), sb);
                        formatLatencyForPrint("s2p", this.storeBindingStats.getSerializeToPersistLatencies(), sb);
                        formatLatencyForPrint("w", this.storeBindingStats.getWireLatencies(), sb);
                        formatLatencyForPrint("w2d", this.storeBindingStats.getWireToDeserializeLatencies(), sb);
                        formatLatencyForPrint("d", this.storeBindingStats.getDeserializeLatencies(), sb);
                        formatLatencyForPrint("per", this.storeBindingStats.getPersistLatencies(), sb);
                        formatLatencyForPrint("icr", this.storeBindingStats.getIcrSendLatencies(), sb);
                        formatLatencyForPrint("idx", this.storeBindingStats.getIndexLatencies(), sb);
                        formatLatencyForPrint("c", this.storeBindingStats.getCommitLatencies(), sb);
                    } else {
                        sb.append("... no store latencies").append("\n");

                    }
                }

                /**
                 * Dispatch for the three store sections. For the persister and the ICR sender, the
                 * live sample decides whether a disruptor line or '...attached' is printed; if
                 * stats is null, that line is left out. The counter block comes from the tracked
                 * child, which exists only after some sample has carried it.
                 */
                final void formatForPrint(EntityType entityType, SrvMonAppStoreBindingStats stats, long deltaTime, long totalTime, StringBuilder sb)
                {
                    // Other entity types fall to default and print nothing here. The caller passes
                    // only the three store types.
                    switch(entityType)
                    {
                    case StoreBinding:
                        formatForPrint(deltaTime, totalTime, sb);
                        break;

                    // The status line and the counter block are independent. A sample without
                    // persister stats still prints counters tracked from an earlier sample, and
                    // '<No Persister>' appears only if no sample has ever carried persister stats,
                    // since stamp runs before this.
                    case StoreBindingPersister:
                        if(stats != null && stats.getPersisterStats() != null) {
                            final SrvMonAppStoreBindingPersisterStats monPersisterStats = stats.getPersisterStats();
                            final boolean isDetached = monPersisterStats.getDetachedPersist();
                            if(isDetached) {
                                AppStats.this.formatForPrint(monPersisterStats.getDisruptorStats(), sb);
                            } else {
                                sb.append("...attached\n");
                            }
                        }
                        if(persisterStats != null) {
                            persisterStats.formatForPrint(deltaTime, totalTime, sb);
                        } else {
                            sb.append("<No Persister>\n");
                        }
                        break;
                    // Mirrors the persister branch for the ICR sender, with getDetachedSend
                    // choosing between the disruptor line and '...attached'.
                    case StoreBindingICRSender:
                        if(stats != null && stats.getICRSenderStats() != null) {
                            final SrvMonAppStoreBindingICRSenderStats monSenderStats = stats.getICRSenderStats();
                            final boolean isDetached = monSenderStats.getDetachedSend();
                            if(isDetached) {
                                AppStats.this.formatForPrint(monSenderStats.getDisruptorStats(), sb);
                            } else {
                                sb.append("...attached\n");
                            }
                        }
                        if(icrSenderStats != null) {
                            icrSenderStats.formatForPrint(deltaTime, totalTime, sb);
                        } else {
                            sb.append("<No ICR Sender>\n");
                        }
                        break;
                    default:
                        break;
                    }
                }
            }

            /**
             * Counters for one named bus binding.
             */
            private final class BusBindingStats
            {
                /**
                 * Previous values for every counter, copied in stamp. Only the client, channel and
                 * failure counts have none.
                 */
                private long numMsgsRcvdLast;
                private long numMsgsInBatchesRcvdLast;
                private long numMsgBatchesRcvdLast;
                private long numMsgsEnqueuedLast;
                private long numMsgsSentLast;

                private long numFlushesSyncLast;
                private long numMsgsFlushedSyncLast;
                private long numFlushesAsyncLast;
                private long numAsyncFlushCompletionsLast;
                private long numMsgsFlushedAsyncLast;

                private long numStabilityRcvdLast;
                private long numStabilityInBatchesRcvdLast;
                private long numStabilityBatchesRcvdLast;

                private long numPacketsRcvdLast;
                private long numCommitsLast;
                private long numRollbacksLast;
                private long numMsgsRcvdCurrent;
                private long numMsgsInBatchesRcvdCurrent;
                private long numMsgBatchesRcvdCurrent;
                private long numMsgsEnqueuedCurrent;
                private long numMsgsSentCurrent;
                private long numFlushesSyncCurrent;
                private long numMsgsFlushedSyncCurrent;
                private long numFlushesAsyncCurrent;
                private long numAsyncFlushCompletionsCurrent;
                private long numMsgsFlushedAsyncCurrent;

                private long numStabilityRcvdCurrent;
                private long numStabilityInBatchesRcvdCurrent;
                private long numStabilityBatchesRcvdCurrent;

                private long numPacketsRcvdCurrent;
                private long numCommitsCurrent;
                private long numRollbacksCurrent;
                /**
                 * Levels printed as they stand, with no delta.
                 */
                private int numClientsCurrent;
                private int numChannelsUpCurrent;
                private int numBindingFailuresCurrent;

                /**
                 * Latest binding sample. It supplies the binding name, the disruptor and the
                 * latency series at print time.
                 */
                private SrvMonAppBusBindingStats busManagerStats;

                /**
                 * Derived in refresh as async plus sync flushed messages, and tracked with its own
                 * previous value so it can show a delta.
                 */
                private long numMsgsFlushedCurrent;
                private long numMsgsFlushedLast;

                /**
                 * Only refresh runs here; AppStats.stamp stamps the new binding straight after,
                 * which gives zero first deltas.
                 */
                BusBindingStats(SrvMonAppBusBindingStats stats)
                {
                    refresh(stats);
                }

                private final void refresh(SrvMonAppBusBindingStats stats)
                {
                    this.numMsgsRcvdCurrent = stats.getNumMsgsRcvd();
                    this.numMsgsInBatchesRcvdCurrent = stats.getNumMsgsInBatchesRcvd();
                    this.numMsgBatchesRcvdCurrent = stats.getNumMsgBatchesRcvd();
                    this.numMsgsEnqueuedCurrent = stats.getNumMsgsEnqueued();
                    this.numMsgsSentCurrent = stats.getNumMsgsSent();

                    this.numFlushesSyncCurrent = stats.getNumFlushesSync();
                    this.numMsgsFlushedSyncCurrent = stats.getNumMsgsFlushedSync();
                    this.numFlushesAsyncCurrent = stats.getNumFlushesAsync();
                    this.numAsyncFlushCompletionsCurrent = stats.getNumAsyncFlushCompletions();
                    this.numMsgsFlushedAsyncCurrent = stats.getNumMsgsFlushedAsync();

                    this.numStabilityRcvdCurrent = stats.getNumStabilityRcvd();
                    this.numStabilityInBatchesRcvdCurrent = stats.getNumStabilityInBatchesRcvd();
                    this.numStabilityBatchesRcvdCurrent = stats.getNumStabilityBatchesRcvd();

                    this.numPacketsRcvdCurrent = stats.getNumPacketsRcvd();
                    this.numCommitsCurrent = stats.getNumCommits();
                    this.numRollbacksCurrent = stats.getNumRollbacks();

                    this.numClientsCurrent = stats.getNumClients();
                    this.numChannelsUpCurrent = stats.getNumChannelsUp();

                    this.numBindingFailuresCurrent = stats.getNumBindingFailures();

                    // Total flushed is async plus sync. The split percentages use it as their
                    // denominator.
                    this.numMsgsFlushedCurrent = stats.getNumMsgsFlushedAsync() + stats.getNumMsgsFlushedSync();

                    this.busManagerStats = stats;
                }

                final void stamp(SrvMonAppBusBindingStats stats)
                {
                    this.numMsgsRcvdLast = this.numMsgsRcvdCurrent;
                    this.numMsgsInBatchesRcvdLast = this.numMsgsInBatchesRcvdCurrent;
                    this.numMsgBatchesRcvdLast = this.numMsgBatchesRcvdCurrent;
                    this.numMsgsEnqueuedLast = this.numMsgsEnqueuedCurrent;
                    this.numMsgsSentLast = this.numMsgsSentCurrent;

                    this.numFlushesSyncLast = this.numFlushesSyncCurrent;
                    this.numMsgsFlushedSyncLast = this.numMsgsFlushedSyncCurrent;
                    this.numFlushesAsyncLast = this.numFlushesAsyncCurrent;
                    this.numAsyncFlushCompletionsLast = this.numAsyncFlushCompletionsCurrent;
                    this.numMsgsFlushedAsyncLast = this.numMsgsFlushedAsyncCurrent;

                    this.numStabilityRcvdLast = this.numStabilityRcvdCurrent;
                    this.numStabilityInBatchesRcvdLast = this.numStabilityInBatchesRcvdCurrent;
                    this.numStabilityBatchesRcvdLast = this.numStabilityBatchesRcvdCurrent;

                    this.numPacketsRcvdLast = this.numPacketsRcvdCurrent;

                    this.numCommitsLast = this.numCommitsCurrent;
                    this.numRollbacksLast = this.numRollbacksCurrent;

                    // Saved alongside the others so the derived flushed total also gets a delta.
                    this.numMsgsFlushedLast = this.numMsgsFlushedCurrent;

                    // Called last, once every previous value has been saved.
                    refresh(stats);
                }

                /**
                 * appName is used only in the latency header.
                 */
                final void formatForPrint(String appName, long deltaTime, long totalTime, StringBuilder sb)
                {
                    // Each counter yields up to four figures: the cumulative count, its delta, the
                    // lifetime rate over totalTime and the interval rate over deltaTime, all per
                    // second.
                    double msgRecvRate = this.numMsgsRcvdCurrent * 1000.0 / totalTime;
                    // Delta counts are held as doubles so the same NumberFormat prints them like
                    // the rates; a delta of 1200 prints as 1,200.
                    double deltaNumMsgsRcvd = this.numMsgsRcvdCurrent - this.numMsgsRcvdLast;
                    double deltaMsgRecvRate = (this.numMsgsRcvdCurrent - this.numMsgsRcvdLast) * 1000.0 / deltaTime;
                    double msgInBatchRecvRate = this.numMsgsInBatchesRcvdCurrent * 1000.0 / totalTime;
                    double deltaMsgInBatchRecv = this.numMsgsInBatchesRcvdCurrent - this.numMsgsInBatchesRcvdLast;
                    double deltaMsgInBatchRecvRate = (this.numMsgsInBatchesRcvdCurrent - this.numMsgsInBatchesRcvdLast) * 1000.0 / deltaTime;
                    double msgBatchRecvRate = this.numMsgBatchesRcvdCurrent * 1000.0 / totalTime;
                    double deltaMsgBatchRecv = this.numMsgBatchesRcvdCurrent - this.numMsgBatchesRcvdLast;
                    double deltaMsgBatchRecvRate = (this.numMsgBatchesRcvdCurrent - this.numMsgBatchesRcvdLast) * 1000.0 / deltaTime;

                    double msgEnqueRate = this.numMsgsEnqueuedCurrent * 1000.0 / totalTime;
                    double deltaNumMsgsEnqueued = this.numMsgsEnqueuedCurrent - this.numMsgsEnqueuedLast;
                    double deltaMsgEnqueRate = (this.numMsgsEnqueuedCurrent - this.numMsgsEnqueuedLast) * 1000.0 / deltaTime;
                    double msgSendRate = this.numMsgsSentCurrent * 1000.0 / totalTime;
                    double deltaNumMsgsSent = this.numMsgsSentCurrent - this.numMsgsSentLast;
                    double deltaMsgSendRate = (this.numMsgsSentCurrent - this.numMsgsSentLast) * 1000.0 / deltaTime;

                    double deltaNumSyncFlushes = this.numFlushesSyncCurrent - this.numFlushesSyncLast;
                    double syncFlushRate = this.numFlushesSyncCurrent * 1000.0 / totalTime;
                    double deltaSyncFlushRate = (this.numFlushesSyncCurrent - this.numFlushesSyncLast) * 1000.0 / deltaTime;
                    double msgsSyncFlushRate = this.numMsgsFlushedSyncCurrent * 1000.0 / totalTime;
                    double deltaNumMsgsFlushedSync = this.numMsgsFlushedSyncCurrent - this.numMsgsFlushedSyncLast;
                    double deltaMsgsSyncFlushRate = (this.numMsgsFlushedSyncCurrent - this.numMsgsFlushedSyncLast) * 1000.0 / deltaTime;
                    double asyncFlushRate = this.numFlushesAsyncCurrent * 1000.0 / totalTime;
                    double deltaNumAsync = this.numFlushesAsyncCurrent - this.numFlushesAsyncLast;
                    double deltaAsyncFlushRate = (this.numFlushesAsyncCurrent - this.numFlushesAsyncLast) * 1000.0 / deltaTime;
                    double msgsAsyncFlushRate = this.numMsgsFlushedAsyncCurrent * 1000.0 / totalTime;
                    double deltaNumMsgsFlushedAsync = this.numMsgsFlushedAsyncCurrent - this.numMsgsFlushedAsyncLast;
                    double deltaMsgsAsyncFlushRate = (this.numMsgsFlushedAsyncCurrent - this.numMsgsFlushedAsyncLast) * 1000.0 / deltaTime;

                    double stabilityRecvRate = this.numStabilityRcvdCurrent * 1000.0 / totalTime;
                    double deltaNumStabilityRcvd = this.numStabilityRcvdCurrent - this.numStabilityRcvdLast;
                    double deltaStabilityRecvRate = (this.numStabilityRcvdCurrent - this.numStabilityRcvdLast) * 1000.0 / deltaTime;
                    double stabilityBatchRecvRate = this.numStabilityBatchesRcvdCurrent * 1000.0 / totalTime;
                    double deltaNumStabilityBatchesRcvd = this.numStabilityBatchesRcvdCurrent - this.numStabilityBatchesRcvdLast;
                    double deltaStabilityBatchRecvRate = (this.numStabilityBatchesRcvdCurrent - this.numStabilityBatchesRcvdLast) * 1000.0 / deltaTime;

                    // Packets received get a total, a delta and two rates like the message
                    // counters.
                    double packetRecvRate = numPacketsRcvdCurrent * 1000.0 / totalTime;
                    double deltaPacketRecv = this.numPacketsRcvdCurrent - this.numPacketsRcvdLast;
                    double deltaPacketRecvRate = (numPacketsRcvdCurrent - this.numPacketsRcvdLast) * 1000.0 / deltaTime;

                    double commitRate = this.numCommitsCurrent * 1000.0 / totalTime;
                    double deltaNumCommits = this.numCommitsCurrent - this.numCommitsLast;
                    double deltaCommitRate = (this.numCommitsCurrent - this.numCommitsLast) * 1000.0 / deltaTime;

                    // Integer averages guarded against empty batch counts: 1000 messages in 40
                    // batches gives 25, and 1000 in 30 gives 33.
                    long avgRecvBatchSize = (this.numMsgBatchesRcvdCurrent==0?0:(this.numMsgsInBatchesRcvdCurrent / this.numMsgBatchesRcvdCurrent));
                    // Uses only batches received in the last interval: 300 messages in 12 new
                    // batches gives 25.
                    long deltaAvgRecvBatchSize = (this.numMsgBatchesRcvdCurrent - this.numMsgBatchesRcvdLast)==0 ? 0 :
                        ((this.numMsgsInBatchesRcvdCurrent - this.numMsgsInBatchesRcvdLast) / (this.numMsgBatchesRcvdCurrent - this.numMsgBatchesRcvdLast));

                    // Average stability batch size, truncated and guarded against zero batches
                    // like the receive batch averages.
                    long avgStabilityBatchSize = this.numStabilityBatchesRcvdCurrent == 0?0:(this.numStabilityInBatchesRcvdCurrent/this.numStabilityBatchesRcvdCurrent);
                    long deltaAvgStabilityBatchSize = (this.numStabilityBatchesRcvdCurrent - this.numStabilityBatchesRcvdLast)==0 ? 0:
                        ((this.numStabilityInBatchesRcvdCurrent - this.numStabilityInBatchesRcvdLast) / (this.numStabilityBatchesRcvdCurrent - this.numStabilityBatchesRcvdLast));

                    double deltaNumMsgsFlushed = this.numMsgsFlushedCurrent - this.numMsgsFlushedLast;
                    double msgsFlushedRate = (double)(this.numMsgsFlushedCurrent * 1000) / (double)totalTime;
                    double deltaMsgsFlushedRate = (this.numMsgsFlushedCurrent - this.numMsgsFlushedLast) * 1000.0 / deltaTime;

                    // Rollbacks get a delta and two rates, like commits.
                    double deltaNumRollbacks = this.numRollbacksCurrent - this.numRollbacksLast;
                    double rollbackRate = (double)(this.numRollbacksCurrent * 1000) / (double)totalTime;
                    double deltaRollbackRate = (numRollbacksCurrent - numRollbacksLast) * 1000.0 / deltaTime;

                    // The flush count combines sync and async. The previous total is held as a
                    // double, so deltaNumFlushes is a double too.
                    final long numFlushesCurrent = this.numFlushesSyncCurrent + this.numFlushesAsyncCurrent;
                    final double numFlushesLast = this.numFlushesSyncLast + this.numFlushesAsyncLast;
                    final double deltaNumFlushes = numFlushesCurrent - numFlushesLast;
                    double flushRate = (numFlushesCurrent * 1000.0) / totalTime;
                    double deltaFlushRate = deltaNumFlushes * 1000.0 / deltaTime;

                    // Percentages are truncated integers, so the sync and async shares need not
                    // add up to 100: 1 sync flush out of 3 gives 33 and 66.
                    final int syncFlushPct = (int)(numFlushesCurrent == 0 ? 0 : ((this.numFlushesSyncCurrent * 100L) / numFlushesCurrent));
                    // The divisor is a double, so the quotient is computed in double and then
                    // truncated by the int cast. The 0d check keeps it from becoming NaN.
                    final int deltaSyncFlushPct = (int)(deltaNumFlushes == 0d ? 0 : (((this.numFlushesSyncCurrent - this.numFlushesSyncLast) * 100L) / deltaNumFlushes));
                    // Async share of all flushes, truncated like the sync share.
                    final int asyncFlushPct = (int)(numFlushesCurrent == 0 ? 0 : ((this.numFlushesAsyncCurrent * 100L) / numFlushesCurrent));
                    final int deltaAsyncFlushPct = (int)(deltaNumFlushes == 0d ? 0 : (((this.numFlushesAsyncCurrent - this.numFlushesAsyncLast) * 100L) / deltaNumFlushes));

                    // Message shares use the derived flushed total as denominator: 3 sync of 8
                    // flushed messages gives 37, and the 5 async ones give 62.
                    final int syncMsgFlushPct = (int)(this.numMsgsFlushedCurrent == 0 ? 0 : ((this.numMsgsFlushedSyncCurrent * 100L) / this.numMsgsFlushedCurrent));
                    final int deltaSyncMsgFlushPct = (int)(deltaNumMsgsFlushed == 0d ? 0 : (((this.numMsgsFlushedSyncCurrent - this.numMsgsFlushedSyncLast) * 100L) / deltaNumMsgsFlushed));
                    final int asyncMsgFlushPct = (int)(this.numMsgsFlushedCurrent == 0 ? 0 : ((this.numMsgsFlushedAsyncCurrent * 100L) / this.numMsgsFlushedCurrent));
                    final int deltaAsyncMsgFlushPct = (int)(deltaNumMsgsFlushed == 0d ? 0 : (((this.numMsgsFlushedAsyncCurrent - this.numMsgsFlushedAsyncLast) * 100L) / deltaNumMsgsFlushed));

                    // Async flush completions get a delta and two rates but no percentage.
                    final double deltaNumAsyncFlushCompletions = numAsyncFlushCompletionsCurrent - numAsyncFlushCompletionsLast;
                    final double asyncFlushCompletionRate = (numAsyncFlushCompletionsCurrent * 1000.0) / totalTime;
                    final double deltaAsyncFlushCompletionRate = (numAsyncFlushCompletionsCurrent - numAsyncFlushCompletionsLast) * 1000.0 / deltaTime;

                    // The heading carries the binding name from the latest sample.
                    sb.append(String.format("[Bus Manager (%s)]", this.busManagerStats.getBusBindingName())).append("\n");
                    sb.append("In.........{").append("\n");
                        // Seven value pairs: received messages, messages in batches and batch
                        // counts, each as total(delta) and then rate(delta rate), closed by the
                        // average batch size and its interval average.
                        sb.append(String.format("...Msg{%s(%s) %s(%s) %s(%s) %s(%s) %s(%s) %s(%s) %s(%s)}",
                            format.format(this.numMsgsRcvdCurrent), format.format(deltaNumMsgsRcvd), format.format(msgRecvRate), format.format(deltaMsgRecvRate),
                            format.format(this.numMsgsInBatchesRcvdCurrent), format.format(deltaMsgInBatchRecv), format.format(msgInBatchRecvRate), format.format(deltaMsgInBatchRecvRate),
                            format.format(this.numMsgBatchesRcvdCurrent), format.format(deltaMsgBatchRecv), format.format(msgBatchRecvRate), format.format(deltaMsgBatchRecvRate),
                            format.format(avgRecvBatchSize), format.format(deltaAvgRecvBatchSize)
                        )).append("\n");

                        // Packets as total(delta), then rate(delta rate).
                        sb.append(String.format("...Pkt{%s(%s) %s(%s)}",
                            format.format(this.numPacketsRcvdCurrent), format.format(deltaPacketRecv), format.format(packetRecvRate), format.format(deltaPacketRecvRate)
                        )).append("\n");

                        // Stability messages and stability batches, then the average stability
                        // batch size. Messages inside stability batches appear only through that
                        // average.
                        sb.append(String.format("...Stab{%s(%s) %s(%s) %s(%s) %s(%s) %s(%s)}",
                            format.format(this.numStabilityRcvdCurrent), format.format(deltaNumStabilityRcvd), format.format(stabilityRecvRate), format.format(deltaStabilityRecvRate),
                            format.format(this.numStabilityBatchesRcvdCurrent), format.format(deltaNumStabilityBatchesRcvd), format.format(stabilityBatchRecvRate), format.format(deltaStabilityBatchRecvRate),
                            format.format(avgStabilityBatchSize), format.format(deltaAvgStabilityBatchSize)
                        )).append("\n");
                    sb.append("}").append("\n");

                    sb.append("Out........{").append("\n");
                        // The last column is enqueued minus sent, the count still waiting to go
                        // out.
                        sb.append(String.format("...Msg{%s(%s) %s(%s) %s(%s) %s(%s) %s}",
                            format.format(this.numMsgsEnqueuedCurrent), format.format(deltaNumMsgsEnqueued), format.format(msgEnqueRate), format.format(deltaMsgEnqueRate),
                            format.format(this.numMsgsSentCurrent), format.format(deltaNumMsgsSent), format.format(msgSendRate), format.format(deltaMsgSendRate),
                            format.format(this.numMsgsEnqueuedCurrent - this.numMsgsSentCurrent)
                        )).append("\n");

                        // Built by concatenation rather than one format string. It writes flushes
                        // as total(delta), rate(delta rate), then sync and async each as
                        // count(pct%)(delta(delta pct%)) with their rates, and then async
                        // completions with theirs.
                        sb.append("...Flush{");
                            sb.append(format.format(numFlushesCurrent) + "(" + format.format(deltaNumFlushes) + ") ");
                            sb.append(format.format(flushRate) + "(" + format.format(deltaFlushRate) + ") ");

                            sb.append(format.format(this.numFlushesSyncCurrent) + "(" + format.format(syncFlushPct) + "%)" +
                                "(" + format.format(deltaNumSyncFlushes) + "(" + format.format(deltaSyncFlushPct) + "%)" + ") ");
                            sb.append(format.format(syncFlushRate) + "(" + format.format(deltaSyncFlushRate) + ") ");

                            sb.append(format.format(this.numFlushesAsyncCurrent) + "(" + format.format(asyncFlushPct) + "%)" +
                                "(" + format.format(deltaNumAsync) + "(" + format.format(deltaAsyncFlushPct) + "%)" + ") ");
                            sb.append(format.format(asyncFlushRate) + "(" + format.format(deltaAsyncFlushRate) + ") ");

                            sb.append(format.format(numAsyncFlushCompletionsCurrent) + "(" + format.format(deltaNumAsyncFlushCompletions) + ") ");
                            sb.append(format.format(asyncFlushCompletionRate) + "(" + format.format(deltaAsyncFlushCompletionRate) + ")");
                        sb.append("...}").append("\n");

                        // Same shape for flushed messages: total, rates, then sync and async
                        // message counts with their shares and rates.
                        sb.append("...Msg{");
                            sb.append(format.format(numMsgsFlushedCurrent) + "(" + format.format(deltaNumMsgsFlushed) + ") ");
                            sb.append(format.format(msgsFlushedRate) + "(" + format.format(deltaMsgsFlushedRate) + ") ");
                            sb.append(format.format(this.numMsgsFlushedSyncCurrent) + "(" + format.format(syncMsgFlushPct) + "%)" +
                                "(" + format.format(deltaNumMsgsFlushedSync) + "(" + format.format(deltaSyncMsgFlushPct) + "%)" + ") ");
                            sb.append(format.format(msgsSyncFlushRate) + "(" + format.format(deltaMsgsSyncFlushRate) + ") ");

                            sb.append(format.format(this.numMsgsFlushedAsyncCurrent) + "(" + format.format(asyncMsgFlushPct) + "%)" +
                                "(" + format.format(deltaNumMsgsFlushedAsync) + "(" + format.format(deltaAsyncMsgFlushPct) + "%)" + ") ");
                            sb.append(format.format(msgsAsyncFlushRate) + "(" + format.format(deltaMsgsAsyncFlushRate) + ")");
                        sb.append("...}").append("\n");
                    sb.append("}").append("\n");

                    // Commits and rollbacks, each as total(delta) and then rate(delta rate).
                    sb.append("Txn........{");
                        sb.append(format.format(numCommitsCurrent) + "(" + format.format(deltaNumCommits) + ") ");
                        sb.append(format.format(commitRate) + "(" + format.format(deltaCommitRate) + ") ");
                        sb.append(format.format(numRollbacksCurrent) + "(" + format.format(deltaNumRollbacks) + ") ");
                        sb.append(format.format(rollbackRate) + "(" + format.format(deltaRollbackRate) + ")");
                    sb.append("\n");
                    sb.append("}").append("\n");

                    // Disruptor line from this binding's sample, printed after the transaction
                    // block whatever the binding's commit mode.
                    AppStats.this.formatForPrint(this.busManagerStats.getDisruptorStats(), sb);

                    sb.append("Clients....{");
                        sb.append(this.numClientsCurrent);
                    sb.append("}").append("\n");
                    sb.append("Channels...{");
                        sb.append(this.numChannelsUpCurrent);
                    sb.append("}").append("\n");
                    sb.append("Fails......{");
                        sb.append(this.numBindingFailuresCurrent);
                    sb.append("}").append("\n");

                    final String bindingName = this.busManagerStats.getBusBindingName();
                    // The latency heading joins the app name and the binding name as app@binding.
                    sb.append("\n").append("[Messaging Latencies (").append(appName).append("@").append(bindingName).append(")]").append("\n");
                    // The wire-to-wire series is taken as the sign that latency tracking exists
                    // for this binding.
                    if(this.busManagerStats.getWireToWireLatencies() != null) {
                        formatLatencyForPrint("c2s", this.busManagerStats.getCreateToSendLatencies(), sb);
                        formatLatencyForPrint("o2s", this.busManagerStats.getSendToSerializeLatencies(), sb);
                        formatLatencyForPrint("s", this.busManagerStats.getSerializeLatencies(), sb);
                        formatLatencyForPrint("s2w", this.busManagerStats.getSerializeToWireLatencies(), sb);
                        formatLatencyForPrint("w", this.busManagerStats.getWireLatencies(), sb);
                        formatLatencyForPrint("w2d", this.busManagerStats.getWireToDeserializeLatencies(), sb);
                        formatLatencyForPrint("d", this.busManagerStats.getDeserializeLatencies(), sb);
                        formatLatencyForPrint("d2i", this.busManagerStats.getDeserializeToReceiveLatencies(), sb);
                        formatLatencyForPrint("o2i", this.busManagerStats.getOriginToReceiveLatencies(), sb);
                        formatLatencyForPrint("w2w", this.busManagerStats.getWireToWireLatencies(), sb);
                    } else {
                        sb.append("[Binding not established. No latency manager]").append("\n");
                    }

                    // A null binding name is reported as a binding that is not established.
                    if(bindingName != null) {
                        sb.append("\n");
                        sb.append("[Binding '" + bindingName + "']").append("\n");
                        sb.append("<Binding Details missing>");
                        sb.append("\n");
                    } else {
                        sb.append("[Binding not established. No binding level stats]").append("\n");
                    }
                }
            }

            /**
             * One NumberFormat per AppStats, using the default locale and at most two fraction
             * digits: 1234.5678 prints as 1,234.57 in English locales. NumberFormat is not
             * thread-safe, so one instance should not serve concurrent calls.
             */
            private final NumberFormat format;
            {
                format = NumberFormat.getInstance();
                format.setMaximumFractionDigits(2);
            }

            /**
             * Null until some sample carries engine stats; while it is null, the Engine section
             * prints '...no engine!'.
             */
            private EngineStats engineStats;
            /**
             * Likewise null until a sample carries store binding stats; until then all three store
             * sections print '...no store'.
             */
            private StoreBindingStats storeBindingStats;
            /**
             * Bus binding name to tracked counters; never pruned.
             */
            private Map<String, BusBindingStats> busBindingsStats = new HashMap<String, BusBindingStats>();

            /**
             * Collection time of the app's first sample. Every lifetime rate measures totalTime
             * from here.
             */
            private long startTime;
            /**
             * Collection time of the previous sample. deltaTime is measured from here.
             */
            private long stampTime;

            /**
             * The first sample sets both the start time and the stamp time. The first
             * formatForPrint call for a new app therefore sees deltaTime and totalTime of 0 and
             * prints nothing. An app's output begins with its second heartbeat.
             */
            AppStats(SrvMonAppStats stats, long collectionTime)
            {
                startTime = stampTime = collectionTime;
                refresh(stats);
            }

            @SuppressWarnings("unused")
            private final void refresh(SrvMonAppStats stats)
            {
            }

            /**
             * Brings every child up to this sample. formatForPrint runs it before printing, so the
             * children hold the previous values in Last and this sample in Current.
             */
            private final void stamp(SrvMonAppStats stats)
            {
                // Child stats are created on first sight and stamped at once, which moves the
                // constructor's values into the Last fields, so first deltas are 0. A section
                // missing from a later sample keeps its previous values and is still printed from
                // them.
                if(stats.getEngineStats() != null) {
                    if(engineStats == null) {
                        engineStats = new EngineStats(stats.getEngineStats());
                    }
                    engineStats.stamp(stats.getEngineStats());
                }

                if(stats.getStoreBindingStats() != null) {
                    if(storeBindingStats == null) {
                        storeBindingStats = new StoreBindingStats(stats.getStoreBindingStats());
                    }
                    storeBindingStats.stamp(stats.getStoreBindingStats());
                }

                // Bus bindings are keyed by name. One missing from this sample stays in the map
                // with its old counters.
                final SrvMonAppBusBindingStats[] monBusBindingsStats = stats.getBusBindingStats();
                // A sample without a bus binding array stamps no bindings and leaves the tracked
                // ones untouched.
                if(monBusBindingsStats != null) {
                    for(SrvMonAppBusBindingStats monBusBindingStats: monBusBindingsStats) {
                        BusBindingStats busBindingStats = busBindingsStats.get(monBusBindingStats.getBusBindingName());
                        if(busBindingStats == null) {
                            busBindingsStats.put(monBusBindingStats.getBusBindingName(), busBindingStats = new BusBindingStats(monBusBindingStats));
                        }
                        busBindingStats.stamp(monBusBindingStats);
                    }
                }

                refresh(stats);
            }

            @SuppressWarnings("incomplete-switch")
            private final void formatForPrint(EntityType entityType, String entityName, SrvMonAppStats stats, long deltaTime, long totalTime, StringBuilder sb)
            {
                // Most cases write their own heading before checking for data, so a section with
                // nothing tracked still shows its heading and a one-line marker; EventMultiplexer
                // writes nothing.
                switch(entityType)
                {
                case BusBinding:
                    // The heading names both the app and the binding; the app name object is
                    // appended through its string form.
                    sb.append("\n[App (").append(stats.getAppNameUnsafe()).append(")  Bus Binding (" +
                        entityName + ")]").append("\n");
                    {
                        // Looks the binding up by name in this sample, separately from the tracked
                        // map. The two 'no bus binding' messages thereby tell a name missing from
                        // the sample apart from one that is not tracked.
                        SrvMonAppBusBindingStats monBusBindingStats = null;
                        // A sample with no bus binding array leaves monBusBindingStats null, which
                        // prints the 'in supplied stats' message.
                        if(stats.getBusBindingStats() != null) {
                            for(SrvMonAppBusBindingStats s : stats.getBusBindingStats())
                            {
                                if(entityName.equals(s.getBusBindingName()))
                                {
                                    monBusBindingStats = s;
                                    break;
                                }
                            }
                        }
                        if(monBusBindingStats != null) {
                            if(busBindingsStats.get(entityName) != null) {
                                // With detached commit the binding's own disruptor is shown;
                                // otherwise only '...attached' is printed.
                                boolean isDetached = monBusBindingStats.getDetachedCommit();
                                if(isDetached) {
                                    formatForPrint(monBusBindingStats.getDisruptorStats(), sb);
                                } else {
                                    sb.append("...attached\n");
                                }
                                // The app name's plain value feeds the latency heading inside the
                                // binding report.
                                busBindingsStats.get(entityName).formatForPrint(stats.getAppNameUnsafe().getValue(), deltaTime, totalTime, sb);
                            } else {
                                sb.append("...no bus binding '" + entityName + "'").append("\n");
                            }
                        } else {
                            // In the full report, a binding tracked from an earlier heartbeat but
                            // missing from this one lands here, so its stale counters are not
                            // printed.
                            sb.append("...no bus binding '" + entityName + "' (in supplied stats!)\n");
                        }
                    }
                    break;

                // The engine section also carries the event multiplexer, with its disruptor and
                // feeder queues.
                case Engine:
                    sb.append("\n[App (").append(stats.getAppNameUnsafe()).append(") Engine Stats]\n");

                    if(engineStats != null) {
                        engineStats.formatForPrint(deltaTime, totalTime, sb);

                        // Multiplexer stats come straight from this sample; no history is tracked
                        // for them.
                        SrvMonAppEventMultiplexerStats mxStats = stats.getEventMultiplexerStats();
                        sb.append("[Event Multiplexer (").append(stats.getAppNameUnsafe()).append("))\n");
                        if(mxStats != null) {
                            formatForPrint(mxStats.getDisruptorStats(), sb);
                            sb.append("Schedule Queues (size=").append("-1").append(")").append("\n");
                            formatForPrint(mxStats.getFeederQueueStats(), sb);
                        }

                        // All user stats are printed as part of the engine section.
                        formatForPrint(EntityType.UserStat, null, stats, deltaTime, totalTime, sb);
                    } else {
                        sb.append("...no engine!\n");
                    }
                    break;

                // Prints nothing on its own; the multiplexer appears inside the Engine section.
                case EventMultiplexer:
                    break;

                case StoreBinding:
                    sb.append("\n[App (").append(stats.getAppNameUnsafe()).append(") Store Binding Stats]").append("\n");

                    if(storeBindingStats != null) {
                        // The store sections pass the live sample on, so the persister and ICR
                        // sender branches can read their detached flags from it.
                        storeBindingStats.formatForPrint(entityType, stats.getStoreBindingStats(), deltaTime, totalTime, sb);
                    } else {
                        sb.append("...no store\n");
                    }
                    break;

                case StoreBindingPersister:
                    sb.append("\n[App (").append(stats.getAppNameUnsafe()).append(") Store Binding Persister Stats]").append("\n");

                    if(storeBindingStats != null) {
                        storeBindingStats.formatForPrint(entityType, stats.getStoreBindingStats(), deltaTime, totalTime, sb);
                    } else {
                        sb.append("...no store\n");
                    }
                    break;

                case StoreBindingICRSender:
                    sb.append("\n[App (").append(stats.getAppNameUnsafe()).append(") Store Binding ICR Sender Stats]").append("\n");

                    if(storeBindingStats != null) {
                        storeBindingStats.formatForPrint(entityType, stats.getStoreBindingStats(), deltaTime, totalTime, sb);
                    } else {
                        sb.append("...no store\n");
                    }
                    break;

                // A null entityName lists every counter, gauge and series under headed blocks. A
                // name prints only exact matches across all three kinds, and found reports when
                // nothing matched.
                case UserStat:
                    if(entityName == null) {
                        sb.append("\n[App (").append(stats.getAppNameUnsafe()).append(") User Stats]\n");
                    }

                    boolean found = false;
                    SrvMonUserStats userStats = stats.getUserStats();
                    if(userStats != null) {
                        // Counters print a name and a count; no earlier value is kept for user
                        // stats, so there are no deltas.
                        XIterator<SrvMonUserCounterStat> counters = stats.getUserStats().getCountersIterator();
                        if(entityName == null && counters.hasNext()) {
                            sb.append("...Counters {\n");
                        }
                        while(counters.hasNext()) {
                            SrvMonUserCounterStat counter = counters.next();
                            // Indentation applies only when listing everything.
                            if(entityName == null) {
                                sb.append("......");
                            }
                            // A named lookup needs compareTo to return 0 against entityName. Every
                            // match is printed, not only the first.
                            if(entityName == null || counter.getNameUnsafe().compareTo(entityName) == 0) {
                                sb.append(counter.getNameUnsafe()).append(": ").append(counter.getCount()).append("\n");
                                found = true;
                            }
                        }
                        // The loop used up the iterator, so toFirst rewinds it to test whether a
                        // closing brace is needed.
                        if(entityName == null && counters.toFirst().hasNext()) {
                            sb.append("...}\n");
                        }

                        XIterator<SrvMonUserGaugeStat> gauges = stats.getUserStats().getGaugesIterator();
                        if(entityName == null && gauges.hasNext()) {
                            sb.append("...Gauges{\n");
                        }
                        while(gauges.hasNext()) {
                            SrvMonUserGaugeStat gauge = gauges.next();
                            if(entityName == null) {
                                sb.append("......");
                            }
                            if(entityName == null || gauge.getNameUnsafe().compareTo(entityName) == 0) {
                                // Gauge values go through SrvMonUtil.getGaugeValue rather than a
                                // getter on the gauge itself.
                                sb.append(gauge.getNameUnsafe()).append(": ").append(SrvMonUtil.getGaugeValue(gauge)).append("\n");
                                found = true;
                            }
                        }
                        if(entityName == null && gauges.toFirst().hasNext()) {
                            sb.append("...}\n");
                        }

                        // Each matching series prints a header line and its interval and running
                        // statistics through the static formatForPrint.
                        XIterator<SrvMonUserSeriesStat> userSeries = stats.getUserStats().getSeriesIterator();
                        if(entityName == null && userSeries.hasNext()) {
                            sb.append("...Series{\n");
                        }
                        while(userSeries.hasNext()) {
                            SrvMonUserSeriesStat series = userSeries.next();
                            if(entityName == null || series.getNameUnsafe().compareTo(entityName) == 0) {
                                // The series name is indented only in the full listing.
                                StatsReader.formatForPrint(entityName == null ? "......" : "", series.getName(), series.getIntSeries(), sb);
                                found = true;
                            }
                        }
                        if(entityName == null && userSeries.toFirst().hasNext()) {
                            sb.append("...}\n");
                        }
                    }

                    if(!found) {
                        if(entityName == null) {
                            sb.append("...no user stats.\n");
                        } else {
                            sb.append("...no '").append(entityName).append("' stat found!\n");
                        }
                    }
                    break;
                }
            }

            /**
             * Prints a disruptor's fill level and offer-to-poll latency. A null argument prints a
             * placeholder line instead.
             */
            final void formatForPrint(SrvMonDisruptorStats stats, StringBuilder sb)
            {
                if(stats != null) {
                    sb.append("Disruptor {");
                        int capacity = stats.getCapacity();
                        int remaining = stats.getRemaining();
                        int used = capacity - remaining;
                        // Integer share of capacity: capacity 1024 with 256 remaining gives 768
                        // used and 75%. Capacity must be non-zero, or this integer division throws
                        // ArithmeticException.
                        final int usagePct = (used * 100) / capacity;
                        // Counts use the shared NumberFormat, so a capacity of 1024 prints as
                        // 1,024. The claim and wait strategies follow the percentage in
                        // parentheses.
                        sb.append("[").append(format.format(used)).append(" of ").append(format.format(capacity)).append("] ").append(usagePct).append("%").append(" (").append(stats.getClaimStrategy()).append(", ").append(stats.getWaitStrategy()).append(")");
                    sb.append("}\n");
                    // The offer-to-poll latency follows on its own line, labelled o2p.
                    formatLatencyForPrint("o2p", stats.getOfferToPollLatencies(), sb);
                } else {
                    sb.append("... No Disruptor stats available\n");
                }
            }

            /**
             * Prints the multiplexer's feeder queue slots in array order. A null array prints
             * max=0 and an empty pair of braces.
             */
            final void formatForPrint(SrvMonAppEventMultiplexerFeederQueueStats[] stats, StringBuilder sb)
            {
                // max counts every slot in the array, including null or ownerless ones.
                sb.append("Feeder Queues (max=").append(stats != null ? stats.length : 0).append(",lastDecongest=-1){\n");

                if(stats != null) {
                    for(int i = 0; i < stats.length; i++) {
                        // Null slots and slots without an owner print '...?' with no newline.
                        if(stats[i] != null && stats[i].hasOwner()) {
                            XString owner = stats[i].getOwnerUnsafe();
                            int size = stats[i].getSize();
                            int decongestCount = stats[i].getDecongestCount();
                            // Per queue: owner, current size (through NumberFormat) and decongest
                            // count.
                            sb.append("...").append(owner).append(": size=").append(format.format(size)).append(", decongestCount=").append(decongestCount);
                            // The trailing '...' becomes extra indentation in front of the latency
                            // output written next.
                            sb.append("\n...");
                            formatLatencyForPrint("o2p", stats[i].getOfferToPollLatencies(), sb);
                        } else {
                            sb.append("...?");
                        }
                    }
                }

                sb.append("}").append("\n");
            }

            /**
             * Per-app report for one heartbeat. Deltas and totals are measured against the
             * previous stampTime and startTime before stamp moves the baseline; doing these steps
             * the other way round would make every deltaTime 0. collectionTime is the wall-clock
             * milliseconds passed in by printStats, which is why every rate multiplies a count by
             * 1000 to give a per-second value.
             */
            final StringBuilder formatForPrint(EntityType entityType, String entityName, SrvMonAppStats stats, long collectionTime, StringBuilder sb)
            {
                // Both spans use the previous stamp and the first sample's time. Samples at 1000,
                // 3000 and 4000 ms give deltaTime 2000 and totalTime 2000 on the second call, then
                // deltaTime 1000 and totalTime 3000 on the third.
                long deltaTime = collectionTime - stampTime;
                long totalTime = collectionTime - startTime;

                // The baseline advances even when nothing is printed below, so a skipped report
                // does not fold its interval into the next one.
                stamp(stats);
                // Recorded after stamp, so the next call measures its interval from this
                // heartbeat.
                stampTime = collectionTime;

                // Both spans are divisors in every rate. A zero or negative span skips the whole
                // report rather than printing Infinity or NaN rates. That happens on the first
                // sample, or when the wall clock did not advance or stepped back.
                if(deltaTime > 0 && totalTime > 0) {
                    // A non-null type prints one section only, and entityName then selects a bus
                    // binding or a user stat.
                    if(entityType != null) {
                        formatForPrint(entityType, entityName, stats, deltaTime, totalTime, sb);
                    } else {
                        // With no entity type, every section is printed in this fixed order. One
                        // bus binding section follows for each name ever tracked, including
                        // bindings absent from this sample.
                        formatForPrint(EntityType.Engine, null, stats, deltaTime, totalTime, sb);
                        formatForPrint(EntityType.StoreBinding, null, stats, deltaTime, totalTime, sb);
                        formatForPrint(EntityType.StoreBindingPersister, null, stats, deltaTime, totalTime, sb);
                        formatForPrint(EntityType.StoreBindingICRSender, null, stats, deltaTime, totalTime, sb);
                        // Iterates the HashMap of tracked bindings, so the sections do not follow
                        // the order of the bindings in the sample.
                        for(String busBindingName: busBindingsStats.keySet())
                        {
                            formatForPrint(EntityType.BusBinding, busBindingName, stats, deltaTime, totalTime, sb);
                        }
                    }
                }

                return sb;
            }
        }

        /**
         * Apps keyed by name in insertion order; entries are never removed.
         */
        private final XLinkedHashMap<String, AppStats> appsStats = new XLinkedHashMap<String, AppStats>();

        /**
         * Finds or creates the app's state under the map's lock, so two concurrent calls for a new
         * app cannot create two entries.
         */
        private final AppStats getAppStats(SrvMonAppStats stats, long collectionTime)
        {
            // The lock covers only lookup and creation; the AppStats is formatted after it is
            // released.
            synchronized(appsStats) {
                AppStats appStats = appsStats.get(stats.getAppName());
                if(appStats == null) {
                    appsStats.put(stats.getAppName(), appStats = new AppStats(stats, collectionTime));
                }
                return appStats;
            }
        }

        /**
         * Public entry used by printStats. entityType and entityName pass through unchanged, and
         * null for both prints the full report.
         */
        public final StringBuilder formatForPrint(EntityType entityType, String entityName, SrvMonAppStats stats, long collectionTime, StringBuilder sb)
        {
            return getAppStats(stats, collectionTime).formatForPrint(entityType, entityName, stats, collectionTime, sb);
        }
    }

    /**
     * Each section object keeps its own state across printStats calls.
     */
    private final Sys sys = new Sys();
    private final Pools pools = new Pools();
    private final StatsReader.Threads threads = new StatsReader.Threads();
    private final StatsReader.Apps apps = new StatsReader.Apps();

    /**
     * 1024 * 1024 * 1024 is evaluated in int arithmetic. The result, 1073741824, still fits in an
     * int, so nothing overflows before the widening to long.
     */
    private final static long gb = 1024 * 1024 * 1024;
    /**
     * Binary units used by memToStr.
     */
    private final static long mb = 1024 * 1024;
    private final static long kb = 1024;

    /**
     * Decimal units for counterToStr; million also serves nanoTimeToStr as the number of
     * microseconds in a second.
     */
    private final static long   billion = 1000000000L;
    private final static long   million = 1000000L;
    /**
     * The value from which counterToStr switches to whole thousands.
     */
    private final static long        hunthou = 100000L;
    /**
     * Divisor for the K branch of counterToStr.
     */
    private final static long       thou = 1000L;

    private final static long   micro = 1000000L;
    /**
     * Counted in microseconds, the unit nanoTimeToStr works in after its first division.
     */
    private final static long   milli = 1000L;

    /**
     * Binary units, with one decimal only for gigabytes: 1610612736 gives 1.5G, 536870912 gives
     * 512M, and 5000 gives 4K. Values below one kibibyte and negative values fall through to the K
     * branch: 1023 and -1 both give 0K.
     */
    private final static String memToStr(long val)
    {
            String              result;

            if (val >= gb)
                    result = String.format("%.1f", val / (float) gb) + "G";
            else if (val >= mb)
                    result = String.format("%d", val / mb) + "M";
            else
                    result = String.format("%d", val / kb) + "K";

            return result;
    }

    /**
     * Decimal units: 1500000000 gives 1.5B, 2500000 gives 2.5M, and 150000 gives 150K. The K
     * branch truncates, so 999999 gives 999K. Below 100000 the exact value is printed, as are
     * negative deltas, which are below every threshold.
     */
    private final static String counterToStr(long val)
    {
            String result;

            if (val >= billion)
                    result = String.format("%.1f",
                            val / (double) billion) + "B";
            else if (val >= million)
                    result = String.format("%.1f",
                            val / (double) million) + "M";
            else if (val >= hunthou)
                    result = String.format("%d", val / thou) + "K";
            else
                    result = String.format("%d", val);

            return result;
    }

    /**
     * Input is nanoseconds, reduced to microseconds first, then printed with u, m (milliseconds,
     * truncated) or s: 999000 gives 999u, 1500000 gives 1m, and 2500000000 gives 2.5s. Anything
     * under 1000 ns prints 0.
     */
    private final static String nanoTimeToStr(long val)
    {
            // convert to microseconds
            val /= 1000L;

            String result;


            // Negative inputs miss the zero case and fall into the u branch: -2000000 ns becomes
            // -2000 microseconds, which is below milli, so it prints -2000u.
            if (val == 0)
                    result = "0";
            else if (val < milli)
                    result = String.format("%d", val) + "u";
            else if (val < million)
                    result = String.format("%d", val / milli) + "m";
            else
                    result = String.format("%.1f", val / (double) million)
                            + "s";

            return result;
    }

    /**
     * Prints the series header (last sequence number, data points, skipped points), then its
     * interval and running histograms, each labelled with the series name.
     */
    private final static void formatForPrint(String prefix, String name, SrvMonIntSeries timings, StringBuilder sb)
    {
        sb.append(prefix).append("[").append(name).append("(sno=");
            sb.append(timings.getLastSequenceNumber()).append(", ");
            sb.append("#points=").append(timings.getNumDataPoints()).append(", ");
            sb.append("#skipped=").append(timings.getSkippedDatapoints()).append(")\n");
            // The two sections are labelled by appending ' (interval)' and ' (running)' to the
            // name. A name of lat gives 'lat (interval)', which is longer than five characters and
            // so is printed in full.
            formatLatencyForPrint(name + " (interval)", timings.getIntervalStats(), sb);
            formatLatencyForPrint(name + " (running)", timings.getRunningStats(), sb);
    }

    /**
     * A null series is left out entirely, whereas the histogram overload below still prints the
     * label with empty brackets.
     */
    private final static void formatLatencyForPrint(String seriesName, SrvMonIntSeries series, StringBuilder sb)
    {
            // The series header gets '...' as its prefix, which puts it at the same indentation as
            // the histogram lines.
            if (null != series) {
                    formatForPrint("...", seriesName, series, sb);
            }
    }

    private final static void formatLatencyForPrint(String seriesName, SrvMonIntHistogram histo, StringBuilder sb)
    {
            // Names are right-aligned to five characters; longer ones are not truncated.
            sb.append("...").append("[").append(String.format("%5s",seriesName)).append("]").append(" [");
            // Fields print in a fixed order: sample size, minimum, maximum, mean and median, then
            // the 75th to 99.99th percentiles. A null histogram leaves the brackets empty.
            if (null != histo) {
                    sb.append("sample=").append(histo.getSampleSize()).append(", ");
                    sb.append("min=").append(histo.getMinimum()).append(" ");
                    sb.append("max=").append(histo.getMaximum()).append(" ");
                    sb.append("mean=").append(histo.getMean()).append(" ");
                    sb.append("median=").append(histo.getMedian()).append(" ");
                    sb.append("75%ile=").append(histo.getPct75()).append(" ");
                    sb.append("90%ile=").append(histo.getPct90()).append(" ");
                    sb.append("99%ile=").append(histo.getPct99()).append(" ");
                    sb.append("99.9%ile=").append(histo.getPct999()).append(" ");
                    sb.append("99.99%ile=").append(histo.getPct9999());
            }
            sb.append("]").append("\n");

    }

    /**
     * Builds one report per heartbeat. The sections keep state from earlier calls, so the same
     * StatsReader must receive every heartbeat in order for deltas to mean 'since the previous
     * heartbeat'.
     */
    public final void printStats(SrvMonHeartbeatMessage srvMessage, StringBuilder sb)
    {
        // Each section is preceded by a blank line and a bracketed heading.
        sb.append("\n");
        sb.append("[System Stats]").append("\n");
        // The same system sample feeds both the system lines and the thread table.
        SrvMonSysStats sysStats = srvMessage.getSysStats();
        // The elapsed figure is the end minus the start of this heartbeat's collection.
        sys.formatForPrint(srvMessage.getCollectionStartWallTime(), srvMessage.getServerName(), srvMessage.getServerPid(), srvMessage.getAppsInfo().length, sysStats, srvMessage.getCollectionEndTime() - srvMessage.getCollectionStartTime(), sb);

        sb.append("\n");
        sb.append("[Thread Stats]").append("\n");
        threads.formatForPrint(sysStats, sb);

        sb.append("\n");
        sb.append("[Pool Stats]").append("\n");
        // Pools come from their own iterator on the heartbeat, not from the system sample.
        pools.formatForPrint(srvMessage.getPoolStatsIterator(), sb);

        SrvMonAppStats[] appStats;
        // The app count in the system line uses the app info array, while the per-app reports
        // iterate this app stats array.
        appStats = srvMessage.getAppsStats();
        sb.append("\n");
        // With no apps, only the blank line is added.
        if(appStats.length > 0)
        {
            // Apps are reported in array order, each against the shared Apps state, which finds or
            // creates that app's history by name.
            for(int i = 0; i < appStats.length; i++)
            {
                // A null entity type prints every section. The wall-clock start time, in
                // milliseconds, serves as the app clock.
                apps.formatForPrint(null, null, appStats[i], srvMessage.getCollectionStartWallTime(), sb);
            }
        }
    }
}
