/*
 * Forwards task messages to WindowsEventLogService as events; account info is ignored and close
 * holds no resources.
 */
package com.jalvelio.messages.eventlog;

import com.jalvelio.messages.TaskEventId;
import com.jalvelio.messages.TaskLevelId;
import com.jalvelio.messages.TaskMessenger;

public class WindowsEventLogMessenger implements TaskMessenger {

    private final WindowsEventLogService logService;

    public WindowsEventLogMessenger(WindowsEventLogService logService) {
        this.logService = logService;
    }


    @Override
    public void setAccountInfo(String group, String name) {
        // do nothing
    }

    @Override
    public void setMessage(TaskLevelId level, TaskEventId eventId, String key, String... arguments) {
        // Only the level and event id are logged; the key and arguments are dropped, so no message
        // text reaches the log.
        logService.logEvent(level, eventId);
    }

    @Override
    public void close() {
        // nothing to close
    }
}
