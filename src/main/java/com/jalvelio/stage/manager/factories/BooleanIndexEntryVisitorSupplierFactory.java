/*
 * Builds a supplier of entry visitors for one mount of a backup. Each visitor joins a
 * selection-model filter with an erasure visitor using and(). The erasure visitor holds the
 * caller's handler and a deletion checker made from that mount's entry.
 */
package com.jalvelio.stage.manager.factories;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.deletions.DeletionItemChecker;
import com.jalvelio.deletions.DeletionItemCheckerFactory;
import com.jalvelio.index.BooleanIndexEntryVisitor;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.layout.MountEntry;
import com.jalvelio.restore.SelectionModelIndexEntryFilter;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.stage.manager.ErasureItemFilterEntryVisitor;

import java.util.Objects;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Supplier;

public class BooleanIndexEntryVisitorSupplierFactory {
    public Supplier<BooleanIndexEntryVisitor> createFilterSupplier(UUID mountId,
                                                                   SelectionModel selectionModel,
                                                                   BackupInfo backupInfo,
                                                                   BiFunction<DeletionItemChecker, IndexItemCommonEntry, Boolean> itemHandler) {
        BooleanIndexEntryVisitor filter = new SelectionModelIndexEntryFilter(selectionModel);

        // Matches on the mount's index id and takes the first match in getMounts() order. An
        // unknown id throws IllegalStateException here, before any supplier is returned.
        MountEntry mountEntry = backupInfo.getMounts().stream()
                .filter(m -> Objects.equals(m.getIndexId(), mountId))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("missing mount for id " + mountId));
        // The checker is created once per method call, so every visitor the supplier yields shares
        // it.
        DeletionItemCheckerFactory deletionItemCheckerFactory = new DeletionItemCheckerFactory(mountEntry);
        ErasureItemFilterEntryVisitor erasureItemFilterEntryVisitor = new ErasureItemFilterEntryVisitor(itemHandler,
                deletionItemCheckerFactory.create());
        // Both visitors already exist when the lambda is built, so each get() calls and() on the
        // same two instances.
        return () -> filter.and(erasureItemFilterEntryVisitor);
    }
}
