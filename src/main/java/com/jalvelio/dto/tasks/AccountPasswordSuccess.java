/*
 * Task success result carrying one flag, built by Jackson from "passwordValid". The field has no
 * setter, so it is set only by the constructor.
 */
package com.jalvelio.dto.tasks;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class AccountPasswordSuccess extends TaskSuccessResult {
    private boolean passwordValid;

    @JsonCreator
    public AccountPasswordSuccess(@JsonProperty("passwordValid") boolean passwordValid) {
        this.passwordValid = passwordValid;
    }

    public boolean isPasswordValid() {
        return passwordValid;
    }
}
