/*
 * Carries the exclusions the account profile imposes: a list of exclusion strings and an optional
 * date before which files are excluded. Jackson builds it from the two keys. The list is kept as
 * passed and may be null, while a null date becomes Optional.empty(). Equality, hash code and
 * toString all cover both fields.
 */
package com.jalvelio.dto.exclusions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * The exclusions the account profile imposes.
 */
public class ProfiledExclusionsTransferModel {
    private final List<String> profiledExclusions;
    private final Optional<Instant> profiledFileExclusionBeforeDate;

    @JsonCreator
    public ProfiledExclusionsTransferModel(@JsonProperty("profiledExclusions") List<String> profiledExclusions,
                                           @JsonProperty("profiledFileExclusionBeforeDate") Optional<Instant> profiledFileExclusionBeforeDate) {
        this.profiledExclusions = profiledExclusions;
        this.profiledFileExclusionBeforeDate = profiledFileExclusionBeforeDate != null ? profiledFileExclusionBeforeDate : Optional.empty();
    }

    public List<String> getProfiledExclusions() {
        return profiledExclusions;
    }

    public Optional<Instant> getProfiledFileExclusionBeforeDate() {
        return profiledFileExclusionBeforeDate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ProfiledExclusionsTransferModel that = (ProfiledExclusionsTransferModel) o;
        // Optional.equals compares the contained Instant, so two empty dates match and an empty
        // date never equals a set one.
        return Objects.equals(profiledExclusions, that.profiledExclusions) &&
                Objects.equals(profiledFileExclusionBeforeDate, that.profiledFileExclusionBeforeDate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(profiledExclusions, profiledFileExclusionBeforeDate);
    }

    @Override
    public String toString() {
        // The date prints in Optional's own form, either Optional.empty or Optional[...] around
        // the Instant.
        return "ProfiledExclusionsTransferModel{" +
                "profiledExclusions=" + profiledExclusions +
                ", profiledFileExclusionBeforeDate=" + profiledFileExclusionBeforeDate +
                '}';
    }
}
