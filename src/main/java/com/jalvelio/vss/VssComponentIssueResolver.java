package com.jalvelio.vss;

import com.jalvelio.common.issue.Issue;

import java.util.Optional;

/**
 * Gives the issue to report for a writer component, or empty when it has none.
 */
@FunctionalInterface
public interface VssComponentIssueResolver {
    Optional<Issue> resolve(VssWriterComponentId componentId);

    static VssComponentIssueResolver empty() {
        return componentId -> Optional.empty();
    }
}
