/*
 * Immutable JSON description of a destination path, with flags for network location and for moving
 * files, plus optional credentials. The JSON creator falls back to false for networkLocation and
 * true for moveFilesToDestinationRequested. The nested Builder starts from those same defaults, so
 * code-built and deserialized instances with the same values compare equal. equals and hashCode
 * cover all four fields.
 */
package com.jalvelio.dto.locations;

import com.jalvelio.dto.credentials.CredentialsModel;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.Optional;

import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL;
import static java.util.Optional.of;
import static java.util.Optional.ofNullable;

public class LocationModel {

    private final String destinationPath;

    @JsonInclude(NON_NULL)
    private final boolean networkLocation;

    /**
     * Held as an Optional; the builder wraps an unset credential in an empty Optional.
     */
    private final Optional<CredentialsModel> credentials;

    @JsonInclude(NON_NULL)
    private final boolean moveFilesToDestinationRequested;

    public String getDestinationPath() {
        return destinationPath;
    }

    public boolean isMoveFilesToDestinationRequested() {
        return moveFilesToDestinationRequested;
    }

    public boolean isNetworkLocation() {
        return networkLocation;
    }

    public Optional<CredentialsModel> getCredentials() {
        return credentials;
    }

    @JsonCreator
    public LocationModel(
            @JsonProperty(value = "destinationPath", required = true) String destinationPath,
            @JsonProperty("networkLocation") Optional<Boolean> networkLocation,
            @JsonProperty("credentials") Optional<CredentialsModel> credentials,
            @JsonProperty("moveFilesToDestinationRequested") Optional<Boolean> moveFilesToDestinationRequested) {
        this.destinationPath = destinationPath;
        // An empty Optional falls back to false here, while the move flag two lines below falls
        // back to true.
        this.networkLocation = networkLocation.orElse(false);
        this.credentials = credentials;
        this.moveFilesToDestinationRequested = moveFilesToDestinationRequested.orElse(true);
    }

    @Override
    public String toString() {
        return "LocationModel{" +
                "destinationPath='" + destinationPath + '\'' +
                ", networkLocation=" + networkLocation +
                ", credentials=" + credentials +
                ", moveFilesToDestinationRequested=" + moveFilesToDestinationRequested +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LocationModel that = (LocationModel) o;
        return networkLocation == that.networkLocation &&
                moveFilesToDestinationRequested == that.moveFilesToDestinationRequested &&
                Objects.equals(destinationPath, that.destinationPath) &&
                Objects.equals(credentials, that.credentials);
    }

    @Override
    public int hashCode() {

        return Objects.hash(destinationPath, networkLocation, credentials, moveFilesToDestinationRequested);
    }

    /**
     * Fluent builder: each setter returns this so calls chain, and create wraps the fields in
     * Optionals for the JSON constructor.
     */
    public static class Builder {

        private final String destinationPath;
        /**
         * Package-private defaults that match the constructor's fallbacks. Each setter can only
         * move a flag away from its default, never back.
         */
        boolean moveFilesToDestinationRequested = true;
        boolean networkLocation = false;
        private CredentialsModel credentials;

        public Builder(String destinationPath) {
            this.destinationPath = destinationPath;
        }

        public Builder setLocationWithoutMovingFiles() {
            this.moveFilesToDestinationRequested = false;
            return this;
        }

        public Builder setCredentials(CredentialsModel credentials) {
            this.credentials = credentials;
            return this;
        }

        public Builder isNetworkLocation() {
            this.networkLocation = true;
            return this;
        }

        public LocationModel create() {
            // The autoboxed flags are never null, so of cannot fail, while ofNullable turns an
            // unset credential into an empty Optional.
            return new LocationModel(destinationPath, of(networkLocation), ofNullable(credentials), of(moveFilesToDestinationRequested));
        }

    }


}
