package com.jalvelio.cloud;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Analysis of a scan analysis run, sent as JSON under the JsonProperty names.
 */
public class ScanAnalysisAnalysis implements Analysis {
  @JsonProperty(value = "AnalysisType", required = true)
  private int analysisType;
  @JsonProperty(value = "Message", required = true)
  private String message = "";
  @JsonProperty(value = "Duration", required = false)
  private long duration;
  @JsonProperty(value = "SchemaVersion", required = true)
  private int schemaVersion;
  @JsonProperty(value = "AnalysisInfo")
  private List<AnalysisInfo> infoList;

  public int getAnalysisType() {
    return analysisType;
  }

  public void setAnalysisType(final int analysisType) {
    this.analysisType = analysisType;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(final String message) {
    this.message = message;
  }

  public long getDuration() {
    return duration;
  }

  public void setDuration(final long duration) {
    this.duration = duration;
  }

  public int getSchemaVersion() {
    return schemaVersion;
  }

  public void setSchemaVersion(final int schemaVersion) {
    this.schemaVersion = schemaVersion;
  }

  public List<AnalysisInfo> getInfoList() {
    if (infoList == null) infoList = new ArrayList<>();
    return infoList;
  }
}
