/*
 * Immutable result of the database header check: the page size, the number of header pages, and
 * whether the native check reported an error, as filled in by
 * ExchangeDatabaseChecker.checkDatabaseHeader.
 */
package com.talrotro.exchange.check;

public class ExchangeDatabaseHeaderInfo {

	private final int pageSize;
	private final int numberOfHeaderPages;
	/**
	 * The checker sets this from a native value that is not equal to -1.
	 */
	private final boolean errorEncountered;

	public ExchangeDatabaseHeaderInfo(int pageSize, int numberOfHeaderPages, boolean errorEncountered) {
		this.pageSize = pageSize;
		this.numberOfHeaderPages = numberOfHeaderPages;
		this.errorEncountered = errorEncountered;
	}

	public int getPageSize() {
		return pageSize;
	}

	public int getNumberOfHeaderPages() {
		return numberOfHeaderPages;
	}

	public boolean isErrorEncountered() {
		return errorEncountered;
	}

	@Override
	public String toString() {
		return "ExchangeDatabaseHeaderInfo{" +
			"pageSize=" + pageSize +
			", numberOfHeaderPages=" + numberOfHeaderPages +
			", errorEncountered=" + errorEncountered +
			'}';
	}

}
