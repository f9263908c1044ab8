/*
 * Gathers issues in arrival order behind one lock that all three methods share, so handle can be
 * called from several threads while getIssues returns a copy taken at the moment of the call.
 */
package com.jalvelio.common.issue;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects issues from any thread; {@link #getIssues()} returns a snapshot.
 */
public class IssueCollector implements IssueTracker {

    private final List<Issue> issues = new ArrayList<>();

    @Override
    public synchronized void handle(Issue issue) {
        issues.add(issue);
    }

    @Override
    public synchronized List<Issue> getIssues() {
        // Copies under the lock, so the caller can iterate while other threads keep adding.
        return ImmutableList.copyOf(issues);
    }

    @Override
    public synchronized int count() {
        return issues.size();
    }
}
