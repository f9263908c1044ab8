package com.jalvelio.cloud;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A backup or restore session opened on a storage server (the JSON answer to POST
 * /client/sessions): its id and the URL that serves it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class Session {
    private final String id;
    private final String location;

    @JsonCreator
    Session(@JsonProperty("id") String id, @JsonProperty("location") String location) {
        this.id = id;
        this.location = location;
    }

    String getId() {
        return id;
    }

    String getLocation() {
        return location;
    }
}
