package com.talrotro.exchange.check;

/**
 * What the checker found wrong with a database page. Filled in by the native checker.
 */
public class PageInfo {
	private final boolean correctableError;

	public PageInfo(boolean correctableError) {
		this.correctableError = correctableError;
	}

	/**
	 * Whether the corruption can be corrected from the page's own checksum.
	 */
	public boolean isCorrectableError() {
		return correctableError;
	}
}
