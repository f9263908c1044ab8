/*
 * Holds a brand's id, names, contact addresses and home page, and Jackson reads and writes it as
 * JSON. The annotated constructor maps each JSON property to its field, and the getters expose
 * them. equals and hashCode compare all six fields, with null treated as an ordinary value. One
 * derived getter picks the address to reply to.
 */
package com.jalvelio.common.brand;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

/**
 * On serialization, fields that are null or empty strings are left out of the JSON instead of
 * being written as null or "".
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
	 * Jackson passes each property by its JSON name. Any key missing from the input arrives as
	 * null, and an unknown key is not mapped to any field here.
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
	 * Kept out of the JSON, so the derived address is not written as an extra property and is not
	 * expected on input.
	 */
	@JsonIgnore
	public String getReplyToOrContactEmail() {
		// The fallback applies only when replyToEmail is null; an empty string is returned as it
		// is. For example, replyToEmail null and contactEmail X gives X.
		return Optional.ofNullable(replyToEmail).orElseGet(this::getContactEmail);
	}

	public String getHomePage() {
		return homePage;
	}

	@Override
	public String toString() {
		return "BrandInformationModel{" +
			"brandId='" + brandId + '\'' +
			", brandName='" + brandName + '\'' +
			", brandLongName='" + brandLongName + '\'' +
			", contactEmail='" + contactEmail + '\'' +
			", replyToEmail='" + replyToEmail + '\'' +
			", homePage='" + homePage + '\'' +
			'}';
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Because this compares getClass, an instance of a subclass never equals a plain
		// BrandInformationModel.
		if (o == null || getClass() != o.getClass()) return false;

		BrandInformationModel that = (BrandInformationModel) o;

		if (brandId != null ? !brandId.equals(that.brandId) : that.brandId != null) return false;
		if (brandName != null ? !brandName.equals(that.brandName) : that.brandName != null) return false;
		if (brandLongName != null ? !brandLongName.equals(that.brandLongName) : that.brandLongName != null) return false;
		if (contactEmail != null ? !contactEmail.equals(that.contactEmail) : that.contactEmail != null) return false;
		if (replyToEmail != null ? !replyToEmail.equals(that.replyToEmail) : that.replyToEmail != null) return false;
		return homePage != null ? homePage.equals(that.homePage) : that.homePage == null;

	}

	@Override
	public int hashCode() {
		// Combines the same six fields that equals compares, multiplying by 31 at each step and
		// counting null as 0. This keeps equal objects hashing alike.
		int result = brandId != null ? brandId.hashCode() : 0;
		result = 31 * result + (brandName != null ? brandName.hashCode() : 0);
		result = 31 * result + (brandLongName != null ? brandLongName.hashCode() : 0);
		result = 31 * result + (contactEmail != null ? contactEmail.hashCode() : 0);
		result = 31 * result + (replyToEmail != null ? replyToEmail.hashCode() : 0);
		result = 31 * result + (homePage != null ? homePage.hashCode() : 0);
		return result;
	}
}
