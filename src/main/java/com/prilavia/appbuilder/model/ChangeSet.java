package com.prilavia.appbuilder.model;

import lombok.Getter;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * What an edit of an app changed (or, in a dry run, would change). The lists are never null;
 * an editor fills them as it plans its work.
 */
@Getter
public class ChangeSet {
    private boolean noop;
    private String reason;
    private final List<Path> filesCreated = new ArrayList<>();
    private final List<Path> filesModified = new ArrayList<>();
    private final List<Path> filesDeleted = new ArrayList<>();
    private final List<Integer> factoryIdsReserved = new ArrayList<>();
    private final List<Integer> factoryIdsReleased = new ArrayList<>();

    /** A change set that changes nothing, for the reason given. */
    public static ChangeSet noop(final String reason) {
        final ChangeSet cs = new ChangeSet();
        cs.noop = true;
        cs.reason = reason;
        return cs;
    }
}
