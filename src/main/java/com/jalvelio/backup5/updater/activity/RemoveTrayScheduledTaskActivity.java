/*
 * Removes the scheduled tasks of each runner executable in the install directory through the
 * supplied UpdateToolkit. A failure is logged and the loop moves on to the next name.
 */
package com.jalvelio.backup5.updater.activity;

import com.jalvelio.backup5.updater.util.Logger;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

public class RemoveTrayScheduledTaskActivity extends AbstractUpdaterActivity {
    private final Configuration configuration;
    private final UpdateToolkit updateToolkit;

    public RemoveTrayScheduledTaskActivity(Logger logger, Configuration configuration, UpdateToolkit updateToolkit) {
        super(logger);
        this.configuration = configuration;
        this.updateToolkit = updateToolkit;
    }

    @Override
    public void perform() {
        for (String runnerExeName : configuration.getRunnerExeNames()) {
            // The executable path is the install directory's path joined with the bare runner
            // name.
            Path runnerExePath = Paths.get(configuration.getInstallDir().getPath(), runnerExeName);
            try {
                updateToolkit.removeScheduledTasks(runnerExePath);
            } catch (Exception ex) {
                logger.error("Could not remove scheduled task for " + runnerExeName, ex);
            }
        }
    }

    /**
     * The caller supplies both dependencies, so the install directory, the runner names and the
     * task removal are all decided outside this class.
     */
    public interface Configuration {
        File getInstallDir();

        String[] getRunnerExeNames();
    }

    public interface UpdateToolkit {
        void removeScheduledTasks(Path file) throws Exception;
    }
}
