/*
 * Holds one backup session's identifiers, start and end times, status and elapsed seconds as
 * read-only values. The fields are package-private and have no setters, so only code in this
 * package, or reflection, can fill them. Times stay unparsed strings.
 */
package com.jalvelio.orarman.interop;

public class BackupJobDetails {
	String sessionKey;
	String sessionRecId;
	String sessionStamp;
	String startTime;
	String endTime;
	String status;
	double elapsedSeconds;

	public String getSessionKey() {
		return sessionKey;
	}

	public String getSessionRecId() {
		return sessionRecId;
	}

	public String getSessionStamp() {
		return sessionStamp;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public String getStatus() {
		return status;
	}

	public double getElapsedSeconds() {
		return elapsedSeconds;
	}

	@Override
	public String toString() {
		// String fields are shown in single quotes and elapsedSeconds is shown bare, so a null
		// string prints as 'null'.
		return "BackupJobDetails{" + "sessionKey='" + sessionKey + '\'' + ", sessionRecId='" + sessionRecId + '\'' + ", sessionStamp='"
				+ sessionStamp + '\'' + ", startTime='" + startTime + '\'' + ", endTime='" + endTime + '\'' + ", status='" + status + '\''
				+ ", elapsedSeconds=" + elapsedSeconds + '}';
	}
}
