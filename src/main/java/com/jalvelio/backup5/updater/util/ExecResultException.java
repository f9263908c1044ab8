/*
 * Checked exception whose message carries an ExecResult's return code, followed by its output when
 * that output is non-empty.
 */
package com.jalvelio.backup5.updater.util;

public class ExecResultException extends Exception
{
    public ExecResultException(final ExecResult execResult)
    {
        super(createMessageFrom(execResult));
    }

    private static String createMessageFrom(final ExecResult execResult)
    {
        String msg = String.format(
                "Updater Toolkit execution failed with code %d",
                execResult.getReturnCode());
        final String output = execResult.getOutput();
        // For example, code 2 with output "boom" gives "... with code 2: boom". Null or empty
        // output leaves the message ending at the code.
        if (output != null && !output.isEmpty())
        {
            msg = msg.concat(String.format(": %s", output));
        }

        return msg;
    }
}
