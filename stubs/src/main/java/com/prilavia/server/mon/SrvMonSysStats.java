// Stand-in for the platform's server monitoring heartbeat data (rumi stubs): the server's system figures.
package com.prilavia.server.mon;

import lombok.Getter;

@Getter
public class SrvMonSysStats {
    private int availableProcessors;
    private double systemLoadAverage;
    private Memory memoryStats = new Memory();
    private Threads threadStats = new Threads();
    private Jit jitStats = new Jit();
    private Gc gcStats = new Gc();

    @Getter
    public static class Memory {
        private Usage heapUsage = new Usage(), nonHeapUsage = new Usage();
    }

    /** Bytes. */
    @Getter
    public static class Usage {
        private long init, used, committed, max;
    }

    @Getter
    public static class Threads {
        private int threadCount, daemonThreadCount, peakThreadCount;
        private SrvMonSysIndividualThreadStats[] individualThreadStats = {};
    }

    @Getter
    public static class Jit {
        private String name;
        /** Milliseconds. */
        private long totalCompilationTime;
    }

    @Getter
    public static class Gc {
        private SrvMonSysGCCollectorStats[] collectorsStats = {};
    }
}
