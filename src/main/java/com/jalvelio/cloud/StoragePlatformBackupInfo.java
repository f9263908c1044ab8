/*
 * Serializable holder for one backup's metadata, filled by Jackson from PascalCase JSON properties
 * such as "BackupSet", "Date" and "MountPoints". Most fields are plain accessors. The date is kept
 * as the raw string and is only parsed into an Instant when getBackupDate is called with a
 * StringResource to use for error logging.
 */
package com.jalvelio.cloud;

import com.jalvelio.common.StringResource;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.time.Instant;
import java.time.format.DateTimeParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StoragePlatformBackupInfo implements Serializable {
	private static final Logger LOGGER =
			LoggerFactory.getLogger(StoragePlatformBackupInfo.class);

	private static final long serialVersionUID = 1L;

	/**
	 * When the JSON omits a property, String and array fields stay null and boolean fields stay
	 * false.
	 */
	@JsonProperty("BackupSet")
	private String backupSet = null;

	/**
	 * The date has a setter but no plain getter; it is read only through getBackupDate.
	 */
	@JsonProperty("Date")
	private String date = null;

	@JsonProperty("Extension")
	private String extension = null;

	@JsonProperty("MountPoints")
	private String[] mountPoints = null;

	@JsonProperty("IsDefaultBackupSet")
	private boolean isDefaultBackupSet;

	@JsonProperty("IsOnline")
	private boolean isOnline;

	@JsonProperty("IsRollup")
	private boolean isRollUp;

	@JsonProperty("IsHsm")
	private boolean isHsm;

	@JsonProperty("IsTransferPending")
	private boolean isTransferPending;

	@JsonProperty("IsFinalizePending")
	private boolean isFinalizePending;

	@JsonProperty("FileName")
	private String fileName = null;

	@VisibleForTesting
	public StoragePlatformBackupInfo() {}

	public String getBackupSet() {
		return backupSet;
	}

	public void setBackupSet(final String backupSet) {
		this.backupSet = backupSet;
	}

	/**
	 * Expects an ISO-8601 instant string such as the one written by
	 * StoragePlatformAnalysisManager.formatDate. A malformed string is logged and yields null, so
	 * callers must handle a null result. Only DateTimeParseException is caught, so a null date
	 * string is not turned into null here.
	 */
	public Instant getBackupDate(final StringResource strRes) {
		try {
			return Instant.parse(this.date);
		} catch (final DateTimeParseException e) {
			// The date is the message argument and the exception is the last argument, so SLF4J
			// logs it with its stack trace.
			LOGGER.error(strRes.getString("failed.to.parse.storageplatform.backup.date"), this.date, e);
			return null;
		}
	}

	public void setDate(final String date) {
		this.date = date;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(final String extension) {
		this.extension = extension;
	}

	/**
	 * Returns the stored array itself, so a caller that changes its elements changes this object.
	 */
	@SuppressFBWarnings("EI_EXPOSE_REP")
	public String[] getMountPoints() {
		return mountPoints;
	}

	@SuppressFBWarnings("EI_EXPOSE_REP2")
	public void setMountPoints(final String[] mountPoints) {
		this.mountPoints = mountPoints;
	}

	public boolean isDefaultBackupSet() {
		return isDefaultBackupSet;
	}

	public void setDefaultBackupSet(final boolean isDefaultBackupSet) {
		this.isDefaultBackupSet = isDefaultBackupSet;
	}

	public boolean isRollUp() {
		return isRollUp;
	}

	public void setRollUp(final boolean isRollUp) {
		this.isRollUp = isRollUp;
	}

	public boolean isHsm() {
		return isHsm;
	}

	public void setHsm(final boolean isHsm) {
		this.isHsm = isHsm;
	}

	public boolean isOnline() {
		return isOnline;
	}

	public void setOnline(final boolean isOnline) {
		this.isOnline = isOnline;
	}

	public boolean isTransferPending() {
		return isTransferPending;
	}

	public void setTransferPending(final boolean transferPending) {
		isTransferPending = transferPending;
	}

	public boolean isFinalizePending() {
		return isFinalizePending;
	}

	public void setFinalizePending(final boolean finalizePending) {
		isFinalizePending = finalizePending;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(final String fileName) {
		this.fileName = fileName;
	}
}
