/*
 * Declares the pieces a snapshot restore payload is read through: a Mapper turns an item id, with
 * its thumbprint, into another item id, an Index looks up an item id's EntryId, and a Container
 * reads item data at an EntryId. Mapper.IDENTITY returns the id unchanged, always reports open,
 * and closing it does nothing.
 */
package com.jalvelio.restore.snapshot;

import com.jalvelio.common.Thumbprint;
import com.jalvelio.restore.RestoreItemData;
import com.jalvelio.restore.RestoreItemDataMissingException;
import com.jalvelio.restore.RestoreItemDataReadException;

import java.io.Closeable;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Optional;

interface SnapshotRestorePayload {

    interface Mapper extends Closeable {

        Mapper IDENTITY = new Mapper() {
            @Override
            public boolean isOpen() {
                return true;
            }

            @Override
            public int map(final int itemId, final Thumbprint thumbprint) throws InterruptedIOException, RestoreItemDataReadException {
                return itemId;
            }

            @Override
            public void close() throws IOException {
                //nop
            }
        };

        boolean isOpen();

        int map(int itemId, Thumbprint thumbprint) throws InterruptedIOException, RestoreItemDataReadException, RestoreItemDataMissingException;

    }

    /**
     * Immutable pair of a short container id and a long offset; it defines no equals or hashCode,
     * so two instances with the same values are distinct as map keys.
     */
    class EntryId {

        private final short containerId;
        private final long offset;

        EntryId(final short containerId, final long offset) {
            this.containerId = containerId;
            this.offset = offset;
        }

        short getContainerId() {
            return containerId;
        }

        long getOffset() {
            return offset;
        }

    }

    interface Container extends Closeable {

        RestoreItemData get(EntryId entryId) throws InterruptedIOException, RestoreItemDataReadException;

    }

    interface Index extends Closeable {

        boolean isOpen();

        /**
         * An empty result means the index holds no entry for that item id; read failures are
         * thrown instead.
         */
        Optional<EntryId> get(int itemId) throws InterruptedIOException, RestoreItemDataReadException;

    }

}
