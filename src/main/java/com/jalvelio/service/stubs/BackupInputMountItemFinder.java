/*
 * Matches query paths against a sorted stream of entries in one forward pass, discarding entries
 * that sort before the query. Queries must come in the entries' own order, because a consumed
 * entry is never seen again.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.TreePath;
import com.google.common.collect.PeekingIterator;

import java.util.Optional;

class BackupInputMountItemFinder<T extends BackupInputMountItemFinder.Entry> {
    private final PeekingIterator<T> backupEntries;
    private final CancellationToken cancellationToken;

    BackupInputMountItemFinder(final PeekingIterator<T> backupEntries, final CancellationToken cancellationToken) {
        this.backupEntries = backupEntries;
        this.cancellationToken = cancellationToken;
    }

    private TreePath getParentPath(final TreePath path) {
        return path.getParent().orElseThrow(IllegalStateException::new);
    }

    /**
     * Orders by parent path first, then by name. Example with entries a/x, a/z, b/y: find(a/y)
     * consumes a/x, stops at a/z and returns empty; find(b/y) then discards a/z and returns b/y.
     * Cancellation is checked on every step, and a path with no parent throws
     * IllegalStateException.
     */
    public Optional<T> find(final TreePath path) {
        while (backupEntries.hasNext()) {
            cancellationToken.check();
            final T entry = backupEntries.peek();
            int p = getParentPath(path).compareTo(getParentPath(entry.getPath()));
            if (p < 0) {
                break;
            }
            if (p > 0) {
                backupEntries.next();
                continue;
            }
            int c = path.nameCompareTo(entry.getPath());
            if (c < 0) {
                break;
            }
            if (c == 0) {
                return Optional.of(backupEntries.next());
            }

            backupEntries.next();
        }
        return Optional.empty();
    }

    public interface Entry {
        TreePath getPath();
    }
}
