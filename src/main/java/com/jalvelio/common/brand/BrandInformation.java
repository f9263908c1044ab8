package com.jalvelio.common.brand;

/**
 * The brand the agent is installed under: its names, contact addresses and home page.
 */
public interface BrandInformation {

    String getBrandId();

    String getBrandName();

    String getBrandLongName();

    String getContactEmail();

    String getReplyToEmail();

    String getHomePage();
}
