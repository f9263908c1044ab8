/*
 * Places the tasks location at the TASKS_DIR file name under the shared program data directory,
 * recomputing the path on each toPath call instead of caching it.
 */
package com.jalvelio.agentservice.locations;

import com.jalvelio.agentframework.rez.AppFile;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.service.locations.TasksLocation;

import java.nio.file.Path;

import org.springframework.stereotype.Component;

@Component
class LegacyTasksLocation implements TasksLocation {

    @Override
    public Path toPath() {
        return Files.getSharedProgramDataDir().toPath().resolve(AppFile.TASKS_DIR.getFilename());
    }
}
