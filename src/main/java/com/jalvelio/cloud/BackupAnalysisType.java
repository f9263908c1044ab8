/*
 * Outcome codes for analyses, success 1, failure 2 and cancellation 3, used for both backup and
 * restore reports.
 */
package com.jalvelio.cloud;

enum BackupAnalysisType
{
	SUCCESS(1),
	FAILED(2),
	CANCELLED(3);

	private final int code;

	BackupAnalysisType(final int code)
	{
		this.code = code;
	}

	public int getCode()
	{
		return this.code;
	}
}
