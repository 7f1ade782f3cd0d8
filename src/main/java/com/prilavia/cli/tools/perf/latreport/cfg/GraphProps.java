/*
 * Lombok-generated accessors hold a graph's non-null title and a column-index list that addFrom
 * extends, keeping duplicates.
 */
package com.prilavia.cli.tools.perf.latreport.cfg;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NonNull;

@Data
public class GraphProps {
    @NonNull
    private String _title;
    private List<Integer> _columnsOfInterest = new ArrayList<>();

    public void addFrom(List<Integer> cols_) {
        _columnsOfInterest.addAll(cols_);
    }
}
