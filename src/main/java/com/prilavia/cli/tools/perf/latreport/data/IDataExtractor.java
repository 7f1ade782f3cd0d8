/*
 * Abstract base whose subclasses produce one ExtractedData result through extractData.
 */
package com.prilavia.cli.tools.perf.latreport.data;

import com.prilavia.cli.tools.perf.latreport.types.ExtractedData;

public abstract class IDataExtractor {
    public abstract ExtractedData extractData();
}
