/*
 * A Runnable that drains an input stream line by line into an Output, so the stream can be emptied
 * on a separate thread. Read and close errors go to the logger, tagged with the type label,
 * instead of escaping run.
 */
package com.jalvelio.backup5.updater.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class OutputGobbler implements Runnable
{
    private final InputStream is;
    private final String type;
    private final Output output;
    private final Logger logger;


    public OutputGobbler(
            final InputStream is,
            final String type,
            final Output output,
            final Logger logger)
    {
        // output and logger are checked up front because run needs them for every line and every
        // error. is and type are not checked.
        if (output == null)
        {
            throw new IllegalArgumentException("output null");
        }
        if (logger == null)
        {
            throw new IllegalArgumentException("logger null");
        }

        this.is = is;
        this.type = type;
        this.output = output;
        this.logger = logger;
    }

    public void run()
    {
        try
        {
            BufferedReader br = null;
            try
            {
                // Without a charset argument, InputStreamReader decodes with the platform default
                // charset.
                br = new BufferedReader(new InputStreamReader(is));
                String line;
                // Blocks until the stream ends. Lines reach the Output without their line
                // terminators.
                while ((line = br.readLine()) != null)
                {
                    output.raw(line);
                }
            }
            finally
            {
                // Closing the reader also closes the wrapped stream.
                if (br != null)
                {
                    try
                    {
                        br.close();
                    }
                    catch (IOException ex)
                    {
                        logger.error(
                                "Could not close " + type + "output",
                                ex);
                    }
                }
            }
        }
        catch (IOException e)
        {
            // A read error ends draining early, and the rest of the stream is left unread.
            logger.error("Could not gobble " + type + " output", e);
        }
    }
}
