/*
 * Describes one network location for a request: its location string, two traversal flags, whether
 * credentials are turned on, and the optional credentials themselves. The Jackson creator sets
 * every field once, and a shorter constructor fills in both traversal flags as false. Equality and
 * hashing cover all five fields, so two locations that differ only in one flag are distinct keys
 * in a set or map.
 */
package com.jalvelio.dto.networks;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvelio.dto.credentials.CredentialsModel;

import java.util.Objects;
import java.util.Optional;

public class NetworkRequestLocationModel {
    private final String location;
    private final boolean filesMarkedOfflineSkipped;
    private final boolean credentialsEnabled;
    /**
     * Present or absent independently of credentialsEnabled; the constructor does not tie the two
     * together.
     */
    private final Optional<CredentialsModel> credentials;
    private final boolean useLegacyTraversal;

    @JsonCreator
    public NetworkRequestLocationModel(@JsonProperty("location") String location,
                                       @JsonProperty("filesMarkedOfflineSkipped") boolean filesMarkedOfflineSkipped,
                                       @JsonProperty("credentialsEnabled") boolean credentialsEnabled,
                                       @JsonProperty("credentials") Optional<CredentialsModel> credentials,
                                       @JsonProperty("useLegacyTraversal") boolean useLegacyTraversal) {
        this.location = location;
        this.filesMarkedOfflineSkipped = filesMarkedOfflineSkipped;
        this.credentialsEnabled = credentialsEnabled;
        // A null credentials argument becomes Optional.empty, so getCredentials never returns
        // null.
        this.credentials = credentials != null ? credentials : Optional.empty();
        this.useLegacyTraversal = useLegacyTraversal;
    }

    public String getLocation() {
        return location;
    }

    public boolean isFilesMarkedOfflineSkipped() {
        return filesMarkedOfflineSkipped;
    }

    public boolean isCredentialsEnabled() {
        return credentialsEnabled;
    }

    public Optional<CredentialsModel> getCredentials() {
        return credentials;
    }

    public boolean isUseLegacyTraversal() {
        return useLegacyTraversal;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NetworkRequestLocationModel that = (NetworkRequestLocationModel) o;
        // Objects.equals boxes each boolean before comparing, which gives the same result as ==.
        return Objects.equals(location, that.location) &&
                Objects.equals(filesMarkedOfflineSkipped, that.filesMarkedOfflineSkipped) &&
                Objects.equals(credentialsEnabled, that.credentialsEnabled) &&
                Objects.equals(credentials, that.credentials) &&
                Objects.equals(useLegacyTraversal, that.useLegacyTraversal);
    }

    @Override
    public int hashCode() {
        return Objects.hash(location, filesMarkedOfflineSkipped, credentialsEnabled, credentials, useLegacyTraversal);
    }

    @Override
    public String toString() {
        // Credentials are printed through Optional.toString, which in turn calls the contained
        // CredentialsModel's own toString.
        return "NetworkRequestLocationModel{" +
                "location=" + location +
                ", filesMarkedOfflineSkipped=" + filesMarkedOfflineSkipped +
                ", credentialsEnabled=" + credentialsEnabled +
                ", credentials=" + credentials +
                ", useLegacyTraversal=" + useLegacyTraversal +
                '}';
    }

    /**
     * Not used by Jackson: this constructor delegates to the full one with
     * filesMarkedOfflineSkipped and useLegacyTraversal both false. For example, a location string,
     * true and some credentials give a location with credentials on and both flags off.
     */
    public NetworkRequestLocationModel(String location, boolean credentialsEnabled, Optional<CredentialsModel> credentials) {
        this(location, false, credentialsEnabled, credentials, false);
    }
}
