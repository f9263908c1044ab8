/*
 * Holds the injected string resource and application info, and turns them into a task log header
 * whenever a task asks for one.
 */
package com.jalvelio.service.tasks;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.app.ApplicationInfoLogger;
import com.jalvelio.shared.app.ApplicationInfo;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Writes the application and host details at the head of a task's log.
 */
@Component
public class TaskInfoLogger {
    private final StringResource strRes;
    private final ApplicationInfo applicationInfo;

    @Autowired
    public TaskInfoLogger(StringResource strRes, ApplicationInfo applicationInfo) {
        this.strRes = strRes;
        this.applicationInfo = applicationInfo;
    }

    public void logHeaderInfo(Logger logger) {
        // Each call builds a new ApplicationInfoLogger, named by the formatted
        // "service.application.name" text, which writes the injected application info to the given
        // logger.
        new ApplicationInfoLogger(strRes, strRes.format("service.application.name")).log(logger, applicationInfo);
    }
}
