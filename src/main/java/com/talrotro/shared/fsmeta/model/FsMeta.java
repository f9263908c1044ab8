/*
 * Top-level metadata holding the list of locations, built through Builder with no validation of
 * its own; FsMetaExtractor queries it by location name and tags.
 */
package com.talrotro.shared.fsmeta.model;

import com.talrotro.shared.util.JsonParseUtil;

import java.util.List;

public class FsMeta {
  private final List<Location> locations;

  private FsMeta(List<Location> locations) {
    this.locations = locations;
  }

  public List<Location> getLocations() {
    return locations;
  }

  @Override
  public String toString() {
    return "FsMeta{" + "locations=" + locations + '}';
  }

  public static class Builder {
    private List<Location> locations;

    private Builder() {
    }

    public static Builder create() {
      return new Builder();
    }

    public Builder locations(List<Location> locations) {
      this.locations = locations;
      return this;
    }

    /**
     * The list passes through JsonParseUtil.protectList; a builder that never received locations
     * still builds.
     */
    public FsMeta build() {
      return new FsMeta(JsonParseUtil.protectList(locations));
    }
  }
}
