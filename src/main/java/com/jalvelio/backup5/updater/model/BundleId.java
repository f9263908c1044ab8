/*
 * Identifies the kinds of bundle. parse matches names case-insensitively, so "jre" gives JRE, and
 * any unmatched name, including null, gives UNKNOWN.
 */
package com.jalvelio.backup5.updater.model;

public enum BundleId {
    UPDATER("Updater"),
    CLIENT("Client"),
    BRAND("Brand"),
    JRE("JRE"),
    CONVERTER("Converter"), UNKNOWN("Unknown");
    private final String id;

    BundleId(String id) {
        this.id = id;
    }

    public static BundleId parse(String type) {
        for (BundleId bundleId : values()) {
            if (bundleId.id.equalsIgnoreCase(type)) {
                return bundleId;
            }
        }
        return UNKNOWN;
    }
}
