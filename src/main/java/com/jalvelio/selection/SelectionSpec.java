package com.jalvelio.selection;

/**
 * The selection models one backup runs with.
 */
public interface SelectionSpec {
    SelectionModel getSelectionModel();

    /** The entries to back up even where they are offline. */
    InclusionModel getOfflineInclusionModel();

    /** The entries that must always be patched rather than skipped as unchanged. */
    SelectionModel getMandatoryPatchingModel();

    /** The entries whose unchanged-metadata shortcut is off. */
    SelectionModel getDisabledUnchangedOptimizationSet();
}
