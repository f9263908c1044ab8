/*
 * Checks a selection model against a VSS tree model and reports through the issue handler; a check
 * may be tied to one writer id.
 */
package com.jalvelio.vss;

import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.vss.model.VssTreeModel;

import java.util.Optional;
import java.util.UUID;

public interface VssSelectionModelCheck {
    Optional<UUID> getWriterId();
    void check(SelectionModel model, VssTreeModel vssTreeModel, IssueHandler issueHandler);
}
