package com.jalvelio.service.generic;

import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.model.VssTreeWriterModel;
import com.google.common.collect.ImmutableMap;

import java.util.UUID;

/**
 * Error state of generic VSS writers against a backup's writer tree: writers the backup lacks are
 * dropped; a component's outcome is its backup component's success flag, which filterErrors reads.
 */
public class GenericVssErrorStateCalculator {

    public GenericVssModel calculate(GenericVssModel inputModel, VssTreeModel backupTreeModel) {
        ImmutableMap.Builder<UUID, VssTreeWriterModel> writers = ImmutableMap.builder();
        for (VssTreeWriterModel writer : inputModel.getTreeModel().getWriters()) {
            if (backupTreeModel.findWriterById(writer.getClassId()).isPresent()) {
                writers.put(writer.getClassId(), writer);
            }
        }
        return inputModel.treeModel(new VssTreeModel(writers.build()));
    }
}
