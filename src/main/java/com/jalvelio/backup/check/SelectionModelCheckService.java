package com.jalvelio.backup.check;

import com.jalvelio.check.Check;
import com.jalvelio.check.CheckCyclicSelections;
import com.jalvelio.check.CheckDuplicateSelections;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.SelectionModel;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks a backup's file selection against the volumes it covers: a volume selected under two of
 * its mount points, or mount points that lead round in a cycle.
 */
public class SelectionModelCheckService {
    private static final Logger LOGGER = LoggerFactory.getLogger(SelectionModelCheckService.class);

    private final StringResource strRes;
    private final List<Check> checks = ImmutableList.of(new CheckDuplicateSelections(), new CheckCyclicSelections());

    public SelectionModelCheckService(StringResource strRes) {
        this.strRes = strRes;
    }

    /** Every issue found goes to the handler and to the log. */
    public void check(SelectionModel selectionModel, Iterable<Volume> volumes, IssueHandler issueHandler) {
        for (Check check : checks) {
            for (Issue issue : check.check(selectionModel, volumes)) {
                issueHandler.handle(issue);
                issue.logIssue(strRes, LOGGER);
            }
        }
    }
}
