/*
 * The analysis of a scan run: the shared run fields plus a required schema version, which Jackson
 * writes out as SchemaVersion.
 */
package com.jalvelio.cloud;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Analysis of a scan analysis run.
 */
public class ScanAnalysisAnalysis extends RunAnalysis {
  @JsonProperty(value = "SchemaVersion", required = true)
  private int schemaVersion;

  public int getSchemaVersion() {
    return schemaVersion;
  }

  public void setSchemaVersion(final int schemaVersion) {
    this.schemaVersion = schemaVersion;
  }
}
