/*
 * Builds an OsInfo for the Linux host on the first getInfo call and returns that same instance on
 * later calls. The variant comes from DISTRIB_ID in upstream lsb-release, else from ID in
 * os-release, matched against a fixed set of IDs. The version comes from an injected
 * OsVersionSupplier; any failure there is logged and replaced by an empty version. The description
 * tries PRETTY_NAME in os-release, then DISTRIB_DESCRIPTION in lsb-release, then the first line of
 * redhat-release.
 */
package com.jalvelio.system.linux;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.system.OsInfo;
import com.jalvelio.common.system.OsInfoSupplier;
import com.jalvelio.common.system.OsVariant;
import com.jalvelio.common.system.OsVersion;

import java.lang.management.ManagementFactory;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinuxInfoSupplier implements OsInfoSupplier {

    private static final Logger LOGGER = LoggerFactory.getLogger(LinuxInfoSupplier.class);
    private static final String ID = "ID";
    private static final String PRETTY_NAME = "PRETTY_NAME";
    private static final String DISTRIB_ID = "DISTRIB_ID";
    private static final String DISTRIB_DESCRIPTION = "DISTRIB_DESCRIPTION";

    private final OsVersionSupplier osVersionSupplier;
    private final StringResource stringResource;
    private OsInfo osInfo;

    public LinuxInfoSupplier(final OsVersionSupplier osVersionSupplier,
                             final StringResource stringResource) {
        this.osVersionSupplier = osVersionSupplier;
        this.stringResource = stringResource;
    }

    @Override
    public OsInfo getInfo() {
        // Release files are read only when osInfo is still null, so later changes to them are not
        // seen.
        if (osInfo == null) {
            osInfo = new OsInfo(
                    "linux",
                    getOsVariant(),
                    getOsVersion(),
                    getDescription(),
                    ManagementFactory.getOperatingSystemMXBean().getArch()
            );
        }
        return osInfo;
    }

    private OsVersion getOsVersion()  {
        try {
            return osVersionSupplier.getOsVersion();
        } catch (Exception e) {
            // Any exception, unchecked ones included, becomes an OsVersion with an empty string,
            // so getInfo still completes.
            LOGGER.error(stringResource.getString("could.not.get.os.version"), e);
            return new OsVersion("");
        }
    }

    private String getDescription() {
        // The nested orElse arguments are evaluated eagerly, so all three files are read on each
        // call, whichever one supplies the value.
        return LinuxReleaseInfoReader.readFromOsRelease(PRETTY_NAME)
                .orElse(LinuxReleaseInfoReader.readFromLsbRelease(DISTRIB_DESCRIPTION)
                        .orElse(LinuxReleaseInfoReader.readFromRedHatRelease()
                                .orElse("")));
    }

    private OsVariant getOsVariant() {
        // With neither key present, the empty string reaches the default branch and yields
        // UNKNOWN. Locale.ROOT keeps the lowercasing independent of the default locale, so
        // "Ubuntu" becomes "ubuntu".
        String distroID = LinuxReleaseInfoReader.readFromUpStreamRelease(DISTRIB_ID)
                .orElse(LinuxReleaseInfoReader.readFromOsRelease(ID).orElse(""))
                .toLowerCase(Locale.ROOT);
        return parseID(distroID);
    }

    /**
     * Only four IDs are recognised; "sles" maps to SUSE, and every other value is logged and
     * mapped to UNKNOWN.
     */
    private OsVariant parseID(String distroID) {
        switch (distroID) {
            case "ubuntu":
                return OsVariant.UBUNTU;
            case "centos":
                return OsVariant.CENTOS;
            case "rhel":
                return OsVariant.RHEL;
            case "sles":
                return OsVariant.SUSE;
            default:
                LOGGER.warn(stringResource.format("unknown.distro.variant.0", distroID));
                return OsVariant.UNKNOWN;
        }
    }

    /**
     * getOsVersion may throw checked exceptions; the private getOsVersion above catches them.
     */
    public interface OsVersionSupplier {
        OsVersion getOsVersion() throws Exception;

    }
}
