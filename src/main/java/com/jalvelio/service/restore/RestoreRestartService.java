package com.jalvelio.service.restore;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Restarts the computer after a restore that replaced items in use, such as system files, which
 * are only put in place when the computer starts again.
 */
@Component
public class RestoreRestartService {
    /**
     * Resource key of the restart message; it takes the grace period in seconds.
     */
    static final String RESTART_MESSAGE_KEY = "restore.restart.in.0.seconds";

    /**
     * Starts the restart of the computer.
     */
    public interface RestartInitiator {
        /**
         * Whether the restart was started.
         */
        boolean initiate(String messageKey);
    }

    /**
     * Marked by the restore when an item can only be put in place at the next start.
     */
    public static class Token {
        private volatile boolean restartRequired;

        public void restartRequired() {
            restartRequired = true;
        }

        public boolean isRestartRequired() {
            return restartRequired;
        }
    }

    private final RestartInitiator restartInitiator;

    @Autowired
    public RestoreRestartService(RestartInitiator restartInitiator) {
        this.restartInitiator = restartInitiator;
    }

    /**
     * @param restart whether the restore may restart the computer itself; otherwise a needed
     *                restart is only reported
     */
    public RestartManager createManager(boolean restart) {
        return new RestartManager(restart);
    }

    /**
     * The restart of one restore.
     */
    public class RestartManager {
        private final boolean restartAllowed;
        private final Token token = new Token();
        private volatile boolean rebootInitiated;

        private RestartManager(boolean restartAllowed) {
            this.restartAllowed = restartAllowed;
        }

        public Token getToken() {
            return token;
        }

        /**
         * Called once the restore has ended.
         */
        public void restartIfRequired() {
            if (restartAllowed && token.isRestartRequired()) {
                rebootInitiated = restartInitiator.initiate(RESTART_MESSAGE_KEY);
            }
        }

        public boolean isRebootRequired() {
            return token.isRestartRequired();
        }

        public boolean isRebootInitiated() {
            return rebootInitiated;
        }
    }
}
