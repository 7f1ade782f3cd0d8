/*
 * Reads server heartbeat messages from a transaction log opened in read mode and writes their
 * stats as text to an output file. execute opens the log, builds a timestamp clause from the
 * optional dates, runs an optional warmup query, then runs the main query and writes one block per
 * heartbeat. Both warmup and dumpResults pass records to the same statsReader instance, so warmup
 * records reach it before the dumped ones even though their text is thrown away.
 */
package com.prilavia.tools;

import com.prilavia.ods.IStoreObject;
import com.prilavia.ods.IStoreObjectFactory;
import com.prilavia.ods.StoreObjectFactoryRegistry;
import com.prilavia.rog.IRogMessage;
import com.prilavia.rog.log.RogLog;
import com.prilavia.rog.log.RogLogFactory;
import com.prilavia.rog.log.RogLogQuery;
import com.prilavia.rog.log.RogLogQueryEngine;
import com.prilavia.rog.log.RogLogReader;
import com.prilavia.rog.log.RogLogRepository;
import com.prilavia.rog.log.RogLogResultSet;
import com.prilavia.server.mon.SrvMonFactory;
import com.prilavia.server.mon.SrvMonHeartbeatMessage;
import com.prilavia.tools.interactive.commands.AnnotatedCommand;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

/**
 * Capture server heartbeat stats from a Tlog and dump
 * to file in text format.
 */

@AnnotatedCommand.Command(
        keywords = "StatsDumpTool",
        description = "This tool dump stats from tlog to a text format."
 )

public class StatsDumpTool extends AnnotatedCommand {

    /**
     * Required. openTlogForReading strips the last four characters of its name to get the log
     * name, and its parent directory is used as the store root.
     */
    @Argument(
            position = 1,
            name = "transactionLog",
            required = true,
            description = "Path of the stats transaction log to read"
    )
    File transactionLogFile;

    /**
     * When omitted, execute sets this to defaultOutputFile in the transaction log's directory.
     */
    @Option(
            shortForm = 'o',
            longForm = "outFile",
            required = false,
            description = "Name of output file name. Default file name is 'statsdump.out"
    )
    File outFile;
    
    /**
     * Checked by validDateFormat. When set, it also turns on the warmup pass in execute.
     */
    @Option(
            shortForm = 's',
            longForm = "startDate",
            required = false,
            description = "Start date of the query. The date must be in yyyy-MM-dd HH:mm:ss format"
    )
    String startDate;
    
    @Option(
            shortForm = 'e',
            longForm = "endDate",
            required = false,
            description = "End date of the query. The date must be in yyyy-MM-dd HH:mm:ss format"
    )
    String endDate;

    /**
     * Base query. Each time clause appended to it begins with " AND ", so plain concatenation
     * gives valid criteria.
     */
    final static String queryCriteria = "SELECT * from logs WHERE simpleClassName='SrvMonHeartbeatMessage'";
    final static String defaultOutputFile = "stats.txt";
    
    /**
     * Used to validate the date options by parse and re-format, and to compute the warmup window.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final StatsReader statsReader = new StatsReader();
    /**
     * Number of minutes added to startDate to find the warmup start. A negative value moves the
     * start earlier.
     */
    private final int warmupLeadTime = -1;
    
	/**
	 * These three are set in openTlogForReading and closed in execute's finally block.
	 */
	private RogLogQueryEngine queryEngine;
    private RogLog persister;
    private RogLogRepository repo;

    public void execute() throws Exception {
    	if (null == outFile) outFile = new File(transactionLogFile.getParent(), defaultOutputFile);
    	try {
    		// The log must be open and its repository added to queryEngine before any query runs.
    		openTlogForReading();
    		// Throws on a malformed date before any query executes.
    		String queryString = buildTimeCriteria();
    		if (startDate != null) {
    			String warmupQueryString = calculateWarmupTimeWindow();
    			if (null != warmupQueryString) {
    				warmupQueryString = queryCriteria + warmupQueryString;
    				warmup(warmupQueryString);
    			}
    		}
    		
    		// With only endDate set, the final query is the base query plus " AND timestamp <
    		// '<endDate>'". With no dates set, it is the base query alone.
    		queryString = queryCriteria + queryString;    		
    		dumpResults(queryString);
    	} finally {
    		// Closes in reverse order of opening. Each object is null-checked because opening may
    		// have failed partway through.
    		if (transactionLogFile != null) {
    			if (queryEngine != null) queryEngine.close();
    			if (repo != null) repo.close();
    			if (persister != null)  persister.close();
    		}
    	}
	}

	private final String buildTimeCriteria () throws Exception {
		String queryString = "";
		
		// When only one date is given, only that one-sided clause remains.
		if (null != startDate && validDateFormat(startDate)) queryString += " AND timestamp > '" + startDate + "'";
		if (null != endDate && validDateFormat(endDate)) queryString += " AND timestamp < '" + endDate + "'";
		// When both dates are given, this replaces the two separate clauses with one BETWEEN
		// range. The two lines above must still run first, because their validDateFormat calls are
		// what reject a malformed date.
		if (startDate != null && endDate != null) queryString = " AND timestamp BETWEEN '" + startDate + "' AND '" + endDate + "'";
		
		return queryString;
	}
    
	/**
	 * Parsing alone would accept unpadded text. Formatting the parsed value back and comparing it
	 * rejects such input: 10:5:00 formats back as 10:05:00 and fails. Text that cannot be parsed
	 * at all throws ParseException from parse, so this method never returns false.
	 */
	private final boolean validDateFormat(String dateStr) throws Exception {
		Date d = dateFormat.parse(dateStr);
		if(!dateFormat.format(d).equalsIgnoreCase(dateStr))
			throw new Exception("Invalid date format '" + dateStr + "'. Date must be specified as 'yyyy-MM-dd HH:mm:ss'");
		return true;
	}
	
	/**
	 * Gives the window from warmupLeadTime minutes before startDate up to startDate. For example,
	 * a start of 10:30:00 gives 10:29:00 to 10:30:00. A parse failure yields null, and warmup is
	 * then skipped. startDate has already passed buildTimeCriteria by the time this runs.
	 */
	private final String calculateWarmupTimeWindow() {
		String warmUpQueryString = null;
		try {
			Calendar cal = Calendar.getInstance();
			cal.setTime(dateFormat.parse(startDate));
			// With warmupLeadTime at -1, this moves the time back one minute.
			cal.add(Calendar.MINUTE, warmupLeadTime);
			warmUpQueryString = " AND timestamp BETWEEN '" + dateFormat.format(cal.getTime()) + "' AND '" + startDate + "'";
		} catch (Exception e) {
			;
		}
		return warmUpQueryString;
	}

	private final void openTlogForReading() throws Exception {
		// For example, "stats.log" gives "stats". A name shorter than four characters makes
		// substring throw.
		String name = transactionLogFile.getName().substring(0, transactionLogFile.getName().length() - 4);
	
		Properties props = new Properties();
		// Opens the log for reading only, with detached persist and auto-repair turned off.
		props.setProperty("detachedPersist", "false");
		props.setProperty("storeRoot", transactionLogFile.getAbsoluteFile().getParent());
		props.setProperty("autoRepair", String.valueOf(false));
		props.setProperty("logMode", "r");
		persister = RogLogFactory.createLog(name, props);

		// Optional file listing factory classes, one per line. Each is registered, then SrvMonFactory,
		// before the log is opened and queried.
		File factoriesFile = new File(transactionLogFile.getParent(), name + ".factories");
		if (factoriesFile.exists()) readFactories(factoriesFile);
		StoreObjectFactoryRegistry.getInstance().registerObjectFactory(SrvMonFactory.class.getName());

		// Factories are registered above before this open.
		persister.open();
		queryEngine = RogLogFactory.createQueryEngine();
		repo = persister.asRepository();
		repo.open();
		queryEngine.addRepository(repo, name);
	}
	
    private final void readFactories(File factoriesFile) throws Exception {
    		// Each line is trimmed and blank lines are skipped. If the file is absent, this method
    		// throws, although openTlogForReading only calls it after checking that the file
    		// exists.
    		if(factoriesFile.exists()) {
				BufferedReader br = new BufferedReader(new FileReader(factoriesFile));
				String line;
				try {
					while((line = br.readLine()) != null) 
						if (!line.trim().isEmpty()) registerFactory(line.trim());
				} finally {
					br.close();
				}
			} else {
				throw new Exception("File not found: " + factoriesFile);
			}
	}
    
    /**
     * Loads the named class and looks up a public create(Properties) method. It calls that method
     * with no target and a null Properties, so create must be static. The returned
     * IStoreObjectFactory must not be null. Reflection failures are rethrown as Exceptions naming
     * the class. A ClassNotFoundException from the first forName call propagates as is.
     */
    private final void registerFactory(String className) throws Exception {
        Class<?> clazz = null;
        IStoreObjectFactory factory = null;
        Method createMethod = null;

        clazz = Class.forName(className);
        
        try {
            Class<?>[] parameterTypes= new Class[1];
            parameterTypes[0] = Class.forName("java.util.Properties");
            createMethod = clazz.getMethod("create", parameterTypes);
        } catch (java.lang.ClassNotFoundException cne) {
            throw new Exception("Failed to load java.util.Properties during instantiation of factory class");
        } catch (java.lang.SecurityException se) {
            throw new Exception("Invalid factory class '" + className + "' access to create method is denied");
        } catch (java.lang.NoSuchMethodException nsme) {
            throw new Exception("Invalid factory class '" + className + "' create() not found");
        }

        try {
            try {
                Object[] parameters = new Object[1];
                parameters[0] = null;
                // An InvocationTargetException thrown from inside create is not caught here and
                // propagates to the caller.
                factory = (IStoreObjectFactory) createMethod.invoke(null, parameters);
            } catch ( java.lang.ClassCastException ce) {
                throw new Exception("Invalid factory class '" + className + "' create() did not return a valid factory");
            }
            if (null == factory) {
                throw new Exception("Invalid factory class '" + className + "' create() method returned a null object");
            }
        } catch (java.lang.IllegalAccessException ile) {
            throw new Exception("Invalid factory class '" + className + "'");
        }

        RogLogReader.registerFactory(factory);
    }
    
    private final void dumpResults(String queryString) throws Exception {
    	RogLogQuery query = queryEngine.createQuery(queryString);
    	RogLogResultSet results = queryEngine.execute(query);
    	
    	FileOutputStream fout = null;
    	// The count is printed before any record is written.
    	System.out.println("Writing " + results.getCount() + " records to " + outFile.getAbsoluteFile());
    	try {
    		fout = new FileOutputStream(outFile);
    		
    		StringBuilder sb = new StringBuilder();
            while (results.next()) {
            	// The builder is reused, so it is cleared for each record.
            	sb.setLength(0);
            	
            	IStoreObject object = results.getLogEntry().getObject();
 			    // Entries that are not IRogMessage are skipped. The query already restricts
 			    // results to the heartbeat class name.
 			    if (object instanceof IRogMessage) {
 			    	SrvMonHeartbeatMessage srvMessage = (SrvMonHeartbeatMessage)object;
 			    	// Header line for each record: a newline, then the collection start wall time
 			    	// as a Date, then the server pid and host name, then the stats that printStats
 			    	// appends.
 			    	sb.append(String.format("\n[%s]<%s,%s> .....[STATS]\n",
                            new Date(srvMessage.getCollectionStartWallTime()),
                            srvMessage.getServerPid(),
                            srvMessage.getServerHostName()));
                     statsReader.printStats(srvMessage, sb);
                     // getBytes uses the platform default charset.
                     fout.write(sb.toString().getBytes());
 			    }
            }
    	} finally {
    		try {
    			// Close errors are swallowed so they do not replace an exception thrown while
    			// writing.
    			if (null != fout) fout.close();
    		} catch (IOException ignore) {
    			;
    		}
    	}
    	
    	System.out.println("Done ...");
    }
    
    /**
     * Runs the warmup query and feeds each heartbeat to statsReader. The built text is discarded.
     * Only the effect on statsReader carries over into dumpResults.
     */
    private final void warmup(String queryString) throws Exception {
    	RogLogQuery query = queryEngine.createQuery(queryString);
    	RogLogResultSet results = queryEngine.execute(query);
    	
        StringBuilder sb = new StringBuilder();
        while (results.next()) {
        	sb.setLength(0);
        	
        	IStoreObject object = results.getLogEntry().getObject();
		    if (object instanceof IRogMessage) {
		    	SrvMonHeartbeatMessage srvMessage = (SrvMonHeartbeatMessage)object;
                statsReader.printStats(srvMessage, sb);
		    }
        }
    }
    
    /**
     * Exits with status 0 on success. On any exception it prints the message and stack trace and
     * exits with -1.
     */
    public static void main(String[] args) {
    	try {
    		StatsDumpTool statsDumpTool = new StatsDumpTool();
    		statsDumpTool.run(args);
    		System.exit(0);
    	} catch (Exception e) {
    		System.out.println("Exception in running StatsDumpTool : " + e.getMessage());
    		e.printStackTrace();
    		System.exit(-1);
    	}
    }
}
