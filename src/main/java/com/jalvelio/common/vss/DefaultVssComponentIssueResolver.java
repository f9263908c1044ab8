/*
 * Resolves the issue for a VSS writer component by asking a fixed list of resolvers in turn, and
 * the first one that returns an issue wins. When none does, it builds an error from the key chosen
 * by its factory method, with the component id as the argument, so resolve never returns empty.
 */
package com.jalvelio.common.vss;

import com.jalvelio.common.issue.Issue;
import com.jalvelio.vss.VssComponentIssueResolver;
import com.jalvelio.vss.VssWriterComponentId;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Optional;

/**
 * Asks the features' resolvers in order for a component's issue, and falls back to a generic
 * error naming the component, so it always resolves.
 */
public class DefaultVssComponentIssueResolver implements VssComponentIssueResolver {

    private final String defaultKey;
    private final List<VssComponentIssueResolver> resolvers;

    private DefaultVssComponentIssueResolver(String defaultKey, List<VssComponentIssueResolver> resolvers) {
        this.defaultKey = defaultKey;
        // The list is copied, so later changes to the caller's list do not reach this resolver;
        // ImmutableList rejects null entries.
        this.resolvers = ImmutableList.copyOf(resolvers);
    }

    public static DefaultVssComponentIssueResolver backupFailed(List<VssComponentIssueResolver> resolvers) {
        return new DefaultVssComponentIssueResolver("vss.component.0.backup.failed", resolvers);
    }

    public static DefaultVssComponentIssueResolver restoreFailed(List<VssComponentIssueResolver> resolvers) {
        return new DefaultVssComponentIssueResolver("vss.component.0.restore.failed", resolvers);
    }

    public static DefaultVssComponentIssueResolver restoreNone(List<VssComponentIssueResolver> resolvers) {
        return new DefaultVssComponentIssueResolver("vss.component.0.restore.none", resolvers);
    }

    @Override
    public Optional<Issue> resolve(VssWriterComponentId componentId) {
        // Order matters: for the same component, an earlier resolver's answer hides those of later
        // ones.
        for (VssComponentIssueResolver resolver : resolvers) {
            Optional<Issue> issue = resolver.resolve(componentId);
            if (issue.isPresent()) {
                return issue;
            }
        }
        // For example, with an empty list from backupFailed, the result is an error with key
        // vss.component.0.backup.failed and the component's toString as its argument.
        return Optional.of(Issue.error(defaultKey, componentId.toString()));
    }
}
