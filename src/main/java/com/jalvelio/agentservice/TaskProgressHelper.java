/*
 * Turns task progress state into status reporting values: the text to show, its level taken from
 * the stored StatusText, and a TaskStatusType mapped from a progress status. The text comes from a
 * fixed priority order over retry state, stored message and current stage.
 */
package com.jalvelio.agentservice;

import com.jalvelio.ProgressWithStatus;
import com.jalvelio.cloud.RetryStatus;
import com.jalvelio.common.StatusLevel;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.StringResource;
import com.jalvelio.dto.tasks.TaskProgressStageInfo;
import com.jalvelio.dto.tasks.TaskStatusType;

public class TaskProgressHelper
{
    private final StringResource strRes;
    private final RetryStatus retryStatus;
    private final StatusText statusText;

    public TaskProgressHelper(StringResource strRes, RetryStatus retryStatus, StatusText statusText)
    {
        this.strRes = strRes;
        this.retryStatus = retryStatus;
        this.statusText = statusText;
    }

    /**
     * A retry in progress overrides any stored text. With neither present, this returns the
     * current stage's text, or an empty string when no stage is set; never null.
     */
    public String getStatusText(TaskProgressStageInfo stageInfo)
    {
        // Read before the retry check, but only used when no retry is in progress.
        String message = statusText.get();
        if (retryStatus.isRetrying())
        {
            return strRes.getString("retrying");
        }
        else if (message != null)
        {
            return message;
        }
        else if (stageInfo != null && stageInfo.getStage() != null)
        {
            return stageInfo.getStage().getMessage(strRes);
        }
        else
        {
            return "";
        }
    }

    /**
     * The level comes from StatusText even while a retry overrides the text.
     */
    public StatusLevel getStatusTextLevel()
    {
        return statusText.getLevel();
    }

    public TaskStatusType getStatusType(ProgressWithStatus<?> status)
    {
        // PENDING maps to QUEUED, BUSY to ACTIVE and DONE to COMPLETED; a status with no case here
        // falls through to the exception, and a null status makes the switch throw
        // NullPointerException.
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
