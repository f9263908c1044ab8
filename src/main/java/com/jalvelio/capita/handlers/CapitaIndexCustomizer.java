/*
 * Index customizer for Capita dumps that adds no header customization. It rewrites index entry
 * paths so that, for each dump location, entries stored under the path renamed with the last
 * backup date are mapped onto the current location. When there is no last backup date, no rewrite
 * is done.
 */
package com.jalvelio.capita.handlers;

import com.jalvelio.backup.BackupDate;
import com.jalvelio.common.IndexCustomizer;
import com.jalvelio.common.IndexHeaderCustomizer;
import com.jalvelio.common.TreePath;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.index.RewritePathFunction;
import com.jalvelio.indexio.IndexHeader;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Optional;
import java.util.Set;

public class CapitaIndexCustomizer implements IndexCustomizer {
    private final Set<TreePath> dumpLocations;
    private final Optional<BackupDate> lastBackupDate;

    public CapitaIndexCustomizer(Set<TreePath> dumpLocations, BackupDate currentBackupDate, Optional<BackupDate> lastBackupDate) {
        this.dumpLocations = dumpLocations;
        this.lastBackupDate = lastBackupDate;
    }

    @Override
    public Optional<IndexHeaderCustomizer> createIndexHeaderCustomizer(TreePath mountPoint, Optional<IndexHeader> previousIndexHeader) {
        return Optional.empty();
    }

    @Override
    public Optional<Function<IndexEntry, IndexEntry>> createRewriteFunction(IndexHeader header) {
        if (lastBackupDate.isPresent()) {
            List<Function<IndexEntry, IndexEntry>> functions = Lists.newArrayList();
            dumpLocations.forEach(treePath -> functions.add(createFunction(treePath, lastBackupDate.get())));
            // An empty set of dump locations also yields no rewrite function.
            if (functions.isEmpty()) {
                return Optional.empty();
            }
            Function<IndexEntry, IndexEntry> function = functions.get(0);
            for (int i = 1 ; i < functions.size() ; i++) {
                // Functions.compose(g, f) applies f first, so entries pass through the functions
                // in the set's iteration order; three locations give f3(f2(f1(entry))).
                function = Functions.compose(functions.get(i), function);
            }
            return Optional.of(function);
        }
        return Optional.empty();
    }

    private Function<IndexEntry, IndexEntry> createFunction(TreePath targetPath, BackupDate lastBackupDate) {
        // The source path is derived from the target path by renaming it with the last backup
        // date's string, and the check requires both paths to have the same element count or
        // throws IllegalArgumentException.
        TreePath sourcePath = targetPath.rename(lastBackupDate.asString());
        Preconditions.checkArgument(sourcePath.getElementCount() == targetPath.getElementCount(), "source and target must have the same length");
        return (Function) new RewritePathFunction(sourcePath, targetPath);
    }
}
