/*
 * Runs the latreport tool end to end on a binary file of 1000 latencies, and checks the figures in
 * its CSV and XLSX reports and the errors it checks. Before each test, writeLatencies resets the
 * shared AppProps and writes the input. csv() resets AppProps again, puts the fixed input and
 * output arguments first, checks the exit code and the message, and returns the lines of out.csv.
 * Position p holds latency p + 1, so each expected figure can be worked out by hand.
 */
package com.prilavia.cli.tools.perf.latreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prilavia.cli.CliRun;
import com.prilavia.cli.tools.perf.latreport.cfg.AppProps;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LatReportCommandTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String input;

    @Before
    public void writeLatencies() throws IOException {
        // settings are per process; each run here starts afresh
        AppProps.reset();
        System.clearProperty("REPORTER_CFG");
        final File file = tmp.newFile("run1.lat");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            for (long latency = 1; latency <= 1000; latency++) {
                // Each long is written as 8 big-endian bytes, so position p holds latency p + 1.
                out.writeLong(latency);
            }
        }
        input = file.getPath();
    }

    private List<String> csv(final String... args) throws IOException {
        // Reset on each call as well, because one test runs the command twice and the second run
        // must not inherit the first run's settings.
        AppProps.reset();
        final String[] all = new String[args.length + 6];
        System.arraycopy(new String[] {"tools", "latreport", "-f", input, "-o", tmp.getRoot() + "/out"}, 0, all, 0, 6);
        System.arraycopy(args, 0, all, 6, args.length);
        final CliRun run = CliRun.rumi(all);
        assertEquals(run.toString(), 0, run.exit);
        assertTrue(run.out, run.out.contains("Latency report generated: " + tmp.getRoot() + "/out.csv"));
        return Files.readAllLines(tmp.getRoot().toPath().resolve("out.csv"));
    }

    @Test
    public void csvReportHoldsTheFiguresOfTheInput() throws IOException {
        // Samples of 500 give two sample rows, positions 0-499 and 500-999. With a max of 990, the
        // ten values 991..1000 are violations.
        final List<String> lines = csv("-s", "500", "--bucketcnt", "2", "--stddev", "-m", "990", "--processors", "2");
        assertTrue(lines.toString(), lines.contains("Violations,10"));
        // This row holds values 1..500. The mean is (1+500)/2 = 250.50, the figures 250, 375, 450
        // and 495 are 50%, 75%, 90% and 99% of 500, and sqrt((500*500-1)/12) = 144.34.
        assertTrue(lines.contains("1,0,499,500,1,500,250.50,250,375,450,495,500,500,144.34,0"));
        assertTrue(lines.contains("All,0,999,1000,1,1000,500.50,500,750,900,990,999,1000,288.67,10"));
        assertTrue(lines.contains("1-500,500"));
        assertTrue(lines.contains("990,991"));
    }

    @Test
    public void warmupAndWritePointsLeaveOutTheDatapointsTheyName() throws IOException {
        // Warmup drops the first 100 datapoints, leaving 900 values from 101 to 1000 with mean
        // (101+1000)/2 = 550.50.
        assertTrue(csv("-w", "100").contains("All,0,999,900,101,1000,550.50,550,775,910,991,1000,1000,0"));
        // writes every 100 datapoints: all of the first period and 10 after each later write go
        final List<String> lines = csv("--writepoint", "100", "--prewritewarmup", "100", "--postwritewarmup", "10");
        // Values 1..100 go as pre-write warmup, and the 10 values after each later write (101..110
        // up to 901..910) go too, so 100 + 9 × 10 = 190 are skipped.
        assertTrue(lines.contains("Skipped,190"));
        // The 810 kept values start at 111. Block k holds 100k+11..100k+100 and averages 100k +
        // 55.5, so over k = 1..9 the mean is 555.50.
        assertTrue(lines.toString(), lines.contains("All,0,999,810,111,1000,555.50,555,778,919,992,1000,1000,0"));
    }

    @Test
    public void cfgFileSetsWhatTheCommandLineLeavesUnset() throws IOException {
        final File cfg = tmp.newFile("report.properties");
        Files.write(cfg.toPath(), "samplesize=250\nmaxval=990\nstddev=true\n".getBytes());
        // The -m 995 on the command line overrides maxval=990 from the file, while samplesize and
        // stddev come from the file.
        final List<String> lines = csv("-c", cfg.getPath(), "-m", "995");
        // Sample 4 covers positions 750-999, which hold values 751..1000, with mean 875.50 and
        // deviation sqrt((250*250-1)/12) = 72.17. Only 996..1000 exceed 995, so there are 5
        // violations, where 990 would give 10.
        assertTrue(lines.toString(), lines.contains("4,750,999,250,751,1000,875.50,875,938,975,998,1000,1000,72.17,5"));
        assertTrue(lines.contains("Violations,5"));
    }

    @Test
    public void xlsxReportOpensWithPoiAndHoldsTheSameFigures() throws Exception {
        final File cfg = tmp.newFile("report.properties");
        Files.write(cfg.toPath(), "samplesize=100\ngraph.1.title=Means\ngraph.1.columns=6,7\n".getBytes());
        final CliRun run = CliRun.rumi("tools", "latreport", "-f", input, "-o", tmp.getRoot() + "/out",
                "--format", "xlsx", "-c", cfg.getPath());
        assertEquals(run.toString(), 0, run.exit);
        try (XSSFWorkbook book = new XSSFWorkbook(new File(tmp.getRoot(), "out.xlsx"))) {
            final XSSFSheet stats = book.getSheet("Stats");
            final Row all = stats.getRow(stats.getLastRowNum());
            assertEquals("All", all.getCell(0).getStringCellValue());
            assertEquals(1000, all.getCell(3).getNumericCellValue(), 0);
            assertEquals(1, all.getCell(4).getNumericCellValue(), 0);
            assertEquals(1000, all.getCell(5).getNumericCellValue(), 0);
            assertEquals(500.5, all.getCell(6).getNumericCellValue(), 0);
            // Rows 0-11 hold the ten samples of 100, the All row and one more row.
            assertEquals(11, stats.getLastRowNum());
            assertEquals(1, stats.getDrawingPatriarch().getCharts().size());
        }
    }

    @Test
    public void errorsTheCodeChecks() {
        assertTrue(CliRun.rumi("tools", "latreport", "-t", "x").err.contains("must be specified with -f"));
        assertTrue(CliRun.rumi("tools", "latreport", "-f", input + ".gone").err.contains("does not exist"));
        assertTrue(CliRun.rumi("tools", "latreport", "-f", input, "-c", input + ".cfg").err.contains("Config file"));
        assertTrue(CliRun.rumi("tools", "latreport", "-f", input, "--prewritewarmup", "5").err
                .contains("Write point must be >= pre-write warmup count"));
        // A post-write warmup equal to the write point is refused, because it must be strictly
        // less.
        assertTrue(CliRun.rumi("tools", "latreport", "-f", input, "--writepoint", "10", "--postwritewarmup", "10").err
                .contains("less than write point"));
        assertTrue(CliRun.rumi("tools", "latreport", "-f", input, "--writepoint", "10", "--prewritewarmup", "0").err
                .contains("must be >= 1"));
    }
}
