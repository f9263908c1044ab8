/*
 * Holds an old and a new value, set once through the Jackson constructor and read back through two
 * getters.
 */
package com.jalvelio.dto.account;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Null values are still written as JSON nulls, whatever inclusion rule the mapper uses by default.
 */
@JsonInclude(JsonInclude.Include.ALWAYS)
public class ChangePasswordDto {
    private final String oldValue;
    private final String newValue;

    @JsonCreator
    public ChangePasswordDto(@JsonProperty("oldValue") String oldValue,
                             @JsonProperty("newValue") String newValue) {
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public String getOldValue() {
        return oldValue;
    }

    public String getNewValue() {
        return newValue;
    }
}
