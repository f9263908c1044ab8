package com.jalvelio.orarman.interop;

/**
 * RMAN ran but ended with a non-zero exit code.
 */
public class RmanNonZeroExitCodeException extends RmanInvokerException {
	private final int exitCode;

	public RmanNonZeroExitCodeException(int exitCode) {
		super("RMAN exited with code " + exitCode);
		this.exitCode = exitCode;
	}

	public int getExitCode() {
		return exitCode;
	}
}
