/*
 * Creates a PrintLogger that writes to Update<timestamp>.log in the log directory, creating the
 * directory first if needed.
 */
package com.jalvelio.backup5.updater.util;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

public class LoggerFactory
{
    private final File logDir;
    private final String updateTimestamp;


    public LoggerFactory(final File logDir, final String updateTimestamp)
    {
        this.logDir = logDir;
        this.updateTimestamp = updateTimestamp;
    }


    public Logger createLogger() throws Exception
    {
        if (!logDir.exists())
        {
            // A failed mkdirs is only printed to standard output. Opening the log file below may
            // then fail, and that exception leaves createLogger.
            if (!logDir.mkdirs())
            {
                System.out.println("Failed create logs directory: " + logDir.getPath());
            }
        }

        final File logFile = new File(logDir, "Update" + updateTimestamp + ".log");
        // For example, timestamp 123 gives Update123.log. FileWriter overwrites an existing file
        // with that name.
        return new PrintLogger(new PrintWriter(new FileWriter(logFile)));
    }
}
