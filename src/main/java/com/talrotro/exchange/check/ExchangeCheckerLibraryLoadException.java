package com.talrotro.exchange.check;

import com.jalvelio.common.StringResource;

/**
 * A library the checker needs could not be loaded.
 */
public class ExchangeCheckerLibraryLoadException extends ExchangeCheckerException {

	public ExchangeCheckerLibraryLoadException(StringResource strRes, String libraryPath, Throwable cause) {
		super(strRes.format("exchange.checker.could.not.load.library.0", libraryPath), cause);
	}
}
