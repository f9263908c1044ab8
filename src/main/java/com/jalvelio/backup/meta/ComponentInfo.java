/*
 * Jackson-bound value holding a component's path segments, item count and total item size. All
 * three JSON properties are required on input, and every property is written on output, even when
 * null or default.
 */
package com.jalvelio.backup.meta;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

@JsonInclude(JsonInclude.Include.ALWAYS)
public class ComponentInfo {

  private final String[] path;
  private final int itemCount;
  private final long totalItemSize;

  @SuppressFBWarnings("EI_EXPOSE_REP2")
  public ComponentInfo(
      @JsonProperty(required = true, value = "path") String[] path,
      @JsonProperty(required = true, value = "itemCount") int itemCount,
      @JsonProperty(required = true, value = "totalItemSize") long totalItemSize) {
    // Rejects a null or zero-length path; itemCount and totalItemSize are not range-checked.
    Preconditions.checkNotNull(path, "path");
    Preconditions.checkArgument(path.length > 0, "path empty");
    // The array is stored and later returned without copying, so holders share and can modify it;
    // the FindBugs suppressions silence the exposure warnings for this.
    this.path = path;
    this.itemCount = itemCount;
    this.totalItemSize = totalItemSize;
  }

  @SuppressFBWarnings("EI_EXPOSE_REP")
  public String[] getPath() {
    return path;
  }

  public int getItemCount() {
    return itemCount;
  }

  public long getTotalItemSize() {
    return totalItemSize;
  }
}
