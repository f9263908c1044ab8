/*
 * Immutable, Jackson-bound holder that pairs an optional backup ScriptTaskModel with a script
 * directory path string. It only stores and exposes these two values, and equality, hashing and
 * toString are all built from both.
 */
package com.jalvelio.dto.scripts;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.Optional;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class ScriptsModel {

    private final Optional<ScriptTaskModel> backup;
    /**
     * Stored as given, because the constructor runs no check, so a null or empty string is kept.
     */
    private final String scriptDirectoryPath;

    @JsonCreator
    public ScriptsModel(@JsonProperty("backup") Optional<ScriptTaskModel> backup,
                        @JsonProperty("scriptDirectoryPath") String scriptDirectoryPath) {
        this.backup = backup;
        this.scriptDirectoryPath = scriptDirectoryPath;
    }

    public Optional<ScriptTaskModel> getBackup() {
        return backup;
    }

    public String getScriptDirectoryPath() {
        return scriptDirectoryPath;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing with getClass keeps subclasses unequal to this type. Objects.equals lets a
        // null path on both sides count as equal.
        if (o == null || getClass() != o.getClass()) return false;
        ScriptsModel that = (ScriptsModel) o;
        return Objects.equals(backup, that.backup) && Objects.equals(scriptDirectoryPath, that.scriptDirectoryPath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(backup, scriptDirectoryPath);
    }

    @Override
    public String toString() {
        return "ScriptsModel{" +
                "backup=" + backup +
                ", scriptDirectoryPath='" + scriptDirectoryPath + '\'' +
                '}';
    }

}
