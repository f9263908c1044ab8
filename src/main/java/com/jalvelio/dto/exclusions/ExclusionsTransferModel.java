/*
 * Joins the user's and the profile's exclusions into one object for the client. Builder takes the
 * user part up front and the profiled part optionally, and build then creates the immutable pair.
 * Jackson uses the annotated constructor instead.
 */
package com.jalvelio.dto.exclusions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The user and the profiled exclusions together.
 */
public class ExclusionsTransferModel {

    private final UserExclusionsTransferModel userExclusions;
    private final ProfiledExclusionsTransferModel profiledExclusions;

    @JsonCreator
    public ExclusionsTransferModel(@JsonProperty("userExclusions") UserExclusionsTransferModel userExclusions,
                                   @JsonProperty("profiledExclusions") ProfiledExclusionsTransferModel profiledExclusions) {
        this.userExclusions = userExclusions;
        this.profiledExclusions = profiledExclusions;
    }

    public UserExclusionsTransferModel getUserExclusions() {
        return userExclusions;
    }

    public ProfiledExclusionsTransferModel getProfiledExclusions() {
        return profiledExclusions;
    }

    public static class Builder {
        /**
         * Final and set only through the constructor, so every Builder has its user part from the
         * start.
         */
        private final UserExclusionsTransferModel userExclusions;
        private ProfiledExclusionsTransferModel profiledExclusions;

        public Builder(UserExclusionsTransferModel userExclusions) {
            this.userExclusions = userExclusions;
        }

        /**
         * Calling it again replaces the earlier value.
         */
        public Builder setProfiledExclusions(ProfiledExclusionsTransferModel profiledExclusions) {
            this.profiledExclusions = profiledExclusions;
            return this;
        }

        /**
         * Without setProfiledExclusions, the profiled part stays null in the built model.
         */
        public ExclusionsTransferModel build() {
            return new ExclusionsTransferModel(userExclusions, profiledExclusions);
        }
    }
}
