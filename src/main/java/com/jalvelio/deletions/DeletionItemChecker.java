package com.jalvelio.deletions;

/**
 * Tells which items of a mount were deleted from the backup after it was made.
 */
@FunctionalInterface
public interface DeletionItemChecker {
    DeletionItemChecker EMPTY = itemId -> false;

    boolean isDeleted(int itemId);
}
