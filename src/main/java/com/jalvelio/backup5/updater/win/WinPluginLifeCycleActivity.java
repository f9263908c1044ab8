/*
 * Runs the numbered plugin batch scripts found in the install directory one at a time, each
 * through the interpreter named by %comspec%, waiting for each to finish. For uninitialisation, /u
 * is passed to every script. Each script's stdout and stderr are streamed to the logger. A failing
 * script is logged and does not stop the rest.
 */
package com.jalvelio.backup5.updater.win;

import com.jalvelio.backup5.updater.activity.AbstractUpdaterActivity;
import com.jalvelio.backup5.updater.util.Logger;
import com.jalvelio.backup5.updater.util.LoggerOutput;
import com.jalvelio.backup5.updater.util.OutputGobbler;
import com.jalvelio.backup5.updater.util.Util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Runs the numbered plugin batch scripts (e.g. 1u.bat) in the install directory to initialise or uninitialise plugins.
 */
public class WinPluginLifeCycleActivity extends AbstractUpdaterActivity
{
    public static enum Action
    {
        INIT,
        UNINIT;
    }

    /**
     * INIT maps to true; any other action maps to false.
     */
    private final boolean init;

    public WinPluginLifeCycleActivity(final Logger logger, final Action action)
    {
        super(logger);
        this.init = (action == Action.INIT);
    }

    @Override
    public void perform()
    {
        runPluginInitBatchFiles(this.init);
    }

    @SuppressWarnings("BooleanParameter")
    private void runPluginInitBatchFiles(final boolean init)
    {
        this.logger.info("Running plugin " + (init
                ? ""
                : "un") + "initialization scripts");

        String prefix = Util.resolveEnvStrTemplate("%comspec%");
        // If the result is empty, or the template comes back unchanged, the method stops before
        // any script runs.
        if (!Util.hasLength(prefix) || "%comspec%".equals(prefix)) {
            this.logger.error("Problem obtaining comspec");
            return;
        }
        else {
            prefix = prefix + " /c ";
            // Scripts run in the order File.list returns, which is not guaranteed to be sorted.
            for (final String s : getLocations().getInstallDir().list(new FilenameFilter() {
                @Override
                public boolean accept(final File dir, final String name)
                {
                    try {
                        // Accepts names ending in u.bat whose text before the first 'u' is a
                        // positive integer. For example, "1u.bat" parses to 1 and is accepted, and
                        // "0u.bat" is rejected. "setupu.bat" throws while parsing "set", is logged
                        // and is rejected.
                        return (name.endsWith("u.bat") && Integer.valueOf(name.substring(0, name.indexOf("u"))) > 0);
                    }
                    catch (final Exception e) {
                        WinPluginLifeCycleActivity.this.logger.error("Could not parse update file name", e);
                        return false;
                    }
                }
            })) {
                final String executable = prefix + s + (init
                        ? ""
                        : " /u");
                try {
                    final Process process = Runtime.getRuntime().exec(executable);
                    this.logger.info("Executing [" + executable + "]");
                    final Thread stdoutThread = new Thread(
                            new OutputGobbler(process.getInputStream(), "STDOUT", new LoggerOutput(this.logger), this.logger),
                            "STDOUT Consumer"
                    );
                    final Thread stderrThread = new Thread(
                            new OutputGobbler(process.getErrorStream(), "STDERR", new LoggerOutput(this.logger), this.logger),
                            "STDERR Consumer"
                    );

                    // The gobblers start before waiting so the script cannot stall on a full
                    // output pipe; stdin is closed because the script gets no input.
                    stdoutThread.start();
                    stderrThread.start();
                    process.getOutputStream().close();

                    final int exitCode = process.waitFor();

                    // Joining after exit makes sure all of the script's output is logged before
                    // its exit code.
                    stdoutThread.join();
                    stderrThread.join();
                    if (exitCode == 0) {
                        this.logger.info("Exit code = " + exitCode);
                    }
                    else {
                        this.logger.error("Exit code = " + exitCode);
                    }
                }
                catch (final Exception e) {
                    // Any failure for this script is logged, and the loop moves on to the next
                    // one.
                    this.logger.error("Could not run plugin script: " + s, e);
                }
            }
        }
    }
}
