/*
 * Parses the latency-report command line, checks that the input file and any config file exist,
 * and writes every given option into the shared AppProps settings object. Options that are absent
 * leave the values AppProps already holds. After all overrides are applied, it checks the write
 * point against the warmup counts. It then builds a data extractor, extracts the data and passes
 * it to a CSV or Excel writer chosen by the format setting. Settings must be complete before
 * extraction, because neither the extractor nor the writer receives arguments here.
 */
package com.prilavia.cli.tools.perf.latreport;

import com.prilavia.cli.AbstractCommand;
import com.prilavia.cli.tools.perf.latreport.cfg.AppProps;
import com.prilavia.cli.tools.perf.latreport.data.DataExtractorFactory;
import com.prilavia.cli.tools.perf.latreport.data.IDataExtractor;
import com.prilavia.cli.tools.perf.latreport.types.ExtractedData;
import com.prilavia.cli.tools.perf.latreport.writer.IStatsWriter;
import com.prilavia.cli.tools.perf.latreport.writer.StatsCsvWriter;
import com.prilavia.cli.tools.perf.latreport.writer.StatsExcelWriter;

import jargs.gnu.CmdLineParser;

import java.io.File;
import java.nio.file.Paths;

import org.apache.commons.io.FilenameUtils;

public final class LatReportCommand extends AbstractCommand {        

    /**
     * Usage text is printed for the help command, an empty argument list, -h and a missing input
     * file; it neither exits nor throws by itself.
     */
    private static final void printUsage() {
        System.out.println("Usage: rumi tools latreport [options]");
        System.out.println();
        System.out.println("Generate latency reports from binary latency files");
        System.out.println();
        System.out.println("Options:");
        System.out.println("  -h, --help                  Show this help message");
        System.out.println("  -f, --inputfile < file>      Input latency file (required)");
        System.out.println("  -o, --outputfile < file>     Output file path");
        System.out.println("  -t, --title <title>         Report title");
        System.out.println("  -w, --warmup <count>        Warmup datapoints to skip");
        System.out.println("  -m, --maxval <value>        Violation threshold value");
        System.out.println("  -s, --samplesize <size>     Bucket sample size");
        System.out.println("  -c, --cfg < file>            Config file path");
        System.out.println("      --bucketcnt <count>     Frequency map buckets");
        System.out.println("      --stddev                Enable standard deviation calculation");
        System.out.println("      --processors <count>    Thread count for processing");
        System.out.println("      --writepoint <value>    Write point");
        System.out.println("      --prewritewarmup <count>   Pre-write warmup count");
        System.out.println("      --postwritewarmup <count>  Post-write warmup count");
        System.out.println("      --format <csv|xlsx>     Output format (default: csv)");
    }
    
    /**
     * Ignores its arguments and only prints the usage text.
     */
    @Override
    public final void help(String[] args) {
        printUsage();
    }    
    
    @Override
    public final void execute(String[] args)
            throws Exception {
        
        // An empty argument list counts as a help request and returns normally, whereas a missing
        // -f further down prints usage and then throws.
        if (args.length == 0) {
            printUsage();
            return;
        }
        
        // Parse command line arguments
        final CmdLineParser parser = new CmdLineParser();
        
        // Every option must be registered before parse is called; long-only options such as
        // --bucketcnt have no short letter.
        final CmdLineParser.Option helpOption = parser.addBooleanOption('h', "help");
        final CmdLineParser.Option inputFileOption = parser.addStringOption('f', "inputfile");
        final CmdLineParser.Option outputFileOption = parser.addStringOption('o', "outputfile");
        final CmdLineParser.Option titleOption = parser.addStringOption('t', "title");
        final CmdLineParser.Option warmupOption = parser.addIntegerOption('w', "warmup");
        final CmdLineParser.Option maxvalOption = parser.addIntegerOption('m', "maxval");
        final CmdLineParser.Option samplesizeOption = parser.addIntegerOption('s', "samplesize");
        final CmdLineParser.Option cfgOption = parser.addStringOption('c', "cfg");
        final CmdLineParser.Option bucketcntOption = parser.addIntegerOption("bucketcnt");
        final CmdLineParser.Option stddevOption = parser.addBooleanOption("stddev");
        final CmdLineParser.Option processorsOption = parser.addIntegerOption("processors");
        final CmdLineParser.Option writepointOption = parser.addIntegerOption("writepoint");
        final CmdLineParser.Option prewritewarmupOption = parser.addIntegerOption("prewritewarmup");
        final CmdLineParser.Option postwritewarmupOption = parser.addIntegerOption("postwritewarmup");
        final CmdLineParser.Option formatOption = parser.addStringOption("format");
        
        // jargs throws its OptionException subclasses for unknown options or non-integer values
        // given to integer options, and these propagate out of execute since it declares throws
        // Exception.
        parser.parse(args);
        
        // Check if help is requested
        final Boolean showHelp = (Boolean) parser.getOptionValue(helpOption, Boolean.FALSE);
        if (showHelp) {
            printUsage();
            return;
        }
        
        final String inputFile = (String) parser.getOptionValue(inputFileOption, null);
        if (inputFile == null) {
            printUsage();
            throw new IllegalArgumentException("Input latency file must be specified with -f/--inputfile");
        }
        
        // Get the input file and set it in AppProps
        final File inputFileObj = new File(inputFile);
        if (!inputFileObj.exists()) {
            throw new IllegalArgumentException("Input latency file '" + inputFile + "' does not exist");
        }
        
        final String cfgFile = (String) parser.getOptionValue(cfgOption, null);
        
        // Validate config file if provided
        if (cfgFile != null) {
            final File cfgFileObj = new File(cfgFile);
            if (!cfgFileObj.exists()) {
                throw new IllegalArgumentException("Config file '" + cfgFile + "' does not exist");
            }
            // Set the config file path in system properties so AppProps can read it
            System.setProperty("REPORTER_CFG", cfgFileObj.getAbsolutePath());
        }
        
        // The absolute input path is stored so that the default output path and title derived from
        // it do not depend on the working directory.
        final AppProps props = AppProps.getInstance();
        props.setInputFile(inputFileObj.getAbsolutePath());
        
        final String outputFile = (String) parser.getOptionValue(outputFileOption, null);
        if (outputFile != null) {
            props.setOutputFile(outputFile);
        }
        else {
            // Compute output file path from input file directory and base name
            final String base = FilenameUtils.getBaseName(props.getInputFile());
            final String dir = FilenameUtils.getFullPath(props.getInputFile());
            props.setOutputFile(Paths.get(dir, base).toString());
        }
        
        // Override title if provided via command line
        final String title = (String) parser.getOptionValue(titleOption, null);
        if (title != null) {
            props.setTitle(title);
        }
        else {
           // With no -t, the title is the output file's base name, so -o /tmp/report.csv gives the
           // title report and the default output /data/run1 gives run1.
           props.setTitle(FilenameUtils.getBaseName(props.getOutputFile()));
        }
        
        // Override warmup if provided via command line
        final Integer warmup = (Integer) parser.getOptionValue(warmupOption, null);
        // This and each later override replaces the config value only when its option was given; a
        // null here keeps whatever AppProps already holds.
        if (warmup != null) {
            props.getInputProps().setIgnoreInitialDataPoints(warmup);
        }
        
        // Override max violation value if provided via command line
        final Integer maxval = (Integer) parser.getOptionValue(maxvalOption, null);
        if (maxval != null) {
            props.getInputProps().setMaxDataPointValue(maxval);
        }
        
        // Override sample size if provided via command line
        final Integer samplesize = (Integer) parser.getOptionValue(samplesizeOption, null);
        if (samplesize != null) {
            props.getInputProps().setSampleSize(samplesize);
        }
        
        // Override bucket count if provided via command line
        final Integer bucketcnt = (Integer) parser.getOptionValue(bucketcntOption, null);
        if (bucketcnt != null) {
            props.getOutputProps().setNFrequencyBuckets(bucketcnt);
        }
        
        // Override standard deviation inclusion if provided via command line
        final Boolean stddev = (Boolean) parser.getOptionValue(stddevOption, null);
        // The flag can only switch standard deviation on; leaving it out keeps the config value
        // and cannot turn it off.
        if (stddev != null && stddev) {
            props.getOutputProps().setIncludeStdDev(true);
        }
        
        // Override reader threads if provided via command line
        final Integer processors = (Integer) parser.getOptionValue(processorsOption, null);
        if (processors != null) {
            props.getInputProps().setReaderThreads(processors);
        }
        
        // Override write point if provided via command line
        final Integer writepoint = (Integer) parser.getOptionValue(writepointOption, null);
        // The write point is stored before the post-write and final pre-write checks read it back
        // from AppProps, so a --writepoint on the same command line is what those checks see.
        if (writepoint != null) {
            props.getInputProps().setWritePoint(writepoint);
        }
        
        // Override pre-write warmup count if provided via command line
        final Integer prewritewarmup = (Integer) parser.getOptionValue(prewritewarmupOption, null);
        if (prewritewarmup != null) {
            // Zero and negative counts are rejected, but only when the option is given; a count
            // that comes from the config is not range-checked here.
            if (prewritewarmup <= 0) {
                throw new IllegalArgumentException("Pre-write warmup count must be >= 1");
            }
            props.getInputProps().setPreWriteWarmupCount(prewritewarmup);
        }
        
        // Override post-write warmup count if provided via command line
        final Integer postwritewarmup = (Integer) parser.getOptionValue(postwritewarmupOption, null);
        if (postwritewarmup != null) {
            if (postwritewarmup <= 0) {
                throw new IllegalArgumentException("Post-write warmup count must be >= 1");
            }
            // The check compares against the current write point, so with a write point of 100 a
            // count of 100 is rejected and 99 is accepted.
            if (postwritewarmup >= props.getInputProps().getWritePoint()) {
                throw new IllegalArgumentException("Post-write warmup count must be less than write point");
            }
            props.getInputProps().setPostWriteWarmupCount(postwritewarmup);
        }  
        
        // Override format if provided via command line
        final String format = (String) parser.getOptionValue(formatOption, null);
        if (format != null) {
            props.getOutputProps().setFormat(format);
        }
        
        // Validate write point and pre-write warmup count
        if (props.getInputProps().getWritePoint() < props.getInputProps().getPreWriteWarmupCount()) {
            throw new IllegalArgumentException("Write point must be >= pre-write warmup count");
        }
                
        // Generate the report
        System.out.println("Generating latency report from: " + inputFileObj.getAbsolutePath());
                
        // Extraction is called only after every override, so the extractor starts with the final
        // settings in AppProps.
        final IDataExtractor dataExtractor = DataExtractorFactory.buildDataExtractor();
        final ExtractedData extractedData = dataExtractor.extractData();

        final String outputFormat = props.getOutputProps().getFormat();
        // A null format falls back to csv; createWriter would also choose CSV for null, since
        // "xlsx".equalsIgnoreCase(null) is false.
        final String effectiveFormat = outputFormat != null ? outputFormat : "csv";

        // try-with-resources closes the writer even if writeStats throws, and the success message
        // below prints only when writing completes.
        try (final IStatsWriter writer = createWriter(effectiveFormat)) {
            writer.writeStats(extractedData);
        }
        
        System.out.println("Latency report generated: " + props.getOutputFile());
    }

    private IStatsWriter createWriter(final String format) {
        // Only xlsx, in any letter case, selects Excel; csv, an unknown value or a typo all
        // produce CSV output without an error.
        if ("xlsx".equalsIgnoreCase(format)) {
            return new StatsExcelWriter();
        }
        return new StatsCsvWriter();
    }  
}
