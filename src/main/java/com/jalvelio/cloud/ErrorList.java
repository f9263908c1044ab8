/*
 * Reads the JSON body of an error answer into a list of platform errors, each a code and a
 * message, ignoring unknown properties at both levels.
 */
package com.jalvelio.cloud;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The JSON body of an error answer: the platform's errors, each with its code and message.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class ErrorList {
    private final List<Error> errors;

    @JsonCreator
    ErrorList(@JsonProperty("errors") List<Error> errors) {
        // A missing errors property gives an empty list; copyOf also rejects null entries, so an
        // array holding null fails.
        this.errors = errors == null ? ImmutableList.of() : ImmutableList.copyOf(errors);
    }

    List<Error> getErrors() {
        return errors;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    static class Error {
        private final int code;
        private final String message;

        @JsonCreator
        Error(@JsonProperty("code") int code, @JsonProperty("message") String message) {
            this.code = code;
            this.message = message;
        }

        int getCode() {
            return code;
        }

        String getMessage() {
            return message;
        }
    }
}
