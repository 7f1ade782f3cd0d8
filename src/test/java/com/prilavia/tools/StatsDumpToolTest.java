/*
 * Copies a stats log and its metadata and factories resources into the testbed once for the class,
 * then runs StatsDumpTool over a fixed window and checks the stats.txt it writes. A second test
 * checks that a free-form start date is rejected with a message quoting it.
 */
package com.prilavia.tools;

import com.prilavia.test.UnitTest;
import com.prilavia.util.UtlFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class StatsDumpToolTest extends UnitTest {

	/**
	 * Input log path, then start and end bounds; the rejection test reuses only element 0.
	 */
	private static final String[] toolArgs = new String[] { "target/testbed/rdat/statsdumptest.log", "-s", "2016-01-27 00:00:00", "-e", "2016-01-27 01:26:39" };

	@BeforeClass
	public static final void extractStatsDump() throws IOException {

		UtlFile.copyToFile(StatsDumpToolTest.class.getResourceAsStream("statsdumptest.log"), new File(getTestbedRoot() + "/rdat/statsdumptest.log"));
		// Companion files keep the log's base name in the same directory; the factories file ends in a blank line.
		UtlFile.copyToFile(StatsDumpToolTest.class.getResourceAsStream("statsdumptest.metadata"), new File(getTestbedRoot() + "/rdat/statsdumptest.metadata"));
		UtlFile.copyToFile(StatsDumpToolTest.class.getResourceAsStream("statsdumptest.factories"), new File(getTestbedRoot() + "/rdat/statsdumptest.factories"));

	}

	@Test
	public void testDumpTool() throws IOException {
		final StatsDumpTool tool = new StatsDumpTool();
		// Fails if run throws.
		tool.run(toolArgs);
		// The 3 heartbeats after the start, the first with deltas against the warm-up one of 23:59:30.
		final String text = new String(Files.readAllBytes(new File(getTestbedRoot() + "/rdat/stats.txt").toPath()));
		// Limit -1 keeps trailing empty pieces, so pieces minus one counts every marker, even one
		// ending the text: "aXbX" gives 3 pieces, so 2.
		assertEquals(3, text.split("<4242,host1> \\.\\.\\.\\.\\.\\[STATS\\]", -1).length - 1);
		assertTrue(text, text.contains("\n1800  900   2000  1000 ") && text.contains("[(1,000, 996),(900, 880 (7)), (960, 940 (9)), 4]"));
	}

	@Test
	public void testRejectsOtherDateForms() {
		try {
			new StatsDumpTool().run(new String[] { toolArgs[0], "-s", "ten minutes ago" });
			// AssertionError is an Error, not a RuntimeException, so the catch below cannot
			// swallow it.
			throw new AssertionError("no error");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("ten minutes ago"));
		}
	}

}
