/*
 * Combines a list of task log configurations into one: attaching, closing and the attached check
 * fan out to every member, while the in-memory log comes from the first member only. The branded
 * application title is logged at INFO only after every member has been attached, so it is written
 * once the members' outputs are in place.
 */
package com.jalvelio.agentservice.logging;

import com.jalvelio.common.Runnables;
import com.jalvelio.common.brand.BrandedApplicationInfo;
import com.jalvelio.service.tasks.TaskLog;
import com.jalvelio.service.tasks.TaskLogConfiguration;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationInfoTaskLogConfiguration implements TaskLogConfiguration {

    private static final Logger LOGGER = LoggerFactory.getLogger(ApplicationInfoTaskLogConfiguration.class);

    private final BrandedApplicationInfo brandedApplicationInfo;

    private final List<TaskLogConfiguration> configurations;

    public ApplicationInfoTaskLogConfiguration(final BrandedApplicationInfo brandedApplicationInfo,
                                               final List<TaskLogConfiguration> configurations) {

        this.brandedApplicationInfo = brandedApplicationInfo;
        this.configurations = configurations;
    }

    @Override
    public TaskLog getMemoryLog() {

        // With an empty list there is no first member, so an empty TaskLog is returned instead of
        // failing.
        return configurations.stream()
                             .findFirst()
                             .map(TaskLogConfiguration::getMemoryLog)
                             .orElseGet(TaskLog::empty);
    }

    @Override
    public void attach(final long date) {

        for (final TaskLogConfiguration configuration : configurations) {
            configuration.attach(date);
        }

        LOGGER.info(brandedApplicationInfo.getTitle());
    }

    @Override
    public boolean isAttached() {

        // allMatch is true for an empty stream, so a configuration with no members reports itself
        // attached.
        return configurations.stream().allMatch(TaskLogConfiguration::isAttached);
    }

    @Override
    public void close() {

        // Each member is turned into its own close runnable, and all of them are handed to
        // Runnables.runAll together.
        Runnables.runAll(configurations, c -> c::close);
    }
}
