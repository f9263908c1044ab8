package com.jalvelio.common.brand;

/**
 * The version of the installed brand files.
 */
public interface BrandVersion {

    String getBrandVersion();
}
