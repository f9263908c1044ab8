/*
 * Supplies a VssSelectionModelCheck tied to no writer (its id is empty) whose check does nothing,
 * so it never reports an issue.
 */
package com.jalvelio.service.generic;

import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.vss.VssSelectionModelCheck;
import com.jalvelio.vss.model.VssTreeModel;

import java.util.Optional;
import java.util.UUID;

public class AbsentVssFileSelectionCheck implements VssSelectionModelCheck {

    public Optional<UUID> getWriterId() {
        return Optional.empty();
    }

    public void check(SelectionModel fileSelectionModel, VssTreeModel vssTreeModel, IssueHandler issueHandler) {
        // nothing to check
    }

}
