/*
 * Response body wrapping one Node; the Jackson constructor and the getter pass it through without
 * any check.
 */
package com.jalvelio.dto.files;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class FilesResponse {
    private final Node node;

    @JsonCreator
    public FilesResponse(@JsonProperty("node") Node node) {
        this.node = node;
    }

    public Node getNode() {
        return node;
    }
}
