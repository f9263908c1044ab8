/*
 * Pairs a brand version string with an integer compatibility version and compares them by value.
 * Two instances are equal only when both fields match, with a null version matching only another
 * null.
 */
package com.jalvelio.common.brand;

public class BrandVersionInformation {
  private String brandVersion;
  private int brandCompatibilityVersion;

  public BrandVersionInformation(String brandVersion, int brandCompatibilityVersion) {
    this.brandVersion = brandVersion;
    this.brandCompatibilityVersion = brandCompatibilityVersion;
  }

  public String getBrandVersion() {
    return brandVersion;
  }

  public int getBrandCompatibilityVersion() {
    return brandCompatibilityVersion;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    BrandVersionInformation that = (BrandVersionInformation) o;

    if (brandCompatibilityVersion != that.brandCompatibilityVersion) return false;
    // The null check avoids calling equals on a null version and lets two null versions compare as
    // equal.
    return brandVersion != null ? brandVersion.equals(that.brandVersion) : that.brandVersion == null;
  }

  @Override
  public int hashCode() {
    int result = brandVersion != null ? brandVersion.hashCode() : 0;
    // The int is folded in directly, so hashCode agrees with equals.
    result = 31 * result + brandCompatibilityVersion;
    return result;
  }

  @Override
  public String toString() {
    return "BrandVersionInformation{" +
        "brandVersion='" + brandVersion + '\'' +
        ", brandCompatibilityVersion='" + brandCompatibilityVersion + '\'' +
        '}';
  }
}
