package com.jalvelio.check;

import com.jalvelio.common.issue.Issue;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.SelectionModel;

import java.util.List;

/**
 * A check of a selection against the volumes it is applied to.
 */
public interface Check {
    List<Issue> check(SelectionModel selectionModel, Iterable<Volume> volumes);
}
