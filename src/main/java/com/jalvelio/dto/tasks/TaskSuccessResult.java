/*
 * Base of every task success result: it holds the start time and duration that all subtypes share.
 * The annotations write the simple class name into a "type" property, and on reading, Jackson
 * picks the subclass from that tag.
 */
package com.jalvelio.dto.tasks;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Result of a task that succeeded. The JSON names the concrete class in "type", so a client reading a TaskResult gets the subclass back.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
        // A subclass must appear in this list to be read back from JSON; with Id.NAME and no
        // explicit name, its tag is its simple class name, for example "RollupSuccess".
        @JsonSubTypes.Type(AccountPasswordSuccess.class),
        @JsonSubTypes.Type(AnalysisSuccess.class),
        @JsonSubTypes.Type(BackupSuccess.class),
        @JsonSubTypes.Type(ChangeAccountPasswordSuccess.class),
        @JsonSubTypes.Type(ChangeEncryptionKeySuccess.class),
        @JsonSubTypes.Type(CleanupSuccess.class),
        @JsonSubTypes.Type(ConnectAccountSuccess.class),
        @JsonSubTypes.Type(ContingencyPlanSuccess.class),
        @JsonSubTypes.Type(CreateAccountSuccess.class),
        @JsonSubTypes.Type(GenericServiceTaskSuccess.class),
        @JsonSubTypes.Type(GetBackupDatesSuccess.class),
        @JsonSubTypes.Type(LogDeletionSuccess.class),
        @JsonSubTypes.Type(ReconnectAccountSuccess.class),
        @JsonSubTypes.Type(RestartSuccess.class),
        @JsonSubTypes.Type(RestoreSourcePreparationSuccess.class),
        @JsonSubTypes.Type(RestoreSuccess.class),
        @JsonSubTypes.Type(RetrieveSettingsSuccess.class),
        @JsonSubTypes.Type(RollupSuccess.class),
        @JsonSubTypes.Type(ScanAnalysisSuccess.class),
        @JsonSubTypes.Type(SizeCalcSuccess.class),
        @JsonSubTypes.Type(SummarySuccess.class),
        @JsonSubTypes.Type(UpdateCheckSuccess.class),
        @JsonSubTypes.Type(RestoreCheckResult.class)
})
public abstract class TaskSuccessResult {

    // These two fields are inherited by every subtype; the end time follows as started + duration,
    // for example 1000 + 250 = 1250.
    private long started;
    private long duration;

    /** Start of the task in epoch milliseconds. */
    public long getStarted() {
        return started;
    }

    public void setStarted(long started) {
        this.started = started;
    }

    /** Run time in milliseconds. */
    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
