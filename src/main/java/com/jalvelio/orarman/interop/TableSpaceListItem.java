/*
 * Holds one row of dba_tablespaces as an immutable value: the constructor sets all five columns
 * once, and the getters only read them back.
 */
package com.jalvelio.orarman.interop;

/**
 * One row of dba_tablespaces.
 */
public class TableSpaceListItem {
	private final String name;
	private final String status;
	private final String contents;
	private final String allocationType;
	/**
	 * The LOGGING column arrives already turned into a boolean; no text form of it is kept.
	 */
	private final boolean logging;

	public TableSpaceListItem(String name, String status, String contents, String allocationType, boolean logging) {
		this.name = name;
		this.status = status;
		this.contents = contents;
		this.allocationType = allocationType;
		this.logging = logging;
	}

	public String getName() {
		return name;
	}

	public String getStatus() {
		return status;
	}

	public String getContents() {
		return contents;
	}

	public String getAllocationType() {
		return allocationType;
	}

	public boolean isLogging() {
		return logging;
	}
}
