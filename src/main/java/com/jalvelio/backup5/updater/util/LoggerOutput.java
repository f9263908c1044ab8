/*
 * Adapts Output to a Logger by writing each raw text as an info entry.
 */
package com.jalvelio.backup5.updater.util;

public class LoggerOutput implements Output
{
    private final Logger logger;

    public LoggerOutput(final Logger logger)
    {
        this.logger = logger;
    }

    public void raw(String text)
    {
        logger.info(text);
    }
}
