/*
 * Holds the whole stored Capita configuration: two maps keyed by CapitaModule, one for discovered
 * data and one for user settings, plus a path and a licence flag. A module may appear in either
 * map, in both or in neither, so callers look it up in each one separately. Jackson reads and
 * writes it through the annotated constructor. Builder copies an existing model so that one map
 * can be replaced while the rest is kept.
 */
package com.jalvelio.dto.capita;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.Objects;

/**
 * The stored Capita model: per module what discovery found (base) and what the user set (user).
 */
public class CapitaModel {
    private final Map<CapitaModule, CapitaBaseModuleModel> base;
    private final Map<CapitaModule, CapitaUserModuleModel> user;
    private final String path;
    /**
     * A primitive, so it is never null; a Builder that is never given licensed(...) builds with
     * false.
     */
    private final boolean licensed;

    @JsonCreator
    public CapitaModel(@JsonProperty("base") Map<CapitaModule, CapitaBaseModuleModel> base,
                       @JsonProperty("user") Map<CapitaModule, CapitaUserModuleModel> user,
                       @JsonProperty("path") String path,
                       @JsonProperty("licensed") boolean licensed) {
        this.base = base;
        this.user = user;
        this.path = path;
        this.licensed = licensed;
    }

    public Map<CapitaModule, CapitaBaseModuleModel> getBase() {
        return base;
    }

    public Map<CapitaModule, CapitaUserModuleModel> getUser() {
        return user;
    }

    public String getPath() {
        return path;
    }

    public boolean isLicensed() {
        return licensed;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CapitaModel that = (CapitaModel) o;
        // The maps compare entry by entry through the module models' own equals. licensed is boxed
        // for Objects.equals, which gives the same result as ==.
        return Objects.equals(base, that.base) &&
                Objects.equals(user, that.user) &&
                Objects.equals(path, that.path) &&
                Objects.equals(licensed, that.licensed);
    }

    @Override
    public int hashCode() {
        return Objects.hash(base, user, path, licensed);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(CapitaModel source) {
        return new Builder(source);
    }

    public static class Builder {
        private Map<CapitaModule, CapitaBaseModuleModel> base;
        private Map<CapitaModule, CapitaUserModuleModel> user;
        private String path;
        private boolean licensed;

        public Builder() {
        }

        /**
         * Copies the map references, not their entries, so the new model and source share both
         * maps until one is replaced.
         */
        public Builder(CapitaModel source) {
            this.base = source.base;
            this.user = source.user;
            this.path = source.path;
            this.licensed = source.licensed;
        }

        public Builder base(Map<CapitaModule, CapitaBaseModuleModel> base) {
            this.base = base;
            return this;
        }

        public Builder user(Map<CapitaModule, CapitaUserModuleModel> user) {
            this.user = user;
            return this;
        }

        public Builder path(String path) {
            this.path = path;
            return this;
        }

        public Builder licensed(boolean licensed) {
            this.licensed = licensed;
            return this;
        }

        /**
         * Passes the fields through unchecked; unset maps and an unset path stay null.
         */
        public CapitaModel build() {
            return new CapitaModel(base, user, path, licensed);
        }
    }
}
