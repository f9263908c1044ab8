/*
 * Factory for the services that list the components a selection names for backup, built from the
 * writer selection model and tree.
 */
package com.jalvelio.vss.selection;

import com.jalvelio.selection.SelectionModel;
import com.jalvelio.vss.model.VssTreeModel;

import java.util.Collections;

@FunctionalInterface
public interface VssExplicitInclusionServiceFactory {

    VssExplicitInclusionService create(SelectionModel vssWriterSelectionModel, VssTreeModel vssTreeModel);

    /**
     * With VSS off no component is included.
     */
    static VssExplicitInclusionServiceFactory empty() {
        // The method reference is the service itself; it returns an empty list and ignores both
        // arguments.
        return (vssWriterSelectionModel, vssTreeModel) -> Collections::emptyList;
    }
}
