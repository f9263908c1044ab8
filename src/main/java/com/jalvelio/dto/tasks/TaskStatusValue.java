package com.jalvelio.dto.tasks;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Progress of a running task. The JSON names the concrete class in "type", so a client reading a TaskStatus gets the subclass back.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(AnalysisProgress.class),
        @JsonSubTypes.Type(BackupProgress.class),
        @JsonSubTypes.Type(CleanupProgress.class),
        @JsonSubTypes.Type(ContingencyPlanProgress.class),
        @JsonSubTypes.Type(LogDeletionProgress.class),
        @JsonSubTypes.Type(RestartProgress.class),
        @JsonSubTypes.Type(RestoreProgress.class),
        @JsonSubTypes.Type(RestoreSourcePreparationProgress.class),
        @JsonSubTypes.Type(RollupProgress.class),
        @JsonSubTypes.Type(SizeCalcProgress.class),
        @JsonSubTypes.Type(SummaryProgress.class),
        @JsonSubTypes.Type(UpdateCheckProgress.class),
        @JsonSubTypes.Type(TaskStatusCompoundProgress.class),
        @JsonSubTypes.Type(TaskStatusGenericProgress.class)
})
public abstract class TaskStatusValue {
}
