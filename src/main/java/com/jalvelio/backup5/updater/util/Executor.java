/*
 * Runs a command given as separate arguments and returns its ExecResult.
 */
package com.jalvelio.backup5.updater.util;

import java.io.IOException;

public interface Executor
{
    ExecResult exec(Logger logger, String... command)
              throws IOException, InterruptedException;
}
