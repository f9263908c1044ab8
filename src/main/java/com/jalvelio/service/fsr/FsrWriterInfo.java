/*
 * Holds fixed VSS writer class ids: the ASR writer, where FsrSelections looks for the BCD
 * component, and the writers that applySelections always excludes.
 */
package com.jalvelio.service.fsr;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.UUID;

public class FsrWriterInfo
{
    private static final UUID PERFORMANCE_ID = UUID.fromString("462501a9-0bad-a1de-d29d-f335e7697882");
    private static final UUID TASK_SCHEDULER_ID = UUID.fromString("4eeed73a-d61d-61c8-2471-6b78f9f6dd8c");
    private static final UUID METADATA_ID = UUID.fromString("4d39e2e4-75df-b225-06df-5df6afffc99a");
    private static final UUID ASR_ID = UUID.fromString("442611fe-be00-0cbe-c45f-35a61a53589c");

    public static UUID getAsrWriterID()
    {
        return ASR_ID;
    }

    public static List<UUID> getWriterIDsToExclude()
    {
        // Returned as an immutable list, so callers cannot change the exclusion set.
        return ImmutableList.of(PERFORMANCE_ID, TASK_SCHEDULER_ID, METADATA_ID);
    }
}
