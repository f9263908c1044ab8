package com.jalvelio.restore;

import com.jalvelio.common.Thumbprint;

import java.io.Closeable;
import java.io.InterruptedIOException;

/**
 * Finds the stored data of the items of a mount.
 */
public interface RestoreItemDataLookup extends Closeable {
    boolean isOpen();

    /**
     * The data of the item with the given id and thumbprint; offset and length give the part of
     * the item wanted, 0 and 0 for all of it.
     */
    RestoreItemData get(int itemId, Thumbprint thumbprint, long offset, long length)
            throws InterruptedIOException, RestoreItemDataReadException, RestoreItemDataMissingException;
}
