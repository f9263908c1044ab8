/*
 * Immutable JSON wrapper mapping each location type to its location model. The map is required in
 * JSON and carries validation constraints, and equals, hashCode and toString all delegate to the
 * map.
 */
package com.jalvelio.dto.locations;

import com.jalvelio.common.locations.LocationType;
import com.jalvelio.validation.constraints.MapNotEmpty;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import javax.validation.constraints.NotNull;

public class LocationsTransferModel {

    /**
     * These constraints are checked only when bean validation runs, not by the constructor, which
     * stores whatever map it receives.
     */
    @NotNull
    @MapNotEmpty
    private final Map<LocationType, LocationModel> locations;

    @JsonCreator
    public LocationsTransferModel(@JsonProperty(value = "locations", required = true) Map<LocationType, LocationModel> locations) {
        this.locations = locations;
    }

    @Override
    public String toString() {
        return "LocationsTransferModel{" +
                "locations=" + locations +
                '}';
    }

    public Map<LocationType, LocationModel> getLocations() {
        return locations;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LocationsTransferModel that = (LocationsTransferModel) o;
        return locations.equals(that.locations);
    }

    @Override
    public int hashCode() {

        return locations.hashCode();
    }
}
