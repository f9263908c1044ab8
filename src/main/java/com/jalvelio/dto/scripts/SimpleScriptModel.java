/*
 * Immutable, Jackson-bound script setting that holds only an enabled flag and a command string,
 * exposed through the Script accessors. Value equality and hashing use both fields.
 */
package com.jalvelio.dto.scripts;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class SimpleScriptModel implements Script {

    private final boolean enabled;
    private final String command;

    @JsonCreator
    public SimpleScriptModel(@JsonProperty("enabled") boolean enabled, @JsonProperty("command") String command) {
        this.enabled = enabled;
        this.command = command;
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public String getCommand() {
        return command;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing with getClass keeps a SimpleScriptModel unequal to a PreScriptModel, even when
        // both have the same flag and command.
        if (o == null || getClass() != o.getClass()) return false;
        SimpleScriptModel that = (SimpleScriptModel) o;
        return enabled == that.enabled && Objects.equals(command, that.command);
    }

    @Override
    public int hashCode() {
        return Objects.hash(enabled, command);
    }

    @Override
    public String toString() {
        return "SimpleScriptModel{" +
                "enabled=" + enabled +
                ", command='" + command + '\'' +
                '}';
    }
}
