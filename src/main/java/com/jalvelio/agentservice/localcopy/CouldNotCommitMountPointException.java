/*
 * Unchecked exception whose message is the given issue formatted through the string resource, with
 * the underlying exception kept as its cause.
 */
package com.jalvelio.agentservice.localcopy;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.Issue;

class CouldNotCommitMountPointException extends RuntimeException {
    CouldNotCommitMountPointException(StringResource strRes, Issue issue, Exception cause) {
        super(issue.format(strRes), cause);
    }
}
