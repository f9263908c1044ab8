/*
 * Immutable, Jackson-bound settings for a script with three values: an on/off flag, a command
 * string and an abortOnError flag. Jackson builds each instance once through the annotated
 * constructor, and callers read it through getters. Equality and hashing cover all three fields,
 * so two instances with the same values work the same as map keys or set members.
 */
package com.jalvelio.dto.scripts;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class PreScriptModel implements Script {

    private final boolean enabled;
    private final String command;
    private final boolean abortOnError;

    @JsonCreator
    public PreScriptModel(@JsonProperty("enabled") boolean enabled, @JsonProperty("command") String command,
                          @JsonProperty(value = "abortOnError", defaultValue = "false") boolean abortOnError) {
        this.enabled = enabled;
        this.command = command;
        this.abortOnError = abortOnError;
    }

    @Override
    public String getCommand() {
        return command;
    }

    public boolean isAbortOnError() {
        return abortOnError;
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing with getClass means a subclass instance never equals a PreScriptModel, which
        // keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        PreScriptModel that = (PreScriptModel) o;
        return enabled == that.enabled && abortOnError == that.abortOnError && Objects.equals(command, that.command);
    }

    @Override
    public int hashCode() {
        return Objects.hash(enabled, command, abortOnError);
    }

    @Override
    public String toString() {
        return "PreScriptModel{" +
                "enabled=" + enabled +
                ", command='" + command + '\'' +
                ", abortOnError=" + abortOnError +
                '}';
    }
}
