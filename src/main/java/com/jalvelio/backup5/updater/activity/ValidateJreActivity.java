/*
 * Checks that the Java executable at javaPath runs, by executing it with -version and requiring
 * exit code 0. A nonzero code, or an I/O or interrupt error during the run, is thrown to the
 * caller as an unchecked InvalidJavaException instead of being logged.
 */
package com.jalvelio.backup5.updater.activity;

import com.jalvelio.backup5.updater.util.ExecResult;
import com.jalvelio.backup5.updater.util.Logger;
import com.jalvelio.backup5.updater.util.Util;

import java.io.IOException;

public class ValidateJreActivity extends AbstractUpdaterActivity {

    private final String javaPath;

    public ValidateJreActivity(Logger logger, String javaPath) {
        super(logger);
        this.javaPath = javaPath;
    }

    @Override
    public void perform() {

        logger.info("Validating JRE");
        try {
            logger.info("Running " + javaPath + " -version");
            ExecResult result = Util.exec(logger, javaPath, "-version");
            // The message carries the exit code and the captured output so the failing JRE can be
            // diagnosed.
            if (result.getReturnCode() != 0) {
                throw new InvalidJavaException(
                        "Could not verify the JRE found at [" + javaPath + "].\n"
                        + "java -version returned exit code " + result.getReturnCode()
                        + ". Output as follows:\n" + result.getOutput());
            }
        } catch (IOException e) {
            // Only this fixed message is kept; the underlying exception is not attached as a
            // cause.
            throw new InvalidJavaException("Could not verify JRE");
        } catch (InterruptedException e) {
            throw new InvalidJavaException("Could not verify JRE");
        }
        logger.info("Basic JRE validation test passed");

    }

    /**
     * Unchecked, so perform can throw it without a throws clause.
     */
    static class InvalidJavaException extends RuntimeException {
        InvalidJavaException(String message) {
            super(message);
        }
    }
}
