package com.jalvelio.orarman.interop;

/**
 * RMAN could not be run, or did not finish successfully.
 */
public class RmanInvokerException extends Exception {

	public RmanInvokerException(String message) {
		super(message);
	}

	public RmanInvokerException(Throwable cause) {
		super(cause);
	}
}
