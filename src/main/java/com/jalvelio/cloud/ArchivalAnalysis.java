/*
 * Run analysis of an archival that adds the size and number of stubs, sent as the required
 * StubSize and StubCount JSON properties.
 */
package com.jalvelio.cloud;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Analysis of an archival run.
 */
public class ArchivalAnalysis extends RunAnalysis {
  @JsonProperty(value = "StubSize", required = true)
  private long stubSize;
  /**
   * An int, unlike stubSize, which is a long.
   */
  @JsonProperty(value = "StubCount", required = true)
  private int stubCount;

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
}
