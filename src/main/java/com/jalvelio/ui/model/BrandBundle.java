package com.jalvelio.ui.model;

/**
 * The brand's name and contact details.
 */
public interface BrandBundle {

    String getBrandName();

    String getHomePage();

    String getContactEmail();
}
