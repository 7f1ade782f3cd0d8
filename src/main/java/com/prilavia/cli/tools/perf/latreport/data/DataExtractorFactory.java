/*
 * Supplies the report's data extractor; each buildDataExtractor call returns a new
 * BinaryDataExtractor instance.
 */
package com.prilavia.cli.tools.perf.latreport.data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataExtractorFactory {
    private static final Logger _logger = LoggerFactory.getLogger(DataExtractorFactory.class);

    public static final IDataExtractor buildDataExtractor() {
        return new BinaryDataExtractor();
    }
}
