package com.jalvelio.dto.tasks;

import com.jalvelio.common.StringResource;

import java.util.Locale;

public enum TaskProgressStage {
    PREPARING, ESTIMATION, HASHING, PROCESSING, FINALIZATION, RESTORING;

    /** The localised status line for this stage, e.g. key "task.progress.stage.processing". */
    public String getMessage(StringResource strRes) {
        return strRes.getString("task.progress.stage." + name().toLowerCase(Locale.ROOT));
    }
}
