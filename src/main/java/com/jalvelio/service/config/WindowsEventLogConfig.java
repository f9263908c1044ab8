package com.jalvelio.service.config;

import com.jalvelio.common.StringResource;
import com.jalvelio.event.win32.WindowsEventLogCapture;
import com.jalvelio.event.win32.WindowsEventLogCaptureSupplier;
import com.jalvelio.messages.eventlog.WindowsEventLogCaptureService;
import com.jalvelio.service.config.conditions.NotWindowsCondition;
import com.jalvelio.service.config.conditions.WindowsCondition;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

/**
 * Provides the capture of the Windows event log entries written while a backup runs. Only one of
 * the two beans is registered, depending on the operating system.
 */
@Configuration
public class WindowsEventLogConfig {

    @Bean
    @Conditional(WindowsCondition.class)
    public WindowsEventLogCaptureSupplier windowsEventLogCaptureSupplier(StringResource stringResource) {
        // Each backup opens its own capture of the event log, tracking from the backup's start.
        return () -> {
            WindowsEventLogCaptureService capture = new WindowsEventLogCaptureService(stringResource);
            capture.startTrack();
            return capture;
        };
    }

    @Bean
    @Conditional(NotWindowsCondition.class)
    public WindowsEventLogCaptureSupplier disabledEventLogCaptureSupplier() {
        // Elsewhere there is no event log to capture.
        return () -> WindowsEventLogCapture.DISABLED;
    }
}
