package com.jalvelio.vss.scan;

/**
 * Checks the content of one item as it is read, range by range.
 */
@FunctionalInterface
public interface ItemCheck {

    /**
     * The check that looks at nothing; compared by identity to skip checking.
     */
    ItemCheck EMPTY = (itemData, offset, length) -> { };

    void check(byte[] itemData, int offset, int length);
}
