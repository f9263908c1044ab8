/*
 * Opens the scanned items of a Unix mount for reading. Each item is wrapped in a UnixItemInput
 * that shares this mount's decoupled stream provider, metadata readers and string resources.
 * Stubbing and rehydration are not offered: getStub reports unsupported and isItemRehydrated
 * always returns false. stub and openItemRehydrationInput throw UnsupportedOperationException.
 */
package com.jalvelio.disk.unix;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.stream.DecoupledStreamProvider;
import com.jalvelio.common.TreePath;
import com.jalvelio.disk.DiskMountInput;
import com.jalvelio.scan.ItemInput;
import com.jalvelio.scan.ItemRehydrationInput;
import com.jalvelio.scan.MountInput;
import com.jalvelio.scan.ScanItem;
import com.google.common.base.Joiner;

import java.io.File;
import java.util.List;
import java.util.UUID;

public class UnixMountInput extends DiskMountInput {
    private final List<UnixItemMetaReader> itemMetaReaders;
    private final StringResource strRes;

    UnixMountInput(final DecoupledStreamProvider decoupledStreamProvider, final List<UnixItemMetaReader> itemMetaReaders, final StringResource strRes) {
        super(decoupledStreamProvider);
        this.itemMetaReaders = itemMetaReaders;
        this.strRes = strRes;
    }

    @Override
    public ItemInput createItem(final ScanItem item) {
        // The guard skips building the joined path string when debug logging is off.
        if (LOGGER.isDebugEnabled())
            LOGGER.debug("Opening file input for {} from {}", item.getPath().getFullPath(Joiner.on(File.separatorChar)), item.getPhysicalPath());
        // Every item input made by this mount gets the same reader list.
        return new UnixItemInput(item, decoupledStreamProvider, itemMetaReaders, strRes);
    }

    public MountInput.StubResult getStub(final ScanItem item) {
        return MountInput.StubResult.unsupported();
    }

    /**
     * This always throws, so callers should act on getStub's unsupported result and never reach
     * this method.
     */
    public long stub(TreePath logicalPath, TreePath physicalPath, UUID accountId, long lastModified, Thumbprint thumbprint) {
        throw new UnsupportedOperationException();
    }

    public ItemRehydrationInput openItemRehydrationInput(TreePath logicalPath, TreePath physicalPath) {
        throw new UnsupportedOperationException();
    }

    public boolean isItemRehydrated(TreePath logicalPath, TreePath physicalPath) {
        return false;
    }
}
