/*
 * An immutable Script value holding an on/off flag and a command line, built by Jackson through
 * the annotated constructor; equals, hashCode and toString use both fields.
 */
package com.jalvelio.dto.scripts;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * The script run after a backup.
 */
public class PostScriptModel implements Script {
    private final boolean enabled;
    private final String command;

    @JsonCreator
    public PostScriptModel(@JsonProperty("enabled") boolean enabled,
                           @JsonProperty("command") String command) {
        this.enabled = enabled;
        // The command is stored as given, so it may be null or empty even when enabled is true.
        this.command = command;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getCommand() {
        return command;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PostScriptModel that = (PostScriptModel) o;
        // Two scripts are equal only when both the flag and the command text match exactly, case
        // included.
        return Objects.equals(enabled, that.enabled) &&
                Objects.equals(command, that.command);
    }

    @Override
    public int hashCode() {
        return Objects.hash(enabled, command);
    }

    @Override
    public String toString() {
        return "PostScriptModel{" +
                "enabled=" + enabled +
                ", command=" + command +
                '}';
    }
}
