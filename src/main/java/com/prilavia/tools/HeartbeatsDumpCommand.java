/*
 * Dumps monitoring heartbeats from a transaction log into a text file. execute parses the command
 * line, sets up one SrvMonHeartbeatTracer from the flags, registers the heartbeat object factory,
 * and opens the log read-only as a query repository. When a start time is given, warmup first
 * feeds the tracer the heartbeats from the minute before it and discards the text. dumpHeartbeats
 * then queries the requested range with the same tracer and writes a header plus stats for each
 * heartbeat. The repository, the engine and the log are closed in reverse order of opening, even
 * on failure.
 */
package com.prilavia.tools;

import com.prilavia.ods.IStoreObject;
import com.prilavia.ods.StoreObjectFactoryRegistry;
import com.prilavia.rog.log.RogLog;
import com.prilavia.rog.log.RogLogFactory;
import com.prilavia.rog.log.RogLogQuery;
import com.prilavia.rog.log.RogLogQueryEngine;
import com.prilavia.rog.log.RogLogQueryRepository;
import com.prilavia.rog.log.RogLogQueryResultSet;
import com.prilavia.server.mon.SrvMonHeartbeatFactory;
import com.prilavia.server.mon.SrvMonHeartbeatMessage;
import com.prilavia.server.mon.util.SrvMonHeartbeatTracer;
import com.prilavia.util.UtlDataTypes;

import jargs.gnu.CmdLineParser;
import jargs.gnu.CmdLineParser.Option;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

final class HeartbeatsDumpCommand extends AbstractCommand 
{
    // 
    // Printing out help for the command.
    //
    private static final void printUsage()
    {
        // Lists every option execute registers; the no- flags each switch one stats category off,
        // since all categories are traced by default.
        System.out.println("      'rumi hbdump <args>' where args are:");
        System.err.println("          [{-l, --heartbeat-log <heartbeat log file>} the transaction log containing the heartbeat messages");
        System.err.println("          [{-o, --output-file <output text file>} the output file containing the textualized heartbeats]");
        System
                .err
                .println("          [{-a, --include-admin} whether to output heartbeats for Rumi internal administrative services as well]");
        System.err.println("          [{-s, --start-datetime <start date>} the start date-time of the heartbeats to process e.g. \"yyyy-MM-dd hh:mm:ss[.f...] [Z]\" or \"ten minutes ago\".]");
        System.err.println("          [{-e, --end-datetime <end date>} the end date-time of the heartbeats to process e.g. \"yyyy-MM-dd hh:mm:ss[.f...] [Z]\" or \"five minutes ago\".]");
        System.err.println("          [{-b, --no-sys-stats <no sys stats>} whether to exclude sys stats.]");
        System.err.println("          [{-c, --no-service-stats <no service stats>} whether to exclude service stats.]");
        System.err.println("          [{-d, --no-thread-stats <no thread stats>} whether to exclude thread stats.]");
        System.err.println("          [{-f, --no-user-stats <no user stats>} whether to exclude user stats.]");
        System.err.println("          [{-g, --no-pool-stats <no pool stats>} whether to exclude pool stats.]");
        System.err.println("          [{-i, --no-admin-client-stats <no admnin client stats>} whether to exclude admin client stats.]");
    }

    /**
     * Parses the start string to a date and subtracts one minute, letting Calendar roll the hour
     * or day back as needed. It formats that instant as yyyy-MM-dd HH:mm:ss in the default time
     * zone, and uses the start string exactly as given for the upper bound. For a start of
     * 10:15:30, the range runs from 10:14:30 to 10:15:30. Any exception from parseAsDate reaches
     * execute.
     */
    private final String buildWarmupTimeClauseForQuery(String startDateTime) throws Exception
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar cal = Calendar.getInstance();
        cal.setTime(UtlDataTypes.parseAsDate(startDateTime));
        cal.add(Calendar.MINUTE, -1);
        return " WHERE timestamp BETWEEN '" + 
                dateFormat.format(cal.getTime()) +
                "' AND '" + 
                startDateTime +
                "'";
    }

    /**
     * Both bounds give an inclusive BETWEEN, only a start gives a strict timestamp > start, and
     * only an end gives a strict timestamp < end. Neither gives an empty string, so the whole log
     * is read. Values go between single quotes exactly as passed.
     */
    private final String buildTimeClauseForQuery(String startDateTime, String endDateTime) throws Exception
    {
        String queryString = "";
        if (startDateTime != null && endDateTime != null)
            queryString = " WHERE timestamp BETWEEN '" + 
                startDateTime + "' AND '" + 
                endDateTime + "'";
        else if (startDateTime != null)
            queryString += " WHERE timestamp > '" + startDateTime + "'";
        else if (endDateTime != null)
            queryString += " WHERE timestamp < '" + endDateTime + "'";
        return queryString;
    }

    /**
     * Writes into a scratch builder that is cleared for each entry and never read, so nothing is
     * output. Only state the tracer keeps between printStats calls carries over, because execute
     * passes this same tracer to dumpHeartbeats afterwards.
     */
    private final void warmup(
            RogLogQueryEngine queryEngine,
            String queryString,
            SrvMonHeartbeatTracer heartbeatTracer) throws Exception
    {
        RogLogQuery query = queryEngine.createQuery(queryString);
        RogLogQueryResultSet results = queryEngine.execute(query);
        StringBuilder sb = new StringBuilder();
        while (results.next())
        {
            sb.setLength(0);
            IStoreObject object = results.getLogEntry().getObject();
            // Entries that are not heartbeats are skipped.
            if (object instanceof SrvMonHeartbeatMessage)
            {
                SrvMonHeartbeatMessage srvMessage = (SrvMonHeartbeatMessage)object;
                heartbeatTracer.printStats(srvMessage, sb);
            }
        }
    }

    /**
     * Writes one block per heartbeat: a header line with the collection start time, server pid and
     * host, then the tracer's stats text. The stream is closed in finally if a query step or write
     * throws, and "Done." is printed only when the loop completes.
     */
    private final void dumpHeartbeats(
            RogLogQueryEngine queryEngine, 
            String queryString,
            SrvMonHeartbeatTracer heartbeatTracer,
            File outFile) throws Exception
    {
        RogLogQuery query = queryEngine.createQuery(queryString);
        RogLogQueryResultSet results = queryEngine.execute(query);
        // The count covers all query results, so it can be larger than the number written when
        // entries that are not heartbeats are skipped.
        System.out.println("Writing " + results.getCount() + " heartbeats to " + outFile.getAbsoluteFile());
        // Creates the file; execute has already checked that it did not exist.
        FileOutputStream fout = new FileOutputStream(outFile);
        try
        {
            StringBuilder sb = new StringBuilder();
            while (results.next())
            {
                // The builder is reused and emptied first, so each write holds only the current
                // heartbeat.
                sb.setLength(0);
                IStoreObject object = results.getLogEntry().getObject();
                if (object instanceof SrvMonHeartbeatMessage)
                {
                    SrvMonHeartbeatMessage srvMessage = (SrvMonHeartbeatMessage)object;
                    // new Date reads the wall time as epoch milliseconds and prints in the default
                    // time zone; pid 4242 on host h1 gives a header like [<date>]<4242,h1>
                    // .....[STATS].
                    sb.append(String.format("\n[%s]<%s,%s> .....[STATS]\n",
                            new Date(srvMessage.getCollectionStartWallTime()),
                            srvMessage.getServerPid(),
                            srvMessage.getServerHostName()));
                    heartbeatTracer.printStats(srvMessage, sb);
                    // getBytes uses the platform default charset, and each block goes straight to
                    // the unbuffered stream.
                    fout.write(sb.toString().getBytes());
                }
            }
        }
        finally
        {
            fout.close();
        }
        System.out.println("Done.");
    }

    @Override
    final void help(String[] args)
    {
        printUsage();
    }

    /**
     * Arguments are validated before the log is touched, so a missing log name, a nonexistent log
     * or an existing output file ends in IllegalArgumentException with nothing opened or written.
     */
    @Override
    final void execute(String[] args) throws Exception
    {
        // parse args
        CmdLineParser parser = new CmdLineParser();
        Option logNameOption = parser.addStringOption('l', "heartbeat-log");
        Option outputFileOption = parser.addStringOption('o', "output-file");
        Option includeAdminOption = parser.addBooleanOption('a', "include-admin");
        Option startOption = parser.addStringOption('s', "start-datetime");
        Option endOption = parser.addStringOption('e', "end-datetime");
        Option noSysStatsOption = parser.addBooleanOption('b', "no-sys-stats");
        Option noServiceStatsOption = parser.addBooleanOption('c', "no-service-stats");
        Option noThreadStatsOption = parser.addBooleanOption('d', "no-thread-stats");
        Option noUserStatsOption = parser.addBooleanOption('f', "no-user-stats");
        Option noPoolStatsOption = parser.addBooleanOption('g', "no-pool-stats");
        Option noAdminClientStatsOption = parser.addBooleanOption('i', "no-admin-client-stats");

        // parse
        parser.parse(args);

        // get options 
        String logName = (String) parser.getOptionValue(logNameOption, null);
        if (logName == null)
            throw new IllegalArgumentException("heartbeat log needs to be specified");
        File logFile = new File(logName);
        if (!logFile.exists())
            throw new IllegalArgumentException("heartbeat log '" + logFile + "' does not exist");
        // Made absolute so that getParent below returns the containing directory even when only a
        // bare file name was given.
        logFile = logFile.getAbsoluteFile();

        // The output name defaults to stats.txt in the working directory.
        String outputFileName = (String) parser.getOptionValue(outputFileOption, "stats.txt");
        File outputFile = new File(outputFileName);
        // A second run with the default name fails until stats.txt is moved or -o names another
        // file.
        if (outputFile.exists())
            throw new IllegalArgumentException("output file '" + outputFile.getAbsoluteFile() + "' already exists");

        // jargs returns the given false default for unset options, so the unboxing never sees
        // null.
        boolean includeAdmin = (Boolean)parser.getOptionValue(includeAdminOption, false);
        // Each bound stays null when absent; together they pick the clause shape and decide
        // whether warmup runs.
        String startDateTime = (String) parser.getOptionValue(startOption, null);
        String endDateTime = (String) parser.getOptionValue(endOption, null);

        boolean noSysStats = (Boolean)parser.getOptionValue(noSysStatsOption, false);
        boolean noServiceStats = (Boolean)parser.getOptionValue(noServiceStatsOption, false);
        boolean noThreadStats = (Boolean)parser.getOptionValue(noThreadStatsOption, false);
        boolean noUserStats = (Boolean)parser.getOptionValue(noUserStatsOption, false);
        boolean noPoolStats = (Boolean)parser.getOptionValue(noPoolStatsOption, false);
        boolean noAdminClientStats = (Boolean)parser.getOptionValue(noAdminClientStatsOption, false);

        SrvMonHeartbeatTracer heartbeatTracer = new SrvMonHeartbeatTracer();
        // Each flag is inverted: admin apps are filtered unless -a is given, and every stats
        // category is traced unless its no- flag is set.
        heartbeatTracer.setFilterAdminApps(!includeAdmin);
        heartbeatTracer.setTraceSysStats(!noSysStats);
        heartbeatTracer.setTraceAppStats(!noServiceStats);
        heartbeatTracer.setTraceThreadStats(!noThreadStats);
        heartbeatTracer.setTraceUserStats(!noUserStats);
        heartbeatTracer.setTracePoolStats(!noPoolStats);
        heartbeatTracer.setTraceAdminClientStats(!noAdminClientStats);

        // register heartbeat factory
        StoreObjectFactoryRegistry.getInstance().registerObjectFactory(SrvMonHeartbeatFactory.class.getName());

        // open log for query	
        String name = logFile.getName().substring(0, logFile.getName().length() - 4);
        // The heartbeat factory is already registered before the log is opened. The store name is
        // the file name minus its last four characters, so heartbeats.log becomes heartbeats. A
        // name shorter than four characters makes substring throw StringIndexOutOfBoundsException.
        Properties props = new Properties();
        // The store is rooted at the log's own directory, opened in mode r with auto repair off.
        props.setProperty("storeRoot", logFile.getParent());
        props.setProperty("autoRepair", String.valueOf(false));
        props.setProperty("logMode", "r");
        RogLog log = RogLogFactory.createLog(name, props);
        log.open();
        try
        {
            // create and open query engine
            RogLogQueryEngine queryEngine = RogLogFactory.createQueryEngine();
            queryEngine.setAutoIndexing(false);
            try
            {
                // add repository to query engine
                RogLogQueryRepository queryRepository = log.asRepository();
                // The repository view is opened on its own and registered under the same name as
                // the log; it closes first, then the engine, then the log.
                queryRepository.open();
                try
                {
                    queryEngine.addRepository(queryRepository, name);

                    // build query clause
                    String queryCore = "SELECT * from logs";
                    String queryTimeClause = buildTimeClauseForQuery(startDateTime, endDateTime);
                    // Warmup runs only when a start time exists, and it always runs before the
                    // dump, so the tracer has seen the preceding minute first.
                    if (startDateTime != null)
                    {
                        String warmupQuery = buildWarmupTimeClauseForQuery(startDateTime);
                        if (warmupQuery != null)
                            this.warmup(queryEngine, queryCore + warmupQuery, heartbeatTracer);
                    }

                    // execute query and process results			
                    this.dumpHeartbeats(queryEngine, queryCore + queryTimeClause, heartbeatTracer, outputFile);
                }
                finally
                {
                    queryRepository.close();
                }
            }
            finally
            {
                queryEngine.close();
            }
        }
        finally
        {
            log.close();
        }
    }
}
