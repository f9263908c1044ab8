/*
 * Holds the report fields common to run analyses, which Jackson writes out: a numeric analysis
 * type, a message, a duration and a list of info entries. Subclasses add their own fields on top.
 */
package com.jalvelio.cloud;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields that the archival and scan analyses share, sent as JSON under the JsonProperty names.
 */
abstract class RunAnalysis implements Analysis {
  @JsonProperty(value = "AnalysisType", required = true)
  private int analysisType;
  /**
   * Starts as an empty string, so a fresh analysis has a message even before setMessage is called.
   */
  @JsonProperty(value = "Message", required = true)
  private String message = "";
  /**
   * Stays 0 when never set.
   */
  @JsonProperty(value = "Duration", required = false)
  private long duration;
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

  /**
   * Creates the list on the first call, so callers can add entries straight to the returned list.
   * Later calls return that same list, and until the first call the field stays null.
   */
  public List<AnalysisInfo> getInfoList() {
    if (infoList == null) infoList = new ArrayList<>();
    return infoList;
  }
}
