/*
 * Turns messages into error issues and hands them to an IssueCollector.
 * addLoggingErrorMessageForAssociatedTask builds a message that names the task type and routes it
 * through addErrorMessage, so both entry points end in the same collector call.
 */
package com.jalvelio.agentservice.logging;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TaskType;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueCollector;

import java.text.MessageFormat;

import org.apache.commons.lang3.text.WordUtils;

public class LogStoragePlatformErrorMessengerService implements LogStoragePlatformErrorMessenger {
    private final TaskType taskType;
    private final StringResource strRes;
    private final IssueCollector issueCollector;

    public LogStoragePlatformErrorMessengerService(TaskType taskType, StringResource strRes, IssueCollector issueCollector) {
        this.taskType = taskType;
        this.strRes = strRes;
        this.issueCollector = issueCollector;
    }

    @Override
    public void addLoggingErrorMessageForAssociatedTask() {
        // Fills the {0} placeholder of the "logging.0.error" resource with the task type key,
        // whose first letter in each word is capitalized; for example, a key of "backup" becomes
        // "Backup".
        addErrorMessage(MessageFormat.format(
                strRes.getString("logging.0.error"),
                WordUtils.capitalize(taskType.getKey())
        ));
    }

    @Override
    public void addErrorMessage(String message) {
        // Every message is reported at error level; this class never creates any other issue
        // severity.
        Issue issue = Issue.error(message);
        issueCollector.handle(issue);
    }
}
