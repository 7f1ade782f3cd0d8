package com.prilavia.cli.tools.txnstats.dump;

import com.prilavia.aep.mon.txnstats.AepMonInboundMessageTimings;
import com.prilavia.aep.mon.txnstats.AepMonOutboundMessageTimings;
import com.prilavia.aep.mon.txnstats.AepMonTransactionStatsMessage;
import com.prilavia.aep.mon.txnstats.AepMonTxnStatsFactory;
import com.prilavia.aep.mon.txnstats.IAepMonInboundMessageTimings;
import com.prilavia.aep.mon.txnstats.IAepMonOutboundMessageTimings;
import com.prilavia.cli.AbstractCommand;
import com.prilavia.lang.XIterator;
import com.prilavia.ods.StoreObjectFactoryRegistry;
import com.prilavia.rog.log.RogLog;
import com.prilavia.rog.log.RogLogFactory;
import com.prilavia.rog.log.RogLogReader;

import jargs.gnu.CmdLineParser;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

/**
 * Dumps transaction stats that are present in a TransactionStats log into a CSV file.
 * 
 * Usage:
 * <tt>rumi tools txnstats dump -l &lt;log-name&gt; [-o &lt;output-file&gt;]</tt>
 */
public final class TxnStatsDumpCommand extends AbstractCommand {
	
	// Column indices for timing timelines (no duplicates)
	// 
	// Inbound timeline:
	// wire --w2d--> pre-deserialize --d--> post-deserialize --d2o--> queue-offer 
	// --o2p--> queue-poll --pre--> pre-processing --proc--> post-processing
	// 
	// Outbound timeline:
	// send-enter --sq--> send-exit; send-commit --o2s--> pre-serialize
	// --s--> post-serialize --s2w--> pre-wire --ws--> post-wire; send-start --snd--> send-end
	// 
	// Txn Store timeline:
	// store-start --store.start--> store-started --store.commit--> store-complete
	private static final int COL_IN_W2D = 0;               // inbound: pre-deserialize - wire (wire to deserialize)
	private static final int COL_IN_D = 1;                 // inbound: post-deserialize - pre-deserialize (deserialize)
	private static final int COL_IN_D2O = 2;               // inbound: queue-offer - post-deserialize (deserialize to queue offer)
	private static final int COL_IN_O2P = 3;               // inbound: queue-poll - queue-offer (queue offer to queue poll)
	private static final int COL_IN_PRE = 4;               // inbound: pre-processing - queue-poll (pre-processing)
	private static final int COL_IN_PROC = 5;              // inbound: post-processing - pre-processing (processing)
	private static final int COL_TXN_STORE_START = 6;      // txn: store-started - store-start (store start)
	private static final int COL_TXN_STORE_COMMIT = 7;     // txn: store-complete - store-started (store commit)
	private static final int COL_TXN_SEND_START = 8;       // txn: send-started - send-start (send start)
	private static final int COL_TXN_SEND_COMMIT = 9;     // txn: send-complete - send-started (send commit)
	private static final int COL_TXN_COMMIT = 10;          // txn: commit-complete - commit-start (commit)
	private static final int COL_OUT_SQ = 11;              // outbound: send-exit - send-enter (send queue)
	private static final int COL_OUT_O2S = 12;             // outbound: pre-serialize - send-commit (send commit to serialize)
	private static final int COL_OUT_S = 13;               // outbound: post-serialize - pre-serialize (serialize)
	private static final int COL_OUT_S2W = 14;             // outbound: pre-wire - post-serialize (serialize to wire)
	private static final int COL_OUT_WS = 15;              // outbound: post-wire - pre-wire (wire send)
	private static final int COL_OUT_SND = 16;             // outbound: send-end - send-start (send)
	/**
	 * The aggregate writers loop over contiguous index ranges: 0-5 inbound, 6-10 transaction,
	 * 11-16 outbound, in header order. New columns must keep the ranges contiguous, and
	 * NUM_TIMING_COLS must stay one more than the largest index.
	 */
	private static final int NUM_TIMING_COLS = 17;
	
	/**
	 * Aggregates print with two decimals. For example, an average of 7/3 prints as 2.33.
	 */
	private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void help(String[] args) {
		printUsage();		
	}
	
	private static final void printUsage() {
		System.out.println("      'rumi tools txnstats dump <args>' where args are:");
		System.err.println("          -l, --log <txnstats log>    the transaction stats log file (required)");
		System.err.println("          -o, --output <output file>  the output CSV file (default: txnstats-dump.csv)");
	}
	
	/**
	 * Calculates time difference in microseconds between two timestamps.
	 * Returns -1 if either timestamp is 0.
	 */
	private long diff(long end, long start) {
		// A zero timestamp means the point was not recorded, so the delta becomes -1. A negative
		// delta from out-of-order timestamps is also below zero, so both cases are left out of the
		// aggregates and printed as empty cells.
		if (end == 0 || start == 0) return -1;
		return end - start;
	}
	
	/**
	 * Formats a timing value for output, using empty string for invalid (negative) values.
	 */
	private String formatTiming(long value) {
		return value < 0 ? "" : String.valueOf(value);
	}
	
	/**
	 * Formats an aggregate value for output, using empty string for invalid (negative) values.
	 */
	private String formatAggregate(double value) {
		return value < 0 ? "" : DECIMAL_FORMAT.format(value);
	}
	
	/**
	 * Functional interface for aggregate calculation functions
	 */
	@FunctionalInterface
	private interface AggregateFunction {
		double calculate(int col);
	}
	
	/**
	 * Functional interface for aggregate calculation functions that return long
	 */
	@FunctionalInterface
	private interface AggregateFunctionLong {
		/**
		 * Count, min and max stay integral, so they are written without the decimal format.
		 * Negative results print as empty cells.
		 */
		long calculate(int col);
	}
	
	/**
	 * Holds timing statistics for percentile calculation.
	 * Uses reservoir sampling to limit memory usage - keeps at most MAX_SAMPLES values per column.
	 * Count is tracked separately for all values added.
	 */
	private static class TimingCollector {
		private static final int MAX_SAMPLES = 100_000;
		/**
		 * The memory is allocated up front regardless of log size: 17 columns x 100,000 longs x 8
		 * bytes, about 13.6 MB.
		 */
		long[][] reservoir = new long[NUM_TIMING_COLS][MAX_SAMPLES];
		long[] count = new long[NUM_TIMING_COLS];  // Count of all values offered (not just stored)
		long[] min = new long[NUM_TIMING_COLS];
		long[] max = new long[NUM_TIMING_COLS];
		/**
		 * A fixed seed makes the same log produce the same sampled percentiles on every run.
		 */
		Random random = new Random(42);  // Fixed seed for reproducibility
		
		long[] sum = new long[NUM_TIMING_COLS];
		
		TimingCollector() {
			Arrays.fill(min, Long.MAX_VALUE);
			Arrays.fill(max, Long.MIN_VALUE);
		}
		
		void add(int col, long value) {
			// Negative values leave count, min, max and sum untouched, so count is the number of
			// recorded deltas for a column, not the number of messages.
			if (value < 0) return;  // Skip invalid values
			if (value < min[col]) min[col] = value;
			if (value > max[col]) max[col] = value;
			sum[col] += value;  // Track sum for average
			long n = count[col];
			if (n < MAX_SAMPLES) {
				reservoir[col][(int) n] = value;
			} else {
				// Reservoir sampling: replace with probability MAX_SAMPLES/(n+1)
				long j = Math.abs(random.nextLong()) % (n + 1);
				// Each value past the first 100,000 replaces a random slot with probability
				// MAX_SAMPLES/(n+1), so the reservoir stays a uniform sample of everything
				// offered. For example, at n = 200,000 the new value is kept with probability
				// 100,000/200,001, about one half.
				if (j < MAX_SAMPLES) {
					reservoir[col][(int) j] = value;
				}
			}
			count[col]++;
		}
		
		long getCount(int col) {
			return count[col];
		}
		
		/**
		 * -1 means no values, and the row writers print it as an empty cell. A real minimum of 0
		 * is still printed because the test is >= 0.
		 */
		long getMin(int col) {
			return count[col] > 0 ? min[col] : -1;
		}
		
		long getMax(int col) {
			return count[col] > 0 ? max[col] : -1;
		}
		
		double getAverage(int col) {
			// The average uses the full sum and count, not the reservoir.
			return count[col] > 0 ? (double) sum[col] / count[col] : -1.0;
		}
		
		long[] getSortedValues(int col) {
			// Once a column has more than MAX_SAMPLES values, median and percentiles come from the
			// sample. Count, min, max and avg still cover every value.
			int size = (int) Math.min(count[col], MAX_SAMPLES);
			if (size == 0) return new long[0];
			long[] arr = new long[size];
			System.arraycopy(reservoir[col], 0, arr, 0, size);
			Arrays.sort(arr);
			return arr;
		}
	}
	
	/**
	 * Calculates percentile from sorted array using linear interpolation.
	 */
	private double percentile(long[] sortedValues, double percentile) {
		if (sortedValues.length == 0) return -1;
		// Linear interpolation between neighbouring ranks. For example, with 5 values p99 gives
		// index 0.99 x 4 = 3.96, so the result is value[3] + 0.96 x (value[4] - value[3]). For
		// percentiles up to 100, upper never passes the last index.
		double index = (percentile / 100.0) * (sortedValues.length - 1);
		int lower = (int) Math.floor(index);
		int upper = (int) Math.ceil(index);
		if (lower == upper || upper >= sortedValues.length) {
			return sortedValues[lower];
		}
		double fraction = index - lower;
		return sortedValues[lower] + fraction * (sortedValues[upper] - sortedValues[lower]);
	}
	
	/**
	 * Calculates median from sorted array.
	 */
	private double median(long[] sortedValues) {
		if (sortedValues.length == 0) return -1;
		int mid = sortedValues.length / 2;
		if (sortedValues.length % 2 == 0) {
			// An even-length array averages the two middle values. For example, {2, 4, 6, 8} gives
			// (4 + 6) / 2 = 5.0.
			return (sortedValues[mid - 1] + sortedValues[mid]) / 2.0;
		}
		return sortedValues[mid];
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void execute(String[] args) throws Exception {
		final CmdLineParser parser = new CmdLineParser();
		final CmdLineParser.Option helpOption = parser.addBooleanOption('h', "help");
		final CmdLineParser.Option logOption = parser.addStringOption('l', "log");
		final CmdLineParser.Option outputOption = parser.addStringOption('o', "output");
		parser.parse(args);
		// Help only prints usage, so -l is not required with -h.
		if ((Boolean) parser.getOptionValue(helpOption, Boolean.FALSE)) {
			printUsage();
		} else {
			String logName = (String) parser.getOptionValue(logOption, null);
			if (logName == null) {
				throw new IllegalArgumentException("transaction stats log must be specified with -l/--log");
			}
			File logFile = new File(logName);
			if (!logFile.exists()) {
				throw new IllegalArgumentException("transaction stats log '" + logFile + "' does not exist");
			}
			// An absolute path makes getParent non-null even when only a bare file name was given,
			// so storeRoot below always has a directory.
			logFile = logFile.getAbsoluteFile();
			
			String outputFileName = (String) parser.getOptionValue(outputOption, "txnstats-dump.csv");
			File outputFile = new File(outputFileName);
			// An existing output file is never overwritten. The default name is resolved against
			// the working directory.
			if (outputFile.exists()) {
				throw new IllegalArgumentException("output file '" + outputFile.getAbsoluteFile() + "' already exists");
			}
			
			System.out.println("Dumping transaction stats from: " + logFile.getAbsolutePath());
			
			// Register TransactionStats object factory
			StoreObjectFactoryRegistry.getInstance().registerObjectFactory(AepMonTxnStatsFactory.class.getName());
			
			// Open transaction stats log
			String name = logFile.getName().substring(0, logFile.getName().length() - 4);
			// The log name is the file name without its last four characters, and storeRoot is the
			// directory holding it. The log is opened in read mode with autoRepair off.
			Properties props = new Properties();
			props.setProperty("storeRoot", logFile.getParent());
			props.setProperty("autoRepair", String.valueOf(false));
			props.setProperty("logMode", "r");
			RogLog log = RogLogFactory.createLog(name, props);
			log.open();
			try {
				// First pass: collect aggregates
				TimingCollector collector = new TimingCollector();
				int txnCount = 0;
				int rowCount = 0;
				
				// Read through the log and collect timing data
				System.out.println("Pass 1: Collecting aggregates...");
				// Pass 1 must finish before anything is written, because the aggregate rows come
				// before the data rows. The log is therefore read twice, with a fresh reader each
				// time.
				RogLogReader reader = log.createReader();
				RogLogReader.Entry entry;
				while ((entry = reader.next()) != null) {
					Object obj = entry.getObject();
					if (obj instanceof AepMonTransactionStatsMessage) {
						AepMonTransactionStatsMessage stats = (AepMonTransactionStatsMessage) obj;
						txnCount++;
						
						XIterator<AepMonInboundMessageTimings> inIt = stats.getInboundMessageTimingsIterator();
						while (inIt.hasNext()) {
							IAepMonInboundMessageTimings inMsg = inIt.next();
							// These deltas must use the same timestamp pairs and column indices as
							// the data rows in pass 2. Otherwise the aggregate rows would describe
							// different values than the columns they sit under.
							collector.add(COL_IN_W2D, diff(inMsg.getSMAPreDeserializeTsMicros(), inMsg.getSMAPostWireTsMicros()));
							collector.add(COL_IN_D, diff(inMsg.getSMAPostDeserializeTsMicros(), inMsg.getSMAPreDeserializeTsMicros()));
							collector.add(COL_IN_D2O, diff(inMsg.getAEPInputQueueOfferTsMicros(), inMsg.getSMAPostDeserializeTsMicros()));
							collector.add(COL_IN_O2P, diff(inMsg.getAEPInputQueuePollTsMicros(), inMsg.getAEPInputQueueOfferTsMicros()));
							collector.add(COL_IN_PRE, diff(inMsg.getAEPPreProcessingTsMicros(), inMsg.getAEPInputQueuePollTsMicros()));
							collector.add(COL_IN_PROC, diff(inMsg.getAEPPostProcessingTsMicros(), inMsg.getAEPPreProcessingTsMicros()));
						}
						
						XIterator<AepMonOutboundMessageTimings> outIt = stats.getOutboundMessageTimingsIterator();
						while (outIt.hasNext()) {
							IAepMonOutboundMessageTimings outMsg = outIt.next();
							collector.add(COL_OUT_SQ, diff(outMsg.getAEPSendExitTsMicros(), outMsg.getAEPSendEnterTsMicros()));
							collector.add(COL_OUT_O2S, diff(outMsg.getSMAPreSerializeTsMicros(), outMsg.getAEPSendCommitTsMicros()));
							collector.add(COL_OUT_S, diff(outMsg.getSMAPostSerializeTsMicros(), outMsg.getSMAPreSerializeTsMicros()));
							collector.add(COL_OUT_S2W, diff(outMsg.getSMAPreWireTsMicros(), outMsg.getSMAPostSerializeTsMicros()));
							collector.add(COL_OUT_WS, diff(outMsg.getSMAPostWireTsMicros(), outMsg.getSMAPreWireTsMicros()));
							collector.add(COL_OUT_SND, diff(outMsg.getSMASendEndTsMicros(), outMsg.getSMASendStartTsMicros()));
						}
						
						// Transaction-level timings
						collector.add(COL_TXN_STORE_START, diff(stats.getStoreCommitStartedTsMicros(), stats.getStoreCommitStartTsMicros()));
						collector.add(COL_TXN_STORE_COMMIT, diff(stats.getStoreCommitCompleteTsMicros(), stats.getStoreCommitStartedTsMicros()));
						collector.add(COL_TXN_SEND_START, diff(stats.getSendCommitStartedTsMicros(), stats.getSendCommitStartTsMicros()));
						collector.add(COL_TXN_SEND_COMMIT, diff(stats.getSendCommitCompleteTsMicros(), stats.getSendCommitStartedTsMicros()));
						collector.add(COL_TXN_COMMIT, diff(stats.getCommitCompleteTsMicros(), stats.getCommitStartTsMicros()));
					}
				}
				
				// Second pass: write output with header and aggregate rows first, then data
				System.out.println("Pass 2: Writing output...");
				BufferedWriter out = new BufferedWriter(new FileWriter(outputFile));
				try {
					// Write aggregates section first
					writeAggregatesSection(out, collector);
					out.newLine();
					
					// Write header for data section
					writeHeader(out);
					
					// Write data rows
					reader = log.createReader();
					while ((entry = reader.next()) != null) {
						Object obj = entry.getObject();
						if (obj instanceof AepMonTransactionStatsMessage) {
							AepMonTransactionStatsMessage stats = (AepMonTransactionStatsMessage) obj;
							
							// Collect inbound and outbound message timings
							List<IAepMonInboundMessageTimings> inboundList = new ArrayList<>();
							XIterator<AepMonInboundMessageTimings> inIt = stats.getInboundMessageTimingsIterator();
							while (inIt.hasNext()) {
								inboundList.add(inIt.next());
							}
							
							List<IAepMonOutboundMessageTimings> outboundList = new ArrayList<>();
							// Outbounds are keyed by the inbound sequence number they carry. When
							// inbounds exist, only outbounds whose number matches one of the
							// inbounds are written. An outbound whose number matches two inbounds
							// is written under each of them.
							Map<Integer, List<IAepMonOutboundMessageTimings>> outboundByInbound = new HashMap<>();
							XIterator<AepMonOutboundMessageTimings> outIt = stats.getOutboundMessageTimingsIterator();
							while (outIt.hasNext()) {
								IAepMonOutboundMessageTimings outMsg = outIt.next();
								outboundList.add(outMsg);
								int inSeq = outMsg.getTransactionInSequenceNumber();
								outboundByInbound.computeIfAbsent(inSeq, k -> new ArrayList<>()).add(outMsg);
							}
							
							int inboundCount = inboundList.size();
							int outboundCount = outboundList.size();
							
							// Calculate total number of rows to write
							int totalRows = 0;
							for (final IAepMonInboundMessageTimings inMsg : inboundList) {
								final List<IAepMonOutboundMessageTimings> outbounds = outboundByInbound.get(inMsg.getTransactionInSequenceNumber());
								totalRows += outbounds != null && !outbounds.isEmpty() ? outbounds.size() : 1;
							}
							// If no inbounds, count outbounds as rows
							if (inboundCount == 0) {
								// With no inbounds, the row count is one per outbound, or a single
								// row when there are no outbounds either. This matches the else-if
								// and else branches below.
								totalRows = Math.max(1, outboundCount);
							}
							
							// Track current row index
							int currentRow = 0;
							
							// Transaction-level fields
							long txnTs = stats.getCommitStartTsMicros();
							long txnStoreStart = diff(stats.getStoreCommitStartedTsMicros(), stats.getStoreCommitStartTsMicros());
							long txnStoreCommit = diff(stats.getStoreCommitCompleteTsMicros(), stats.getStoreCommitStartedTsMicros());
							long txnSendStart = diff(stats.getSendCommitStartedTsMicros(), stats.getSendCommitStartTsMicros());
							long txnSendCommit = diff(stats.getSendCommitCompleteTsMicros(), stats.getSendCommitStartedTsMicros());
							long txnCommit = diff(stats.getCommitCompleteTsMicros(), stats.getCommitStartTsMicros());
							
							// Process each inbound message
							// Each outbound message for an inbound gets its own row
							if (inboundCount > 0) {
								for (final IAepMonInboundMessageTimings inMsg : inboundList) {
									final List<IAepMonOutboundMessageTimings> outbounds = outboundByInbound.get(inMsg.getTransactionInSequenceNumber());
									
									// Inbound timing values
									// Use earliest timestamp available for inbound
									long inTs = getInboundTimestamp(inMsg);
									long inW2d = diff(inMsg.getSMAPreDeserializeTsMicros(), inMsg.getSMAPostWireTsMicros());
									long inD = diff(inMsg.getSMAPostDeserializeTsMicros(), inMsg.getSMAPreDeserializeTsMicros());
									long inD2o = diff(inMsg.getAEPInputQueueOfferTsMicros(), inMsg.getSMAPostDeserializeTsMicros());
									long inO2p = diff(inMsg.getAEPInputQueuePollTsMicros(), inMsg.getAEPInputQueueOfferTsMicros());
									long inPre = diff(inMsg.getAEPPreProcessingTsMicros(), inMsg.getAEPInputQueuePollTsMicros());
									long inProc = diff(inMsg.getAEPPostProcessingTsMicros(), inMsg.getAEPPreProcessingTsMicros());
									
									if (outbounds != null && !outbounds.isEmpty()) {
										boolean firstOutbound = true;
										for (final IAepMonOutboundMessageTimings outMsg : outbounds) {
											// The pre-increment makes the first row 1, so the last
											// row is the one where currentRow equals totalRows.
											// Only that row carries the transaction columns, so
											// each transaction's values appear exactly once.
											boolean isLastRow = (++currentRow == totalRows);
											rowCount++;
											
											// Outbound timing values
											// Outbound timestamp is the send enter time
											long outTs = outMsg.getAEPSendEnterTsMicros();
											long outSq = diff(outMsg.getAEPSendExitTsMicros(), outMsg.getAEPSendEnterTsMicros());
											long outO2s = diff(outMsg.getSMAPreSerializeTsMicros(), outMsg.getAEPSendCommitTsMicros());
											long outS = diff(outMsg.getSMAPostSerializeTsMicros(), outMsg.getSMAPreSerializeTsMicros());
											long outS2w = diff(outMsg.getSMAPreWireTsMicros(), outMsg.getSMAPostSerializeTsMicros());
											long outWs = diff(outMsg.getSMAPostWireTsMicros(), outMsg.getSMAPreWireTsMicros());
											long outSnd = diff(outMsg.getSMASendEndTsMicros(), outMsg.getSMASendStartTsMicros());
											
											if (firstOutbound) {
												// Only the first outbound row of an inbound carries
												// its inbound timestamp, sequence and deltas. Later
												// rows for the same inbound leave those columns
												// empty, so each inbound's timings appear once.
												writeRow(out, inTs, inMsg.getTransactionInSequenceNumber(), true,
													inW2d, inD, inD2o, inO2p, inPre, inProc,
													isLastRow, txnTs, txnStoreStart, txnStoreCommit, txnSendStart, txnSendCommit, txnCommit,
													outTs, outMsg.getTransactionOutSequenceNumber(), true,
													outSq, outO2s, outS, outS2w, outWs, outSnd);
												firstOutbound = false;
											} else {
												// Subsequent outbounds: inbound columns left empty
												writeRow(out, 0, 0, false,
													-1, -1, -1, -1, -1, -1,
													isLastRow, txnTs, txnStoreStart, txnStoreCommit, txnSendStart, txnSendCommit, txnCommit,
													outTs, outMsg.getTransactionOutSequenceNumber(), true,
													outSq, outO2s, outS, outS2w, outWs, outSnd);
											}
										}
									} else {
										// No outbounds for this inbound
										boolean isLastRow = (++currentRow == totalRows);
										rowCount++;
										writeRow(out, inTs, inMsg.getTransactionInSequenceNumber(), true,
											inW2d, inD, inD2o, inO2p, inPre, inProc,
											isLastRow, txnTs, txnStoreStart, txnStoreCommit, txnSendStart, txnSendCommit, txnCommit,
											0, 0, false,
											-1, -1, -1, -1, -1, -1);
									}
								}
							} else if (outboundCount > 0) {
								// No inbounds, but there are outbounds
								for (final IAepMonOutboundMessageTimings outMsg : outboundList) {
									boolean isLastRow = (++currentRow == totalRows);
									rowCount++;
									
									// Outbound timing values
									// Outbound timestamp is the send enter time
									long outTs = outMsg.getAEPSendEnterTsMicros();
									long outSq = diff(outMsg.getAEPSendExitTsMicros(), outMsg.getAEPSendEnterTsMicros());
									long outO2s = diff(outMsg.getSMAPreSerializeTsMicros(), outMsg.getAEPSendCommitTsMicros());
									long outS = diff(outMsg.getSMAPostSerializeTsMicros(), outMsg.getSMAPreSerializeTsMicros());
									long outS2w = diff(outMsg.getSMAPreWireTsMicros(), outMsg.getSMAPostSerializeTsMicros());
									long outWs = diff(outMsg.getSMAPostWireTsMicros(), outMsg.getSMAPreWireTsMicros());
									long outSnd = diff(outMsg.getSMASendEndTsMicros(), outMsg.getSMASendStartTsMicros());
									
									// Outbound-only row - inbound columns should be empty
									writeRow(out, 0, 0, false,
										-1, -1, -1, -1, -1, -1,
										isLastRow, txnTs, txnStoreStart, txnStoreCommit, txnSendStart, txnSendCommit, txnCommit,
										outTs, outMsg.getTransactionOutSequenceNumber(), true,
										outSq, outO2s, outS, outS2w, outWs, outSnd);
								}
							} else {
								// Transaction with neither inbounds nor outbounds
								rowCount++;
								writeRow(out, 0, 0, false,
									-1, -1, -1, -1, -1, -1,
									true, txnTs, txnStoreStart, txnStoreCommit, txnSendStart, txnSendCommit, txnCommit,
									0, 0, false,
									-1, -1, -1, -1, -1, -1);
							}
						}
					}
					
					System.out.println("Wrote " + rowCount + " rows from " + txnCount + " transactions to: " + outputFile.getAbsolutePath());
				} finally {
					out.close();
				}
			} finally {
				// The log is closed even if writing the output fails; the writer is closed in the
				// inner finally first.
				log.close();
			}
		}
	}
	
	/**
	 * Writes the CSV header row.
	 * All timings are in microseconds.
	 */
	private void writeHeader(BufferedWriter out) throws Exception {
		// Header for inbound timeline (no duplicates):
		// wire --w2d--> pre-deserialize --d--> post-deserialize --d2o--> queue-offer 
		// --o2p--> queue-poll --pre--> pre-processing --proc--> post-processing
		// Header for transaction stats:
		// store-start --store.start--> store-started --store.commit--> store-complete
		// send-start --send.start--> send-started --send.commit--> send-complete
		// Outbound timeline (no duplicates):
		// send-enter --sq--> send-exit; send-commit --o2s--> pre-serialize
		// --s--> post-serialize --s2w--> pre-wire --ws--> post-wire; send-start --snd--> send-end
		out.write("stat,inTs,inSeq,in.w2d,in.d,in.d2o,in.o2p,in.pre,in.proc,");
		out.write("txnTs,txn.store.start,txn.store.commit,txn.send.start,txn.send.commit,txn.commit,");
		out.write("outTs,outSeq,out.sq,out.o2s,out.s,out.s2w,out.ws,out.snd");
		out.newLine();
	}
	
	/**
	 * Gets the first non-zero inbound timestamp in timeline order.
	 */
	private long getInboundTimestamp(IAepMonInboundMessageTimings inMsg) {
		// Falls back along the timeline to the first recorded point up to the queue poll. The
		// processing timestamps are never used, and 0 is returned when none of the five is set,
		// which writeRow prints as empty.
		long ts = inMsg.getSMAPostWireTsMicros();
		if (ts != 0) return ts;
		ts = inMsg.getSMAPreDeserializeTsMicros();
		if (ts != 0) return ts;
		ts = inMsg.getSMAPostDeserializeTsMicros();
		if (ts != 0) return ts;
		ts = inMsg.getAEPInputQueueOfferTsMicros();
		if (ts != 0) return ts;
		ts = inMsg.getAEPInputQueuePollTsMicros();
		return ts;
	}
	
	/**
	 * Writes a single row to the CSV file with all timing fields using long values for 
	 * actual values and -1 for empty values.
	 * 
	 * Note: inTs and inSeq are only written if hasInbound is true.
	 * 
	 * All timing deltas are in microseconds.
	 */
	private void writeRow(BufferedWriter out, long inTs, int inSeq, boolean hasInbound,
			long inW2d, long inD, long inD2o, long inO2p, long inPre, long inProc,
			boolean isLastRow, long txnTs, long txnStoreStart, long txnStoreCommit, long txnSendStart, long txnSendCommit, long txnCommit,
			long outTs, int outSeq, boolean hasOutbound,
			long outSq, long outO2s, long outS, long outS2w, long outWs, long outSnd) throws Exception {
		// The leading comma leaves the stat column empty in data rows. Only aggregate rows put a
		// label there.
		out.write(",");
		// inTs: write if > 0, empty if == 0
		if (hasInbound) {
			// A zero inTs prints as an empty cell, while inSeq is written whenever hasInbound is
			// true, even if it is 0.
			out.write(inTs > 0 ? String.valueOf(inTs) : "");
			// inSeq: only write if hasInbound is true
			out.write(",");
			out.write(String.valueOf(inSeq));
		} else {
			out.write(",");
		}
		out.write(",");
		out.write(formatTiming(inW2d));
		out.write(",");
		out.write(formatTiming(inD));
		out.write(",");
		out.write(formatTiming(inD2o));
		out.write(",");
		out.write(formatTiming(inO2p));
		out.write(",");
		out.write(formatTiming(inPre));
		out.write(",");
		out.write(formatTiming(inProc));
		out.write(",");
		// Transaction-level fields: only written on the last row of the transaction
		if (isLastRow) {
			// txnTs and the five transaction deltas make six columns. The other branch writes only
			// the five separators between them, leaving all six empty.
			out.write(txnTs > 0 ? String.valueOf(txnTs) : "");
			out.write(",");
			out.write(formatTiming(txnStoreStart));
			out.write(",");
			out.write(formatTiming(txnStoreCommit));
			out.write(",");
			out.write(formatTiming(txnSendStart));
			out.write(",");
			out.write(formatTiming(txnSendCommit));
			out.write(",");
			out.write(formatTiming(txnCommit));
		} else {
			// Non-last rows: transaction columns left empty
			out.write(",,,,,"); // txnTs, txn.store.start, txn.store.commit, txn.send.start, txn.send.commit, txn.commit empty
		}
		out.write(",");
		// outTs and outSeq only written when there is an outbound
		if (hasOutbound) {
			out.write(outTs > 0 ? String.valueOf(outTs) : "");
			out.write(",");
			out.write(String.valueOf(outSeq));
		} else {
			out.write(",");
		}
		out.write(",");
		out.write(formatTiming(outSq));
		out.write(",");
		out.write(formatTiming(outO2s));
		out.write(",");
		out.write(formatTiming(outS));
		out.write(",");
		out.write(formatTiming(outS2w));
		out.write(",");
		out.write(formatTiming(outWs));
		out.write(",");
		out.write(formatTiming(outSnd));
		out.newLine();
	}
	
	/**
	 * Writes the aggregates section with one row per aggregate type (count, min, max, avg, median, p99, p99.9, p99.99).
	 */
	private void writeAggregatesSection(BufferedWriter out, TimingCollector collector) throws Exception {
		// Write header for aggregate section
		writeHeader(out);		
		// Pre-compute sorted values for each column to avoid repeated work
		long[][] sortedValues = new long[NUM_TIMING_COLS][];
		// Each column is copied and sorted once here. The median and three percentile rows all
		// reuse it instead of sorting four times.
		for (int i = 0; i < NUM_TIMING_COLS; i++) {
			sortedValues[i] = collector.getSortedValues(i);
		}
		writeAggregateRowLong(out, "count", col -> collector.getCount(col));
		writeAggregateRowLong(out, "min", col -> collector.getMin(col));
		writeAggregateRowLong(out, "max", col -> collector.getMax(col));
		writeAggregateRow(out, "avg", col -> collector.getAverage(col));
		writeAggregateRow(out, "median", col -> median(sortedValues[col]));
		writeAggregateRow(out, "p99", col -> percentile(sortedValues[col], 99.0));
		writeAggregateRow(out, "p99.9", col -> percentile(sortedValues[col], 99.9));
		writeAggregateRow(out, "p99.99", col -> percentile(sortedValues[col], 99.99));
	}
	
	/**
	 * Writes an aggregate row with the given stat name and calculated values (using long).
	 */
	private void writeAggregateRowLong(BufferedWriter out, String statLabel, AggregateFunctionLong func) throws Exception {
		// Every row has 23 columns and 22 separators, in the same layout as writeHeader and
		// writeRow: the label, then the empty inTs and inSeq, six inbound deltas, an empty txnTs,
		// five transaction deltas, an empty outTs and outSeq, and six outbound deltas. Changing
		// the separators here shifts every value under the wrong header.
		out.write(statLabel);
		out.write(",,");
		// Inbound timing columns (0-5)
		for (int col = COL_IN_W2D; col <= COL_IN_PROC; col++) {
			out.write(",");
			long val = func.calculate(col);
			out.write(val >= 0 ? String.valueOf(val) : "");
		}
		// Transaction columns (6-10)
		out.write(",");
		for (int col = COL_TXN_STORE_START; col <= COL_TXN_COMMIT; col++) {
			out.write(",");
			long val = func.calculate(col);
			out.write(val >= 0 ? String.valueOf(val) : "");
		}
		// Outbound timing columns (11-16)
		out.write(",,");
		for (int col = COL_OUT_SQ; col <= COL_OUT_SND; col++) {
			out.write(",");
			long val = func.calculate(col);
			out.write(val >= 0 ? String.valueOf(val) : "");
		}
		out.newLine();
	}
	
	/**
	 * Writes an aggregate row with the given stat name and calculated values.
	 */
	private void writeAggregateRow(BufferedWriter out, String statLabel, AggregateFunction func) throws Exception {
		out.write(statLabel);
		out.write(",,"); // Empty inTs and inSeq
		// Inbound timing columns (0-5)
		for (int col = COL_IN_W2D; col <= COL_IN_PROC; col++) {
			out.write(",");
			out.write(formatAggregate(func.calculate(col)));
		}
		// Transaction columns (6-10)
		out.write(",");
		for (int col = COL_TXN_STORE_START; col <= COL_TXN_COMMIT; col++) {
			out.write(",");
			out.write(formatAggregate(func.calculate(col)));
		}
		// Outbound timing columns (11-16)
		out.write(",,");
		for (int col = COL_OUT_SQ; col <= COL_OUT_SND; col++) {
			out.write(",");
			out.write(formatAggregate(func.calculate(col)));
		}
		out.newLine();
	}
}
