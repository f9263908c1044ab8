package com.talrotro.exchange.check;

import com.jalvelio.common.StringResource;

/**
 * Exchange is not installed on this host, so its databases cannot be checked.
 */
public class ExchangeNotInstalledException extends RuntimeException {

	public ExchangeNotInstalledException(StringResource strRes) {
		super(strRes.getString("exchange.not.installed"));
	}
}
