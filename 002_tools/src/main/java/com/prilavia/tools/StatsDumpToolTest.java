package com.prilavia.tools;

import com.prilavia.test.UnitTest;
import com.prilavia.util.UtlFile;

import java.io.File;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

public class StatsDumpToolTest extends UnitTest {

	/**
	 * The log path is relative to the working directory, while setup writes under
	 * getTestbedRoot(); both must name the same file.
	 */
	private static final String[] toolArgs = new String[] { "target/testbed/rdat/statsdumptest.log", "-s", "2016-01-27 00:00:00", "-e", "2016-01-27 01:26:39" };

	@BeforeClass
	public static final void extractStatsDump() throws IOException {

		UtlFile.copyToFile(StatsDumpToolTest.class.getResourceAsStream("statsdumptest.log"), new File(getTestbedRoot() + "/rdat/statsdumptest.log"));
		// Companion files keep the log's base name in the same directory.
		UtlFile.copyToFile(StatsDumpToolTest.class.getResourceAsStream("statsdumptest.metadata"), new File(getTestbedRoot() + "/rdat/statsdumptest.metadata"));
		UtlFile.copyToFile(StatsDumpToolTest.class.getResourceAsStream("statsdumptest.factories"), new File(getTestbedRoot() + "/rdat/statsdumptest.factories"));

	}

	@Test
	public void testDumpTool() {
		final StatsDumpTool tool = new StatsDumpTool();
		// Passes unless run throws.
		tool.run(toolArgs);
	}

}
