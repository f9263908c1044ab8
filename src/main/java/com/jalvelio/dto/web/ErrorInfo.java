package com.jalvelio.dto.web;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The error text of a failed request, as the UI reads it; the service error body carries it as "detail".
 */
public class ErrorInfo {

    private final String error;

    @JsonCreator
    public ErrorInfo(@JsonProperty("error") @JsonAlias("detail") String error) {
        this.error = error;
    }

    public String getError() {
        return error;
    }
}
