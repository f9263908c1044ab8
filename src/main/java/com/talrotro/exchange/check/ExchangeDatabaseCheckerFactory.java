package com.talrotro.exchange.check;

/**
 * Creates checkers once the Exchange libraries are loaded.
 */
class ExchangeDatabaseCheckerFactory {

	ExchangeDatabaseChecker create() {
		return new ExchangeDatabaseChecker(new CheckSGFiles(), new ExchangeDatabaseBufferFactory());
	}
}
