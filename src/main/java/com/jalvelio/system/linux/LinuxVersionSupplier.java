/*
 * Builds an OsVersion from DISTRIB_RELEASE in upstream lsb-release, else VERSION_ID in os-release,
 * else from an empty string; a missing file only empties the Optional.
 */
package com.jalvelio.system.linux;

import com.jalvelio.common.system.OsVersion;

public class LinuxVersionSupplier implements LinuxInfoSupplier.OsVersionSupplier {

    private static final String DISTRIB_RELEASE = "DISTRIB_RELEASE";
    private static final String VERSION_ID = "VERSION_ID";

    @Override
    public OsVersion getOsVersion() {
        String versionString =
                LinuxReleaseInfoReader.readFromUpStreamRelease(DISTRIB_RELEASE)
                        .orElse(LinuxReleaseInfoReader.readFromOsRelease(VERSION_ID).orElse(""));
        return new OsVersion(versionString);
    }

}
