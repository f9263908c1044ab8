package com.jalvelio.systemstate;

import com.jalvelio.service.config.conditions.NotWindowsCondition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

/**
 * Removes what earlier system state backups and restores left behind on the host.
 */
public interface SystemStateCleanupService {

    void cleanup();

    /**
     * Hosts other than Windows have no system state, so nothing is ever left to remove.
     */
    @Component
    @Conditional(NotWindowsCondition.class)
    class NoSystemState implements SystemStateCleanupService {
        private static final Logger LOGGER = LoggerFactory.getLogger(NoSystemState.class);

        @Override
        public void cleanup() {
            LOGGER.debug("No system state on this host; nothing to clean up");
        }
    }
}
