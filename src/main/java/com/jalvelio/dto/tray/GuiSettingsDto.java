/*
 * Immutable pair of optional GUI settings that Jackson reads and writes through the annotated
 * constructor. Equality and hashing treat a null field as an ordinary value.
 */
package com.jalvelio.dto.tray;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * A null field is left out of the output, so a reader sees an absent key rather than a null.
 */
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
public class GuiSettingsDto {

    private final Integer memory;
    private final Boolean passwordLocked;

    /**
     * Neither property is marked required, so a missing key arrives here as null.
     */
    @JsonCreator
    public GuiSettingsDto(@JsonProperty("memory")
                          Integer memory,
                          @JsonProperty("passwordLocked")
                          Boolean passwordLocked) {
        this.memory = memory;
        this.passwordLocked = passwordLocked;
    }

    public Integer getMemory() {
        return memory;
    }

    /**
     * Returns the boxed value, which is null when the setting was absent; unboxing it in a boolean
     * context would then throw.
     */
    public Boolean isPasswordLocked() {
        return passwordLocked;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        GuiSettingsDto that = (GuiSettingsDto) o;
        // Objects.equals lets two nulls match, so two instances with both settings absent are
        // equal, and Objects.hash treats nulls the same way.
        return Objects.equals(memory, that.memory)
                && Objects.equals(passwordLocked, that.passwordLocked);
    }

    @Override
    public int hashCode() {
        return Objects.hash(memory, passwordLocked);
    }

    @Override
    public String toString() {
        return "GuiSettingsDto{" +
                "memory=" + memory +
                ", passwordLocked=" + passwordLocked +
                '}';
    }
}
