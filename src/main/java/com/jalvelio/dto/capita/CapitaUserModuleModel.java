/*
 * Holds the user's settings for one module: an optional tool path, the servers the user configured
 * and a choice for each CapitaDirectoryId. Jackson builds it through the annotated constructor.
 * Other code takes a stored instance into Builder via builder(source), replaces a field and builds
 * a new instance. Only toolPath is wrapped in Optional on the way out; the servers set and
 * directories map come back as stored, null included.
 */
package com.jalvelio.dto.capita;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * The user settings of one Capita module.
 */
public class CapitaUserModuleModel {
    /**
     * Null when the user set no tool path; getToolPath maps that to Optional.empty().
     */
    private final String toolPath;
    private final Set<CapitaUserServerModel> servers;
    /**
     * Keyed by CapitaDirectoryId; a directory with no entry has no user choice recorded.
     */
    private final Map<CapitaDirectoryId, CapitaUserDirectoryModel> directories;

    @JsonCreator
    public CapitaUserModuleModel(@JsonProperty("toolPath") String toolPath,
                                 @JsonProperty("servers") Set<CapitaUserServerModel> servers,
                                 @JsonProperty("directories") Map<CapitaDirectoryId, CapitaUserDirectoryModel> directories) {
        this.toolPath = toolPath;
        this.servers = servers;
        this.directories = directories;
    }

    public Optional<String> getToolPath() {
        return Optional.ofNullable(toolPath);
    }

    public Set<CapitaUserServerModel> getServers() {
        return servers;
    }

    public Map<CapitaDirectoryId, CapitaUserDirectoryModel> getDirectories() {
        return directories;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CapitaUserModuleModel that = (CapitaUserModuleModel) o;
        // Compares the raw toolPath, servers set and directories map, so two settings differ when
        // any one server or directory choice differs.
        return Objects.equals(toolPath, that.toolPath) &&
                Objects.equals(servers, that.servers) &&
                Objects.equals(directories, that.directories);
    }

    @Override
    public int hashCode() {
        return Objects.hash(toolPath, servers, directories);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(CapitaUserModuleModel source) {
        return new Builder(source);
    }

    public static class Builder {
        private String toolPath;
        private Set<CapitaUserServerModel> servers;
        private Map<CapitaDirectoryId, CapitaUserDirectoryModel> directories;

        public Builder() {
        }

        /**
         * Shares, rather than copies, the servers set and directories map of source.
         */
        public Builder(CapitaUserModuleModel source) {
            this.toolPath = source.toolPath;
            this.servers = source.servers;
            this.directories = source.directories;
        }

        public Builder toolPath(String toolPath) {
            this.toolPath = toolPath;
            return this;
        }

        public Builder servers(Set<CapitaUserServerModel> servers) {
            this.servers = servers;
            return this;
        }

        public Builder directories(Map<CapitaDirectoryId, CapitaUserDirectoryModel> directories) {
            this.directories = directories;
            return this;
        }

        /**
         * Nothing is validated here; unset fields are built as null.
         */
        public CapitaUserModuleModel build() {
            return new CapitaUserModuleModel(toolPath, servers, directories);
        }
    }
}
