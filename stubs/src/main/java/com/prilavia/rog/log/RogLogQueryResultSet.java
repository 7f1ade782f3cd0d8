// Stand-in for the platform's query result set (rumi stubs): the matched entries with the selected fields.
package com.prilavia.rog.log;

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
}
