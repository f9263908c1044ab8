package com.jalvelio.backup5.updater.util;

/**
 * The updater's own log. Messages take {@link java.text.MessageFormat} patterns, so "{0}" is the
 * first argument and "''" a single quote.
 */
public interface Logger
{
    void debug(String message, Object... args);

    void debug(String message, Throwable t);

    void info(String message, Object... args);

    void info(String message, Throwable t);

    void warn(String message, Object... args);

    void warn(String message, Throwable t);

    void error(String message, Object... args);

    void error(String message, Throwable t);
}
