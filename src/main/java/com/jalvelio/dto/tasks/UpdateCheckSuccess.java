/*
 * Result of an update check, holding the Updates found and fixed at construction.
 */
package com.jalvelio.dto.tasks;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvelio.dto.update.Updates;

public class UpdateCheckSuccess extends TaskSuccessResult {
    private Updates updates;

    /**
     * With no no-argument constructor and no setter, Jackson builds instances through this
     * constructor from the "updates" property.
     */
    @JsonCreator
    public UpdateCheckSuccess(@JsonProperty("updates") Updates updates) {
        this.updates = updates;
    }

    public Updates getUpdates() {
        return updates;
    }
}
