/*
 * Formats each log call's message, then writes it under a lock on the writer. Each call gives one
 * line with a timestamp, level, thread name and message, followed by any stack trace, and ends
 * with a flush. close takes the same lock, so it cannot cut into a message being written.
 */
package com.jalvelio.backup5.updater.util;

import java.io.Closeable;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes each message as one time-stamped line to a {@link PrintWriter}, followed by the stack
 * trace of a given throwable, and flushes after every message.
 */
public class PrintLogger implements Logger, Closeable
{
    private final PrintWriter writer;

    public PrintLogger(final PrintWriter writer)
    {
        // Rejecting null here means log never has to check the writer.
        if (writer == null)
        {
            throw new IllegalArgumentException("writer null");
        }
        this.writer = writer;
    }

    @Override
    public void debug(String message, Object... args)
    {
        log("DEBUG", format(message, args), null);
    }

    @Override
    public void debug(String message, Throwable t)
    {
        // The Throwable overloads skip formatting, so their message is printed literally, braces
        // and quotes included.
        log("DEBUG", message, t);
    }

    @Override
    public void info(String message, Object... args)
    {
        log("INFO", format(message, args), null);
    }

    @Override
    public void info(String message, Throwable t)
    {
        log("INFO", message, t);
    }

    @Override
    public void warn(String message, Object... args)
    {
        log("WARN", format(message, args), null);
    }

    @Override
    public void warn(String message, Throwable t)
    {
        log("WARN", message, t);
    }

    @Override
    public void error(String message, Object... args)
    {
        log("ERROR", format(message, args), null);
    }

    @Override
    public void error(String message, Throwable t)
    {
        log("ERROR", message, t);
    }

    @Override
    public void close()
    {
        // Holding the writer's lock, as log does, keeps close from running in the middle of a
        // message.
        synchronized (writer)
        {
            writer.close();
        }
    }

    /**
     * Without arguments the message is taken as it is, so a message holding braces or quotes is
     * not mangled.
     */
    private static String format(String message, Object... args)
    {
        if (args == null || args.length == 0)
        {
            return message;
        }
        try
        {
            // MessageFormat takes "{0}" as the first argument and a doubled quote as one quote.
            return MessageFormat.format(message, args);
        }
        catch (IllegalArgumentException ex)
        {
            // A malformed pattern, such as an unclosed brace, falls back to the raw message, so a
            // logging call never throws.
            return message;
        }
    }

    private void log(String level, String message, Throwable t)
    {
        // A new SimpleDateFormat for each call, made outside the lock, because one instance must
        // not be shared between threads.
        final String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        synchronized (writer)
        {
            writer.println(timestamp + " " + level + " [" + Thread.currentThread().getName() + "] " + message);
            if (t != null)
            {
                // The stack trace is printed inside the same lock, so lines from other threads
                // cannot land between the message and its trace.
                t.printStackTrace(writer);
            }
            // Flushing each message keeps the log complete on disk even if the process dies right
            // after.
            writer.flush();
        }
    }
}
