/*
 * Base class for a single updater step, which subclasses implement through perform(). The logger
 * is fixed at construction, while the install locations and the executor are injected through
 * setters afterwards, so those setters must run before perform reads them. The two command helpers
 * log the step, run an external process through Util.exec and return its output on exit code 0.
 * Every other outcome becomes a RuntimeException whose message names the step.
 */
package com.jalvelio.backup5.updater.activity;

import com.jalvelio.backup5.updater.AppLocations;
import com.jalvelio.backup5.updater.util.ExecResult;
import com.jalvelio.backup5.updater.util.Logger;
import com.jalvelio.backup5.updater.util.Util;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public abstract class AbstractUpdaterActivity {

	/**
	 * Null until setLocations is called; subclasses read it through getLocations.
	 */
	private AppLocations locations;
	protected final Logger logger;
	protected ActivityExecutor activityExecutor;

	public final void setLocations(AppLocations locations) {
		this.locations = locations;
	}

	public void setActivityExecutor(ActivityExecutor activityExecutor) {
		this.activityExecutor = activityExecutor;
	}

	protected AppLocations getLocations() {
		return this.locations;
	}

	public AbstractUpdaterActivity(Logger logger) {
		this.logger = logger;
	}

	/**
	 * Runs cmd through /bin/sh -c, so the shell parses it and any pipes, redirections or quoting
	 * in cmd take effect.
	 */
	protected final String invokeShellCommand(String action, String cmd) {
		try {
			this.logger.info(action);
			this.logger.info("Executing shell command: " + cmd);
			ExecResult result = Util.exec(logger, "/bin/sh", "-c", cmd);
			if (result.getReturnCode() != 0) {
				throw new RuntimeException(String.format("Error code %d returned while %s.", result.getReturnCode(), action));
			}
			return result.getOutput();
		} catch (InterruptedIOException e) {
			Thread.currentThread().interrupt();
			throw new RuntimeException(String.format("Interrupted while %s.", action), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RuntimeException(String.format("Interrupted while %s.", action), e);
		} catch (IOException e) {
			throw new RuntimeException("Could not perform " + action, e);
		}
	}

	protected final String invokeCommand(String action, String... cmd) {
		try {
			this.logger.info(action);
			// The arguments are joined with spaces only for the log; Util.exec receives them as
			// separate elements, with no shell parsing.
			this.logger.info("Executing command: " + Stream.of(cmd).collect(Collectors.joining(" ")));
			ExecResult result = Util.exec(logger, cmd);
			if (result.getReturnCode() != 0) {
				throw new RuntimeException(String.format("Error code %d returned while %s.", result.getReturnCode(), action));
			}
			return result.getOutput();
		} catch (InterruptedIOException e) {
			Thread.currentThread().interrupt();
			throw new RuntimeException(String.format("Interrupted while %s.", action), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RuntimeException(String.format("Interrupted while %s.", action), e);
		} catch (IOException e) {
			throw new RuntimeException("Could not perform " + action, e);
		}
	}

	public abstract void perform();
}
