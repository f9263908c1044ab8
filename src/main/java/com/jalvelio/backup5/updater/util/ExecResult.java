package com.jalvelio.backup5.updater.util;

/**
 * The outcome of a finished child process: its command line, its collected output and its exit
 * code.
 */
public class ExecResult
{
    private final String command;
    private final String output;
    private final int returnCode;

    public ExecResult(final String command, final String output, final int returnCode)
    {
        this.command = command;
        this.output = output;
        this.returnCode = returnCode;
    }

    public String getCommand()
    {
        return command;
    }

    public String getOutput()
    {
        return output;
    }

    public int getReturnCode()
    {
        return returnCode;
    }

    @Override
    public String toString()
    {
        return "'" + command + "' exited with " + returnCode;
    }
}
