package com.jalvelio.backup;

import com.jalvelio.common.TreePath;
import com.jalvelio.disk.ExclusiveWriteAccessCheck;
import com.jalvelio.disk.OpenFileHandles;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.SelectionItem;
import com.jalvelio.selection.SelectionModel;

/**
 * Whether an item must be read even where its size and times say it is unchanged.
 */
@FunctionalInterface
public interface DisabledUnchangedOptimizationCheck {
    boolean isDisabled(TreePath itemPath);

    /** Disabled for the items the model includes. */
    static DisabledUnchangedOptimizationCheck fromSelectionModel(SelectionModel model) {
        return path -> model.isIncluded(new SelectionItem(path, Long.MAX_VALUE)) == InclusionResult.Yes;
    }

    /** Disabled for files that another process holds open. */
    static DisabledUnchangedOptimizationCheck fromOpenFileCheck(OpenFileHandles.OpenFileCheck check) {
        return check::isOpen;
    }

    /** Disabled for files that cannot be opened for exclusive writing, being in use elsewhere. */
    static DisabledUnchangedOptimizationCheck fromWriteAccessCheck(ExclusiveWriteAccessCheck check) {
        return path -> !check.check(path);
    }

    default DisabledUnchangedOptimizationCheck or(DisabledUnchangedOptimizationCheck other) {
        return path -> isDisabled(path) || other.isDisabled(path);
    }

    default DisabledUnchangedOptimizationCheck and(DisabledUnchangedOptimizationCheck other) {
        return path -> isDisabled(path) && other.isDisabled(path);
    }
}
