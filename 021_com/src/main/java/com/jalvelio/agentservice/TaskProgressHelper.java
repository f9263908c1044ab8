package com.jalvelio.agentservice;

import com.jalvelio.ProgressWithStatus;
import com.jalvelio.cloud.RetryStatus;
import com.jalvelio.common.StringResource;
import com.jalvelio.dto.tasks.TaskStatusType;

import java.util.concurrent.atomic.AtomicReference;

public class TaskProgressHelper
{
    private final StringResource strRes;
    private final RetryStatus retryStatus;
    private final AtomicReference<String> statusText;

    public TaskProgressHelper(StringResource strRes, RetryStatus retryStatus, AtomicReference<String> statusText)
    {
        this.strRes = strRes;
        this.retryStatus = retryStatus;
        this.statusText = statusText;
    }

    /**
     * A retry in progress overrides any stored text. With neither present, this returns an empty
     * string, never null.
     */
    public String getStatusText()
    {
        String message = statusText.get();
        if (retryStatus.isRetrying())
        {
            return strRes.getString("retrying");
        }
        else if (message != null)
        {
            return message;
        }
        else
        {
            return "";
        }
    }

    /**
     * Maps progress states to task status types. Any state without a case, including one added
     * later, throws IllegalStateException.
     */
    public TaskStatusType getStatusType(ProgressWithStatus<?> status)
    {
        switch (status.getStatus())
        {
            case PENDING:
                return TaskStatusType.QUEUED;
            case BUSY:
                return TaskStatusType.ACTIVE;
            case DONE:
                return TaskStatusType.COMPLETED;
        }
        throw new IllegalStateException("unknown progress status: " + status.getStatus());
    }
}
