package com.jalvelio.cloud;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Analysis of an archival run, sent as JSON under the JsonProperty names.
 */
public class ArchivalAnalysis implements Analysis {
  @JsonProperty(value = "AnalysisType", required = true)
  private int analysisType;
  @JsonProperty(value = "Message", required = true)
  private String message = "";
  @JsonProperty(value = "Duration", required = false)
  private long duration;
  @JsonProperty(value = "StubSize", required = true)
  private long stubSize;
  @JsonProperty(value = "StubCount", required = true)
  private int stubCount;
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

  public long getStubSize() {
    return stubSize;
  }

  public void setStubSize(final long stubSize) {
    this.stubSize = stubSize;
  }

  public int getStubCount() {
    return stubCount;
  }

  public void setStubCount(final int stubCount) {
    this.stubCount = stubCount;
  }

  public List<AnalysisInfo> getInfoList() {
    if (infoList == null) infoList = new ArrayList<>();
    return infoList;
  }
}
