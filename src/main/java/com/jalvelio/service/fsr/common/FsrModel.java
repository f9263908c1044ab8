package com.jalvelio.service.fsr.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.Optional;

/**
 * The user's full system recovery choice and, where the lock-down file sets one, the locked-down
 * choice that overrides it.
 */
public class FsrModel {
    private final UserModel userModel;
    private final Optional<UserModel> lockDownModel;

    public FsrModel(UserModel userModel, Optional<UserModel> lockDownModel) {
        this.userModel = userModel;
        this.lockDownModel = lockDownModel;
    }

    public UserModel getUserModel() {
        return userModel;
    }

    public Optional<UserModel> getLockDownModel() {
        return lockDownModel;
    }

    public boolean isEnabled() {
        return lockDownModel.orElse(userModel).isEnabled();
    }

    /**
     * The part of the model the user sets, stored as FsrModel.json.
     */
    public static class UserModel {
        private final boolean enabled;

        @JsonCreator
        public UserModel(@JsonProperty("enabled") boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof UserModel && ((UserModel) o).enabled == enabled;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(enabled);
        }
    }
}
