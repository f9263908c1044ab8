/*
 * Builds a UnixMountInput for each requested mount. Every mount gets a fresh
 * DecoupledStreamProvider built from the inherited I/O settings and string resources. The list of
 * item metadata readers is shared by all mounts made by this factory.
 */
package com.jalvelio.disk.unix;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.stream.DecoupledStreamProvider;
import com.jalvelio.common.TreePath;
import com.jalvelio.disk.DiskMountInputFactory;
import com.jalvelio.scan.MountInput;

import java.util.List;

import javax.annotation.Nonnull;

public class UnixMountInputFactory extends DiskMountInputFactory {
    @Nonnull
    private final List<UnixItemMetaReader> itemMetaReaders;

    public UnixMountInputFactory(
            @Nonnull final List<UnixItemMetaReader> itemMetaReaders,
            @Nonnull final StringResource strRes) {
        super(strRes);
        this.itemMetaReaders = itemMetaReaders;
    }

    @Override
    public MountInput createMountInput(final TreePath path) {
        final DecoupledStreamProvider decoupledStreamProvider = new DecoupledStreamProvider(decoupledIOSettings, strRes);
        return new UnixMountInput(decoupledStreamProvider, itemMetaReaders, strRes);
    }
}
