/*
 * Named bucket of value-to-frequency pairs kept sorted by value, reporting its value range and
 * total frequency.
 */
package com.prilavia.cli.tools.perf.latreport.types;

import java.util.Map;
import java.util.TreeMap;

import lombok.Data;

@Data
public class FreqMapBucket {
    private String _name;
    private TreeMap<Long, Long> _freqMap;

    public FreqMapBucket() {
        _freqMap = new TreeMap<Long, Long>();
    }

    public void add(final long val_, final long freq_) {
        // A repeated value replaces its earlier frequency rather than adding.
        _freqMap.put(val_, freq_);
    }

    public String getTitle() {
        // An empty bucket throws NoSuchElementException; values 10 and 20 give "10-20".
        return String.valueOf(_freqMap.firstKey()) + "-" + String.valueOf(_freqMap.lastKey());
    }    

    public long getBucketValue() {
        long sum = 0;
        for (Map.Entry<Long, Long> entry : _freqMap.entrySet()) {
            // Throws ArithmeticException if the total overflows a long.
            sum = Math.addExact(sum, entry.getValue());
        }
        return sum;
    }
}
