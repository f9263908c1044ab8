/*
 * Immutable set of six brand strings (an id, a short and a long name, two e-mail addresses and a
 * home page), bound by Jackson through the annotated constructor.
 */
package com.jalvelio.dto.brand;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * There is no equals or hashCode, so two instances holding the same strings compare unequal.
 */
public class BrandInformationDTO {
    private final String brandId;
    private final String brandName;
    private final String brandLongName;
    /**
     * The e-mail and home page values are plain strings: nothing here checks their format or fills
     * in a missing one, so any of the six getters may return null.
     */
    private final String contactEmail;
    private final String replyToEmail;
    private final String homePage;

    @JsonCreator
    public BrandInformationDTO(@JsonProperty("brandId") String brandId,
                               @JsonProperty("brandName") String brandName,
                               @JsonProperty("brandLongName") String brandLongName,
                               @JsonProperty("contactEmail") String contactEmail,
                               @JsonProperty("replyToEmail") String replyToEmail,
                               @JsonProperty("homePage") String homePage) {
        this.brandId = brandId;
        this.brandName = brandName;
        this.brandLongName = brandLongName;
        this.contactEmail = contactEmail;
        this.replyToEmail = replyToEmail;
        this.homePage = homePage;
    }

    public String getBrandId() {
        return brandId;
    }

    public String getBrandName() {
        return brandName;
    }

    public String getBrandLongName() {
        return brandLongName;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    public String getReplyToEmail() {
        return replyToEmail;
    }

    public String getHomePage() {
        return homePage;
    }
}
