package com.talrotro.exchange.check;

/**
 * The Exchange database checker could not be set up.
 */
public class ExchangeCheckerException extends Exception {

	public ExchangeCheckerException(String message) {
		super(message);
	}

	public ExchangeCheckerException(String message, Throwable cause) {
		super(message, cause);
	}
}
