package com.jalvelio.wib;

import com.jalvelio.scan.ScanEntryVisitor;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanItemLink;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.ScanNodeEnd;
import com.jalvelio.scan.ScanNodeLink;
import com.jalvelio.scan.ScanNodeListingEnd;
import com.jalvelio.scan.ScanNodeListingStart;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.util.List;
import java.util.regex.Pattern;

/**
 * A {@link ScanEntryVisitor} that finds Windows Server Backup backup directory names that start with
 * 'Backup' followed by space, number and dashes. The directories should be orderable by date.
 */
class FindDatedBackupDirectoryNamesVisitor implements ScanEntryVisitor {
    /**
     * The pattern is anchored with ^, so the name must start with "Backup " (any case) and then at
     * least one digit, space or dash; anything may follow. For example, "backup 2014-05-01 120000"
     * matches, but "Backup" alone or "MyBackup 1" does not.
     */
    private final Predicate<CharSequence> check =
            Predicates.contains(Pattern.compile("^Backup [\\d -]+", Pattern.CASE_INSENSITIVE));

    private final List<String> backupDirectoryNames = Lists.newArrayList();

    /**
     * Determine whether the found dated backup directory names is empty
     * @return <tt>true</tt> when no directory names where found
     */
    public boolean isEmpty() {
        return backupDirectoryNames.isEmpty();
    }

    /**
     * Order the found dated directory names by date (newest date first -> descending order)
     * @return list of backup directory names (that start with 'Backup' followed by space, numbers
     * and dashes), ordered on the number part in descending order
     * @throws IllegalStateException when no directory names were found
     */
    public List<String> getOrderedDatedDirectoryNames() {
        Preconditions.checkState(!backupDirectoryNames.isEmpty(), "backup directory names empty");
        // Names are compared as strings, not numbers, so the order follows the date only when
        // every name uses the same fixed-width layout. The result is a new list; the collected
        // names are left unchanged.
        return Ordering.natural().reverse().sortedCopy(backupDirectoryNames);
    }

    @Override
    public void visit(ScanNode entry) {
        // Only node entries are matched; all other entry kinds are ignored below. A name seen
        // twice is added twice.
        String name = entry.getPath().getName();
        if (check.apply(name)) {
            backupDirectoryNames.add(name);
        }
    }

    @Override
    public void visit(ScanError entry) {
    }

    @Override
    public void visit(ScanItem entry) {
    }

    @Override
    public void visit(ScanItemLink entry) {
    }

    @Override
    public void visit(ScanNodeLink entry) {
    }

    @Override
    public void visit(ScanNodeListingStart entry) {
    }

    @Override
    public void visit(ScanNodeListingEnd entry) {
    }

    @Override
    public void visit(ScanNodeEnd entry) {
    }
}
