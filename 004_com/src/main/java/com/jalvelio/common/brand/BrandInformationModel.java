/*
 * Holds a brand's identity and contact details as six strings that Jackson fills through the
 * annotated constructor. When serialized, null or empty properties are left out. Equality and
 * hashing cover all six fields and treat nulls as equal to nulls. A derived reply address falls
 * back to the contact address and is never written to JSON.
 */
package com.jalvelio.common.brand;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.Optional;

/**
 * NON_EMPTY drops both null and "" values when writing, so reading such JSON back yields null for
 * those fields.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class BrandInformationModel {
  private String brandId;
  private String brandName;
  private String brandLongName;
  private String contactEmail;
  private String replyToEmail;
  private String homePage;


  /**
   * Each parameter is bound by its JSON property name, and any property missing from the input
   * arrives as null.
   */
  @JsonCreator
  public BrandInformationModel(@JsonProperty("brandId") String brandId,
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

  /**
   * Without the ignore, the derived value would be written as an extra property that the
   * constructor has no parameter for.
   */
  @JsonIgnore
  public String getReplyToOrContactEmail() {
    // Only null triggers the fallback: replyTo null with contact "a@x" gives "a@x", replyTo ""
    // gives "", and both null gives null.
    return Optional.ofNullable(replyToEmail)
        .orElseGet(this::getContactEmail);
  }

  public String getHomePage() {
    return homePage;
  }

  @Override
  public String toString() {
    return "BrandInformationModel{"
        + "brandId='" + brandId + '\''
        + ", brandName='" + brandName + '\''
        + ", brandLongName='" + brandLongName + '\''
        + ", contactEmail='" + contactEmail + '\''
        + ", replyToEmail='" + replyToEmail + '\''
        + ", homePage='" + homePage + '\''
        + '}';
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    BrandInformationModel that = (BrandInformationModel) o;

    return Objects.equals(brandId, that.brandId)
        && Objects.equals(brandName, that.brandName)
        && Objects.equals(brandLongName, that.brandLongName)
        && Objects.equals(contactEmail, that.contactEmail)
        && Objects.equals(replyToEmail, that.replyToEmail)
        && Objects.equals(homePage, that.homePage);
  }

  @Override
  public int hashCode() {
    // Each null field adds 0, and the order of the 31 multiplications matches the field order in
    // equals, so equal objects hash alike.
    int result = brandId != null ? brandId.hashCode() : 0;
    result = 31 * result + (brandName != null ? brandName.hashCode() : 0);
    result = 31 * result + (brandLongName != null ? brandLongName.hashCode() : 0);
    result = 31 * result + (contactEmail != null ? contactEmail.hashCode() : 0);
    result = 31 * result + (replyToEmail != null ? replyToEmail.hashCode() : 0);
    result = 31 * result + (homePage != null ? homePage.hashCode() : 0);
    return result;
  }
}
