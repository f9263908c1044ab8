/*
 * Immutable JSON value describing a network share by volume name, three boolean options and
 * optional credentials. The three-argument constructor delegates to the JSON creator with the two
 * remaining flags set to false. getVolume returns the volume lowercased, while equals, hashCode
 * and toString use the stored value, so volumes that differ only in case compare unequal.
 */
package com.jalvelio.dto.networks;

import com.jalvelio.dto.credentials.CredentialsModel;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.Optional;

import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_EMPTY;

/**
 * NON_EMPTY omits a null or empty volume when writing.
 */
@JsonInclude(NON_EMPTY)
public class NetworkShareTransferModel {

    private final String volume;
    private final boolean filesMarkedOfflineSkipped;
    private final boolean credentialsEnabled;
    /**
     * Neither constructor replaces a null here with Optional.empty(), so getCredentials returns
     * exactly what the caller supplied.
     */
    private final Optional<CredentialsModel> credentials;
    private final boolean useLegacyTraversal;

    /** A share as the UI adds it: offline files skipped off and no legacy traversal. */
    public NetworkShareTransferModel(String volume, boolean credentialsEnabled, Optional<CredentialsModel> credentials) {
        this(volume, false, credentialsEnabled, credentials, false);
    }

    /**
     * No property is marked required, so missing booleans arrive as false and a missing volume as
     * null.
     */
    @JsonCreator
    public NetworkShareTransferModel(
            @JsonProperty("volume") String volume,
            @JsonProperty("filesMarkedOfflineSkipped") boolean filesMarkedOfflineSkipped,
            @JsonProperty("credentialsEnabled") boolean credentialsEnabled,
            @JsonProperty("credentials") Optional<CredentialsModel> credentials,
            @JsonProperty("useLegacyTraversal") boolean useLegacyTraversal) {
        this.volume = volume;
        this.filesMarkedOfflineSkipped = filesMarkedOfflineSkipped;
        this.credentialsEnabled = credentialsEnabled;
        this.credentials = credentials;
        this.useLegacyTraversal = useLegacyTraversal;
    }

    public String getVolume() {
        // Lowercases on each call; storing a lowercased value in the constructor instead would
        // also change equals, hashCode and toString.
        return volume.toLowerCase();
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
        // Uses instanceof rather than a class check, so a subclass instance can equal a base
        // instance when all five fields match.
        if (!(o instanceof NetworkShareTransferModel)) return false;
        NetworkShareTransferModel that = (NetworkShareTransferModel) o;
        return filesMarkedOfflineSkipped == that.filesMarkedOfflineSkipped &&
                Objects.equals(volume, that.volume) &&
                credentialsEnabled == that.credentialsEnabled &&
                Objects.equals(credentials, that.credentials) &&
                useLegacyTraversal == that.useLegacyTraversal;
    }

    /**
     * Uses the same five fields as equals, so equal instances share a hash code.
     */
    @Override
    public int hashCode() {
        return Objects.hash(volume, filesMarkedOfflineSkipped, credentialsEnabled, credentials, useLegacyTraversal);
    }

    @Override
    public String toString() {
        // Prints the raw volume, not the lowercased form returned by getVolume.
        return "NetworkShareTransferModel{" +
                "volume='" + volume + '\'' +
                ", filesMarkedOfflineSkipped=" + filesMarkedOfflineSkipped +
                ", credentialsEnabled=" + credentialsEnabled +
                ", credentials=" + credentials +
                ", useLegacyTraversal=" + useLegacyTraversal +
                '}';
    }
}
