package com.jalvelio.dto.keyring;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A stored encryption key: its id (e.g. "local") and its secret.
 */
public class KeyModel {
    private final String id;
    private final String secret;

    @JsonCreator
    public KeyModel(@JsonProperty("id") String id,
                    @JsonProperty("secret") String secret) {
        this.id = id;
        this.secret = secret;
    }

    public String getId() {
        return id;
    }

    public String getSecret() {
        return secret;
    }
}
