/*
 * Immutable JSON value carrying one metered flag. Jackson builds it through the annotated
 * constructor because the field is final and has no setter.
 */
package com.jalvelio.agentservice.web;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class MeteredModel {
    private final boolean metered;

    @JsonCreator
    public MeteredModel(@JsonProperty("metered") boolean metered) {
        this.metered = metered;
    }

    public boolean isMetered() {
        return metered;
    }
}
