/*
 * Turns a snapshot writer component into an error issue when its writer class id matches the
 * configured one, else gives nothing.
 */
package com.jalvelio.common.vss;

import com.jalvelio.common.issue.Issue;
import com.jalvelio.vss.VssComponentIssueResolver;
import com.jalvelio.vss.VssWriterComponentId;

import java.util.Optional;
import java.util.UUID;

import static com.google.common.base.Preconditions.checkNotNull;

public class BasicVssComponentIssueResolver implements VssComponentIssueResolver {
    private final String issueKey;
    private final UUID writerClassId;

    public BasicVssComponentIssueResolver(UUID writerClassId, String issueKey) {
        checkNotNull(issueKey, "issueKey");
        checkNotNull(writerClassId, "writerClassId");
        this.issueKey = issueKey;
        this.writerClassId = writerClassId;
    }

    @Override
    public Optional<Issue> resolve(VssWriterComponentId componentId) {
        if(writerClassId.equals(componentId.getWriterId().getClassId())) {
            // The issue key gets the component id's text as its single argument; key and class id
            // were checked non-null at construction.
            Issue issue = Issue.error(issueKey, new String[]{componentId.toString()});
            return Optional.of(issue);
        }
        return Optional.empty();
    }
}
