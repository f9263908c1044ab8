/*
 * A JSON-mapped entry holding a level, a message and a count, built either by Jackson through the
 * empty constructor and setters or directly through the three-argument constructor.
 */
package com.jalvelio.cloud;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One additional information entry of an analysis. Level 1 is a warning, 2 an error.
 */
public class AnalysisInfo {
  /**
   * The JSON keys are capitalized, so they differ from the Java field names.
   */
  @JsonProperty(value = "Level", required = true)
  private int level;
  @JsonProperty(value = "Message", required = true)
  private String message;
  @JsonProperty(value = "Count", required = true)
  private long count;

  /**
   * Jackson needs this empty constructor to create the object when reading JSON.
   */
  public AnalysisInfo() {
  }

  public AnalysisInfo(final int level, final String message, final long count) {
    this.level = level;
    this.message = message;
    this.count = count;
  }

  public int getLevel() {
    return level;
  }

  public void setLevel(final int level) {
    this.level = level;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(final String message) {
    this.message = message;
  }

  public long getCount() {
    return count;
  }

  public void setCount(final long count) {
    this.count = count;
  }
}
