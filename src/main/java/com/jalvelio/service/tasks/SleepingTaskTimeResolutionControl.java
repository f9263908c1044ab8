package com.jalvelio.service.tasks;

import com.jalvelio.common.thread.ThreadControl;
import com.jalvelio.common.time.TimeService;

/**
 * Lets one task start per time slice, making later ones sleep until the slice has passed; the
 * sleeping is the agent service's own time resolution control.
 */
public class SleepingTaskTimeResolutionControl extends com.jalvelio.agentservice.tasks.TaskTimeResolutionControl
        implements TaskTimeResolutionControl {

    public SleepingTaskTimeResolutionControl(TimeService timeService, ThreadControl threadControl, long resolutionInMillis) {
        super(timeService, threadControl, resolutionInMillis);
    }
}
