package com.jalvelio.backup.payload;

import com.jalvelio.backup.statistics.ProcessedStatisticsAccumulator;
import com.jalvelio.index.IndexCommonEntry;
import com.jalvelio.selection.SelectionSpec;

/**
 * Checks each entry written to the index for links whose targets the backup does not include.
 */
@FunctionalInterface
public interface UnselectedLinkIndexEntryEvaluator {
    void evaluateIndexEntry(IndexCommonEntry indexEntry);

    interface Factory {
        UnselectedLinkIndexEntryEvaluator createUnselectedLinkIndexEntryEvaluator(SelectionSpec selectionSpec,
                                                                                ProcessedStatisticsAccumulator statistics);
    }
}
