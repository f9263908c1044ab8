/*
 * Holds one restore outcome as a JSON-mapped object whose fields Jackson writes under capitalized
 * names such as "Duration" and "AnalysisInfo". AnalysisManager fills it through the setters and
 * adds rows to the lazily created info list before submitting it.
 */
package com.jalvelio.cloud;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class RestoreAnalysis implements Analysis {
  @JsonProperty(value = "AnalysisType",  required = true)
  private int analysisType;
  @JsonProperty(value = "RestoreType",  required = true)
  private int restoreType;
  @JsonProperty(value = "BackupDate",  required = false)
  @JsonInclude(value = JsonInclude.Include.NON_NULL)
  private String /* <ISO_Date> */ backupDate;
  @JsonProperty(value = "Message", required = true)
  private String message = "";
  @JsonProperty(value = "Duration", required = false)
  private long restoreDuration;
  @JsonProperty(value = "RestoredSize", required = true)
  private long restoredSize;
  @JsonProperty(value = "RestoredCount", required = true)
  private long restoredCount;
  @JsonProperty(value = "BytesPerSecond", required = true)
  private long bytesPerSecond;
  @JsonProperty(value = "AnalysisInfo")
  private List<AnalysisInfo> infoList;

  public int getAnalysisType() {
    return analysisType;
  }

  public void setAnalysisType(final int analysisType) {
    this.analysisType = analysisType;
  }

  public int getRestoreType() {
    return restoreType;
  }

  public void setRestoreType(final int restoreType) {
    this.restoreType = restoreType;
  }

  public String getBackupDate() {
    return backupDate;
  }

  public void setBackupDate(final String backupDate) {
    this.backupDate = backupDate;
  }

  public long getRestoreDuration() {
    return restoreDuration;
  }

  public void setRestoreDuration(final long restoreDuration) {
    this.restoreDuration = restoreDuration;
  }

  public long getRestoredSize() {
    return restoredSize;
  }

  public void setRestoredSize(final long restoredSize) {
    this.restoredSize = restoredSize;
  }

  public long getRestoredCount() {
    return restoredCount;
  }

  /**
   * The int argument is widened into the long field, so counts above Integer.MAX_VALUE cannot be
   * set through this setter.
   */
  public void setRestoredCount(final int restoredCount) {
    this.restoredCount = restoredCount;
  }

  public long getBytesPerSecond() {
    return bytesPerSecond;
  }

  public void setBytesPerSecond(final long bytesPerSecond) {
    this.bytesPerSecond = bytesPerSecond;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(final String message) {
    this.message = message;
  }

  public List<AnalysisInfo> getInfoList() {
    // Creates the list on first access so callers can add rows to the returned list directly;
    // later calls return that same instance. A list that is never accessed stays null in the
    // object.
    if (infoList == null) infoList = new ArrayList<>();
    return infoList;
  }
}
