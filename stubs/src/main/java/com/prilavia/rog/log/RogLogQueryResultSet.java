// Stand-in for the platform's query result set (rumi stubs): the matched entries with the selected fields.
package com.prilavia.rog.log;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class RogLogQueryResultSet extends RogLogResultSet {

    private final List<RogLogQueryEngine.RogLogField<?>> fields;

    RogLogQueryResultSet(final List<RogLogReader.Entry> entries, final List<RogLogQueryEngine.RogLogField<?>> fields) {
        super(entries);
        this.fields = fields;
    }

    public List<RogLogQueryEngine.RogLogField<?>> getSelectedFields() {
        return fields;
    }

    public List<String> getSelectedFieldNames() {
        return fields.stream().map(RogLogQueryEngine.RogLogField::getName).collect(Collectors.toList());
    }

    /** The value of the selected field in column (1-based) of the current entry. */
    public Object getObject(final int column) {
        return fields.get(column - 1).getValue(getLogEntry());
    }

    private String plan = "";
    private int estimate;

    void plan(final String plan, final int estimate) {
        this.plan = plan;
        this.estimate = estimate;
    }

    /** The entries the plan inspects. */
    public int getEstimatedCount() {
        return estimate;
    }

    public boolean isFullScan() {
        return plan.startsWith("full scan");
    }

    public void describePlan(final PrintStream out) {
        out.println("Plan: " + plan + ", " + estimate + " entries to inspect, " + getCount() + " results");
    }

    /** The current row's entry when the query selects the entries (SELECT *), null for projected rows. */
    public Object getRawResult() {
        return fields.equals(new ArrayList<>(RogLogQueryEngine.ENTRY_FIELDS.values())) ? getLogEntry() : null;
    }

    /** The value of the selected field in column (1-based) of a row (0-based). */
    public Object getObject(final int row, final int column) {
        return fields.get(column - 1).getValue(getLogEntry(row));
    }
}
