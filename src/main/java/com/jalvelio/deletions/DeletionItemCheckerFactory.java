package com.jalvelio.deletions;

import com.jalvelio.common.RangeList;
import com.jalvelio.layout.MountEntry;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;

/**
 * Creates the deletion checker of a mount from the deleted item ids that its mount statistics
 * hold under {@link #DELETED_ITEMS}, as a range list.
 */
public class DeletionItemCheckerFactory {
    public static final String DELETED_ITEMS = "deletedItems";

    private final MountEntry mountEntry;

    public DeletionItemCheckerFactory(MountEntry mountEntry) {
        this.mountEntry = Preconditions.checkNotNull(mountEntry, "mountEntry");
    }

    public DeletionItemChecker create() {
        String deleted = mountEntry.getMountStatistics().get(DELETED_ITEMS);
        if (deleted == null || deleted.isEmpty()) {
            return DeletionItemChecker.EMPTY;
        }
        try {
            RangeList.Query query = RangeList.fromString(new StringReader(deleted)).newSequentialQuery();
            return query::contains;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
