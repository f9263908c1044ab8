/*
 * Adapts several two-argument checks to the one-argument VolumeCheck by binding the selection
 * model given at construction.
 */
package com.jalvelio.check;

import com.jalvelio.common.issue.Issue;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.SelectionModel;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Runs each check against one selection model and gathers their issues, in check order.
 */
public class VolumeChecks implements VolumeCheck {
    private final SelectionModel selectionModel;
    private final List<Check> checks;

    public VolumeChecks(SelectionModel selectionModel, Check... checks) {
        this.selectionModel = Preconditions.checkNotNull(selectionModel, "selectionModel");
        // The varargs array is copied into an immutable list, so later changes to the caller's
        // array don't affect the checks; a null element makes copyOf throw.
        this.checks = ImmutableList.copyOf(checks);
    }

    @Override
    public List<Issue> check(Iterable<Volume> volumes) {
        List<Issue> issues = Lists.newArrayList();
        for (Check check : checks) {
            issues.addAll(check.check(selectionModel, volumes));
        }
        return issues;
    }
}
