package com.jalvelio.ui;

import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;

import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports a failure that stops the UI from starting: to the log once logging is configured, to
 * standard error before that, and to the user in a dialog when a display is available.
 */
public final class UiFatalErrorHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger("Startup");

    private UiFatalErrorHandler() {
    }

    /**
     * For failures before logging is configured.
     */
    public static void handleEarlyStartupException(Throwable throwable) {
        System.err.println("Startup failed");
        throwable.printStackTrace();
        showError(throwable);
    }

    public static void handleStartupException(Throwable throwable) {
        LOGGER.error("Startup failed", throwable);
        showError(throwable);
    }

    /** Shows the cause that says what went wrong, not the exceptions that wrap it (e.g. Spring's). */
    private static void showError(Throwable failure) {
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        Throwable throwable = Iterables.tryFind(Throwables.getCausalChain(failure), StartupFailedException.class::isInstance)
                .or(Throwables.getRootCause(failure));
        String message = throwable.getMessage() != null ? throwable.getMessage() : throwable.toString();
        if (throwable instanceof StartupFailedException) {
            message = message + " (" + ((StartupFailedException) throwable).getKey() + ")";
        }
        JOptionPane.showMessageDialog(null, "The program could not start:\n" + message, "Startup failed",
                JOptionPane.ERROR_MESSAGE);
    }
}
