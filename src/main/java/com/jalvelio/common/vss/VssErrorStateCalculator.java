package com.jalvelio.common.vss;

import com.jalvelio.vss.model.VssTreeModel;

/**
 * Marks the parts of a VSS feature's model that a backup's writer tree lacks or reports failed.
 */
public interface VssErrorStateCalculator<M extends VssModel> {

    M calculate(M inputModel, VssTreeModel backupTreeModel);
}
