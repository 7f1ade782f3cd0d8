/*
 * Writes the heartbeat messages stored in a transaction log to a text file. execute parses the
 * options, requires the log to exist and the output file not to exist, configures a
 * SrvMonHeartbeatTracer from the include and exclude flags, and registers the heartbeat factory
 * before any entries are read. It then opens the log read-only and exposes it to a query engine as
 * a repository. When a start time is given, the tracer first processes the minute before that time
 * with its text discarded, and then the main query writes each heartbeat as a header line followed
 * by the tracer's stats. The log, repository and engine are opened in nested try blocks and closed
 * in reverse order.
 */
package com.prilavia.cli.tools.hbdump;

import com.prilavia.cli.AbstractCommand;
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

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

public final class HeartbeatsDumpCommand extends AbstractCommand {
	private final static void printUsage() {
		System.out.println("      'rumi tools hbdump <args>' where args are:");
		System.err.println("          [{-l, --heartbeat-log <heartbeat log file>} the transaction log containing the heartbeat messages");
		System.err.println("          [{-o, --output-file <output text file>} the output file containing the textualized heartbeats]");
		System.err.println("          [{-a, --include-admin} whether to output heartbeats for Rumi internal administrative services as well]");
		System.err.println(
				"          [{-s, --start-datetime <start date>} the start date-time of the heartbeats to process e.g. \"yyyy-MM-dd hh:mm:ss[.f...] [Z]\" or \"ten minutes ago\".]");
		System.err.println(
				"          [{-e, --end-datetime <end date>} the end date-time of the heartbeats to process e.g. \"yyyy-MM-dd hh:mm:ss[.f...] [Z]\" or \"five minutes ago\".]");
		System.err.println("          [{-b, --no-sys-stats <no sys stats>} whether to exclude sys stats.]");
		System.err.println("          [{-c, --no-service-stats <no service stats>} whether to exclude service stats.]");
		System.err.println("          [{-d, --no-thread-stats <no thread stats>} whether to exclude thread stats.]");
		System.err.println("          [{-f, --no-user-stats <no user stats>} whether to exclude user stats.]");
		System.err.println("          [{-g, --no-pool-stats <no pool stats>} whether to exclude pool stats.]");
		System.err.println("          [{-i, --no-admin-client-stats <no admnin client stats>} whether to exclude admin client stats.]");
	}

	/**
	 * The lower bound is one minute before the parsed start, reformatted as yyyy-MM-dd HH:mm:ss,
	 * while the upper bound is the start string exactly as the user gave it. For example, a start
	 * of 10:00:00 gives BETWEEN 09:59:00 and 10:00:00 on the same day.
	 */
	private final String buildWarmupTimeClauseForQuery(String startDateTime) throws Exception {
		final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar cal = Calendar.getInstance();
		cal.setTime(UtlDataTypes.parseAsDate(startDateTime));
		cal.add(Calendar.MINUTE, -1);
		return " WHERE timestamp BETWEEN '" + dateFormat.format(cal.getTime()) + "' AND '" + startDateTime + "'";
	}

	/**
	 * Returns an empty string when neither bound is set, so the query spans the whole log. Both
	 * bounds give an inclusive BETWEEN; a single bound gives a strict > or <, which excludes an
	 * entry stamped exactly at that bound.
	 */
	private final String buildTimeClauseForQuery(String startDateTime, String endDateTime) throws Exception {
		String queryString = "";
		if (startDateTime != null && endDateTime != null) {
			queryString += " WHERE timestamp BETWEEN '" + startDateTime + "' AND '" + endDateTime + "'";
		} else {
			if (startDateTime != null) {
				queryString += " WHERE timestamp > '" + startDateTime + "'";
			}
			if (endDateTime != null) {
				queryString += " WHERE timestamp < '" + endDateTime + "'";
			}
		}
		return queryString;
	}

	/**
	 * Feeds every heartbeat in the window to the tracer and throws away the text it appends. The
	 * builder is cleared on each entry so it does not grow across the loop.
	 */
	private final void warmup(RogLogQueryEngine queryEngine, String queryString, SrvMonHeartbeatTracer heartbeatTracer)
			throws Exception {

		// Warmup tracer with 1 minute worth of heartbeats prior to start date
		RogLogQuery query = queryEngine.createQuery(queryString);
		final RogLogQueryResultSet results = queryEngine.execute(query);
		StringBuilder sb = new StringBuilder();
		while (results.next()) {
			sb.setLength(0);
			final IStoreObject object = results.getLogEntry().getObject();
			if (object instanceof SrvMonHeartbeatMessage) {
				// Entries that are not heartbeats are skipped.
				final SrvMonHeartbeatMessage srvMessage = (SrvMonHeartbeatMessage) object;
				heartbeatTracer.printStats(srvMessage, sb);
			}
		}
	}

	private final void dumpHeartbeats(RogLogQueryEngine queryEngine, String queryString, SrvMonHeartbeatTracer heartbeatTracer,
			File outFile) throws Exception {

		// Write the stats of each matching heartbeat to the output file
		RogLogQuery query = queryEngine.createQuery(queryString);
		final RogLogQueryResultSet results = queryEngine.execute(query);
		// The reported count comes from the whole result set, taken before entries are filtered by
		// type.
		System.out.println("Writing " + results.getCount() + " heartbeats to " + outFile.getAbsoluteFile());
		final FileOutputStream fout = new FileOutputStream(outFile);
		try {
			StringBuilder sb = new StringBuilder();
			while (results.next()) {
				sb.setLength(0);
				final IStoreObject object = results.getLogEntry().getObject();
				if (object instanceof SrvMonHeartbeatMessage) {
					final SrvMonHeartbeatMessage heartbeat = (SrvMonHeartbeatMessage) object;
					// Each record starts with a header giving the collection start wall time as a
					// Date, then the server pid and host name. Non-heartbeat entries write
					// nothing.
					sb.append(String.format("\n[%s]<%s,%s> .....[STATS]\n", new Date(heartbeat.getCollectionStartWallTime()),
							heartbeat.getServerPid(), heartbeat.getServerHostName()));
					heartbeatTracer.printStats(heartbeat, sb);
					fout.write(sb.toString().getBytes());
				}
			}
		} finally {
			// Closing in finally releases the file even when printStats or write throws, though a
			// partly written file is left behind.
			fout.close();
		}
		System.out.println("Done.");
	}

	@Override
	public final void help(String[] args) {
		printUsage();
	}

	@Override
	public final void execute(String[] args) throws Exception {
		// Parse parms
		final CmdLineParser parser = new CmdLineParser();
		// This command parses its own help flag; with -h it prints the usage and opens nothing.
		final CmdLineParser.Option helpOption = parser.addBooleanOption('h', "help");
		final CmdLineParser.Option logNameOption = parser.addStringOption('l', "heartbeat-log");
		final CmdLineParser.Option outputFileOption = parser.addStringOption('o', "output-file");
		final CmdLineParser.Option includeAdminOption = parser.addBooleanOption('a', "include-admin");
		final CmdLineParser.Option startOption = parser.addStringOption('s', "start-datetime");
		final CmdLineParser.Option endOption = parser.addStringOption('e', "end-datetime");
		final CmdLineParser.Option noSysStatsOption = parser.addBooleanOption('b', "no-sys-stats");
		final CmdLineParser.Option noServiceStatsOption = parser.addBooleanOption('c', "no-service-stats");
		final CmdLineParser.Option noThreadStatsOption = parser.addBooleanOption('d', "no-thread-stats");
		final CmdLineParser.Option noUserStatsOption = parser.addBooleanOption('f', "no-user-stats");
		final CmdLineParser.Option noPoolStatsOption = parser.addBooleanOption('g', "no-pool-stats");
		final CmdLineParser.Option noAdminClientStatsOption = parser.addBooleanOption('i', "no-admin-client-stats");

		// Parse arguments
		parser.parse(args);

		// If not help run dump command
		if (!(Boolean) parser.getOptionValue(helpOption, Boolean.FALSE)) {
			// Extract command arguments
			final String logName = (String) parser.getOptionValue(logNameOption, null);
			if (logName == null) {
				throw new IllegalArgumentException("heartbeat log needs to be specified");
			}
			File logFile = new File(logName);
			if (!logFile.exists()) {
				throw new IllegalArgumentException("heartbeat log '" + logFile + "' does not exist");
			}
			logFile = logFile.getAbsoluteFile();
			String outputFileName = (String) parser.getOptionValue(outputFileOption, "stats.txt");
			final File outputFile = new File(outputFileName);
			// The command will not overwrite an existing file. The default name stats.txt resolves
			// against the working directory.
			if (outputFile.exists()) {
				throw new IllegalArgumentException("output file '" + outputFile.getAbsoluteFile() + "' already exists");
			}
			boolean includeAdmin = (Boolean) parser.getOptionValue(includeAdminOption, false);
			String startDateTime = (String) parser.getOptionValue(startOption, null);
			String endDateTime = (String) parser.getOptionValue(endOption, null);
			final boolean noSysStats = (Boolean) parser.getOptionValue(noSysStatsOption, false);
			final boolean noServiceStats = (Boolean) parser.getOptionValue(noServiceStatsOption, false);
			final boolean noThreadStats = (Boolean) parser.getOptionValue(noThreadStatsOption, false);
			final boolean noUserStats = (Boolean) parser.getOptionValue(noUserStatsOption, false);
			final boolean noPoolStats = (Boolean) parser.getOptionValue(noPoolStatsOption, false);
			final boolean noAdminClientStats = (Boolean) parser.getOptionValue(noAdminClientStatsOption, false);

			// Create and configure heartbeat tracer
			final SrvMonHeartbeatTracer heartbeatTracer = new SrvMonHeartbeatTracer();
			// The tracer takes positive trace settings, so each no-* flag is inverted. Admin
			// services are filtered out unless -a is given.
			heartbeatTracer.setFilterAdminApps(!includeAdmin);
			heartbeatTracer.setTraceSysStats(!noSysStats);
			heartbeatTracer.setTraceAppStats(!noServiceStats);
			heartbeatTracer.setTraceThreadStats(!noThreadStats);
			heartbeatTracer.setTraceUserStats(!noUserStats);
			heartbeatTracer.setTracePoolStats(!noPoolStats);
			heartbeatTracer.setTraceAdminClientStats(!noAdminClientStats);

			// Register heartbeat factory
			StoreObjectFactoryRegistry.getInstance().registerObjectFactory(SrvMonHeartbeatFactory.class.getName());

			// Open log and query it.
			final String name = logFile.getName().substring(0, logFile.getName().length() - 4);
			// The log name is the file name minus its last four characters (for example, 'hb.log'
			// gives 'hb'), and the file's directory becomes storeRoot. Log mode r with autoRepair
			// false opens the log for reading without repairing it.
			final Properties props = new Properties();
			props.setProperty("storeRoot", logFile.getParent());
			props.setProperty("autoRepair", String.valueOf(false));
			props.setProperty("logMode", "r");
			final RogLog log = RogLogFactory.createLog(name, props);
			log.open();
			try {
				final RogLogQueryEngine queryEngine = RogLogFactory.createQueryEngine();
				queryEngine.setAutoIndexing(false);
				try {
					final RogLogQueryRepository queryRepository = log.asRepository();
					queryRepository.open();
					try {
						queryEngine.addRepository(queryRepository, name);

						// Create queries
						final String queryCore = "SELECT * from logs";
						final String queryTimeClause = buildTimeClauseForQuery(startDateTime, endDateTime);

						// Build warmup query if start time is defined
						if (startDateTime != null) {
							// Warmup runs only when a start time is set, and always before the
							// dump. This means the tracer has already seen the preceding minute
							// when it traces the first dumped heartbeat.
							String warmupQuery = buildWarmupTimeClauseForQuery(startDateTime);
							if (warmupQuery != null) {
								this.warmup(queryEngine, queryCore + warmupQuery, heartbeatTracer);
							}
						}

						// Dump heartbeats
						this.dumpHeartbeats(queryEngine, queryCore + queryTimeClause, heartbeatTracer, outputFile);
					} finally {
						// The repository closes first, then the engine, then the log, the reverse
						// of the order they were opened in.
						queryRepository.close();
					}
				} finally {
					queryEngine.close();
				}
			} finally {
				log.close();
			}
		} else {
			printUsage();
		}
	}
}
