package com.jalvelio.dto.capita;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One Capita module as the web API sends it: whether it is licensed, what discovery found and what the user set.
 */
public class CapitaTransferModel {
    private final boolean licenced;
    private final CapitaBaseModuleModel base;
    private final CapitaUserModuleModel user;

    @JsonCreator
    public CapitaTransferModel(@JsonProperty("licenced") boolean licenced,
                               @JsonProperty("base") CapitaBaseModuleModel base,
                               @JsonProperty("user") CapitaUserModuleModel user) {
        this.licenced = licenced;
        this.base = base;
        this.user = user;
    }

    public boolean isLicenced() {
        return licenced;
    }

    public CapitaBaseModuleModel getBase() {
        return base;
    }

    public CapitaUserModuleModel getUser() {
        return user;
    }
}
