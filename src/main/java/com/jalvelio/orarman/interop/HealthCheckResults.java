package com.jalvelio.orarman.interop;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The outcome of an Oracle database health check: whether RMAN could run against the database,
 * and whether a network (TNS) connection to it could be made.
 */
public class HealthCheckResults {

	/**
	 * One test's outcome, with the output or error text that explains it.
	 */
	public static class Result {
		private final boolean success;
		private final String message;

		public Result(boolean success, String message) {
			this.success = success;
			this.message = message;
		}

		@JsonProperty("success")
		public boolean isSuccess() {
			return success;
		}

		@JsonProperty("message")
		public String getMessage() {
			return message;
		}
	}

	private final Result rmanTest;
	private final Result netConnectionTest;

	public HealthCheckResults(Result rmanTest, Result netConnectionTest) {
		this.rmanTest = rmanTest;
		this.netConnectionTest = netConnectionTest;
	}

	@JsonProperty("rmanTest")
	public Result getRmanTest() {
		return rmanTest;
	}

	@JsonProperty("netConnectionTest")
	public Result getNetConnectionTest() {
		return netConnectionTest;
	}
}
