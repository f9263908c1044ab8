package com.jalvelio.service.config;

import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.event.win32.WindowsEventLogCapture;
import com.jalvelio.settings.SettingStore;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.springframework.stereotype.Component;

/**
 * After a backup that used VSS, writes the Windows event log entries recorded during the backup to
 * the backup's log, where VSS writers report their errors.
 */
@Component
public class VssErrorCheckingService {

    /**
     * @param vssEnabled read only here, so the check follows the backup's final configuration
     */
    public void check(SettingStore settingStore, Supplier<Boolean> vssEnabled, WindowsEventLogCapture capture,
                      Logger logger, IssueHandler issueHandler) {
        if (!vssEnabled.get()) {
            return;
        }
        capture.endTrack();
        logger.debug("Checking the event log for VSS errors");
        capture.capture();
    }
}
