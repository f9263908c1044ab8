package com.jalvelio.common.issue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One distinct issue and how many times it occurred.
 */
public final class DuplicatedIssue {

    private final Issue originalIssue;
    private final int count;

    public DuplicatedIssue(Issue originalIssue, int count) {
        this.originalIssue = originalIssue;
        this.count = count;
    }

    /** The distinct issues in order of first occurrence, each with its count. */
    public static List<DuplicatedIssue> asDuplicatedIssueList(Iterable<Issue> issues) {
        Map<Issue, Integer> counts = new LinkedHashMap<>();
        for (Issue issue : issues) {
            counts.merge(issue, 1, Integer::sum);
        }
        List<DuplicatedIssue> result = new ArrayList<>();
        counts.forEach((issue, count) -> result.add(new DuplicatedIssue(issue, count)));
        return result;
    }

    public Issue getOriginalIssue() {
        return originalIssue;
    }

    public int getCount() {
        return count;
    }
}
