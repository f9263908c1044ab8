/*
 * Immutable JSON value for one network share: a required id and name plus three boolean options.
 * getName returns the name lowercased, while equals, hashCode and toString use the name exactly as
 * stored, so shares named Data and data are unequal yet report the same name.
 */
package com.jalvelio.dto.networks;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_EMPTY;

/**
 * NON_EMPTY drops a null id, or a null or empty name, from output. The primitive booleans arrive
 * as false when absent on input.
 */
@JsonInclude(NON_EMPTY)
public class NetworkShareModel {

    private final UUID id;
    private final boolean filesMarkedOfflineSkipped;
    private final boolean credentialsEnabled;
    private final String name;
    private final boolean useLegacyTraversal;

    /**
     * Only id and name are marked required: Jackson fails if either property is missing, but the
     * constructor itself does no null checks.
     */
    @JsonCreator
    public NetworkShareModel(@JsonProperty(value = "id", required = true) UUID id,
                             @JsonProperty("filesMarkedOfflineSkipped") boolean filesMarkedOfflineSkipped,
                             @JsonProperty("credentialsEnabled") boolean credentialsEnabled,
                             @JsonProperty(value = "name", required = true) String name,
                             @JsonProperty("useLegacyTraversal") boolean useLegacyTraversal) {
        this.id = id;
        this.filesMarkedOfflineSkipped = filesMarkedOfflineSkipped;
        this.credentialsEnabled = credentialsEnabled;
        this.name = name;
        this.useLegacyTraversal = useLegacyTraversal;
    }

    public UUID getId() {
        return id;
    }

    public boolean isFilesMarkedOfflineSkipped() {
        return filesMarkedOfflineSkipped;
    }

    public boolean isCredentialsEnabled() {
        return credentialsEnabled;
    }

    public String getName() {
        return name.toLowerCase();
    }

    public boolean isUseLegacyTraversal() {
        return useLegacyTraversal;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NetworkShareModel that = (NetworkShareModel) o;

        if (filesMarkedOfflineSkipped != that.filesMarkedOfflineSkipped) return false;
        if (credentialsEnabled != that.credentialsEnabled) return false;
        // These comparisons allow a null id or name, matching hashCode's use of 0 for each.
        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (useLegacyTraversal != that.useLegacyTraversal) return false;
        return name != null ? name.equals(that.name) : that.name == null;

    }

    @Override
    public int hashCode() {
        // Folds the same five fields as equals using the multiplier 31; for example, a null id and
        // name with all flags false yields 0.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (filesMarkedOfflineSkipped ? 1 : 0);
        result = 31 * result + (credentialsEnabled ? 1 : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (useLegacyTraversal ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "NetworkShareModel{" +
                "id=" + id +
                ", filesMarkedOfflineSkipped=" + filesMarkedOfflineSkipped +
                ", credentialsEnabled=" + credentialsEnabled +
                ", name='" + name + '\'' +
                ", useLegacyTraversal=" + useLegacyTraversal +
                '}';
    }
}
