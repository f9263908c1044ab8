/*
 * Reports the Linux variant together with a version string chosen for that variant. The
 * constructor calls getInfo once to fix the variant. It also registers version readers for CentOS,
 * RHEL and Ubuntu. The object returned by get looks up the reader on every getVersion call; it
 * reads release data through LinuxReleaseInfoReader and parses it with LinuxFsbVersionParser. When
 * there is no registered reader, or reading or parsing yields nothing, the version held by the
 * wrapped info supplier is used.
 */
package com.jalvelio.system.linux;

import com.jalvelio.common.system.OsInfo;
import com.jalvelio.common.system.OsVariant;
import com.jalvelio.common.system.linux.LinuxFsbSystemInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

public class LinuxFsbSystemInfoSupplier implements Supplier<LinuxFsbSystemInfo> {

    private final OsVariant osVariant;
    private final Map<OsVariant, VersionSupplier> variantVersionMap = new HashMap<>();
    private final Supplier<OsInfo> infoSupplier;

    public LinuxFsbSystemInfoSupplier(LinuxInfoSupplier infoSupplier) {
        // The variant is read once here, so every object built by get reports this same value.
        this.osVariant = infoSupplier.getInfo().getOsVariant();
        this.infoSupplier = infoSupplier::getInfo;
        variantVersionMap.putAll(getVariantVersionMap());
    }

    private Map<OsVariant, VersionSupplier> getVariantVersionMap() {
        Map<OsVariant, VersionSupplier> variantVersionMap = new HashMap<>();
        variantVersionMap.put(OsVariant.CENTOS, this::getCentosVersion);
        variantVersionMap.put(OsVariant.RHEL, this::getRhelVersion);
        variantVersionMap.put(OsVariant.UBUNTU, this::getUbuntuVersion);
        return variantVersionMap;
    }

    @Override
    public LinuxFsbSystemInfo get() {
        return new LinuxFsbSystemInfo() {
            @Override
            public OsVariant getOsVariant() {
                return LinuxFsbSystemInfoSupplier.this.osVariant;
            }

            @Override
            public String getVersion() {
                // A variant with no entry in the map, such as SUSE or UNKNOWN, falls back to
                // readDefaultVersion as its reader.
                return LinuxFsbSystemInfoSupplier.this.variantVersionMap
                        .getOrDefault(LinuxFsbSystemInfoSupplier.this.osVariant, LinuxFsbSystemInfoSupplier.this::readDefaultVersion)
                        .getVersion();
            }
        };
    }

    String getVersion(Supplier<Optional<String>> versionSupplier, Function<String, Optional<String>> parser) {
        // orElse evaluates its argument eagerly, so readDefaultVersion runs on every call, even
        // when the parsed value is present.
        return versionSupplier
                .get()
                .flatMap(parser)
                .orElse(readDefaultVersion());
    }

    private String getUbuntuVersion() {
        return getVersion(this::readUbuntuVersion, LinuxFsbVersionParser::parseUbuntu);
    }

    private String getRhelVersion() {
        return getVersion(this::readRhelVersion, LinuxFsbVersionParser::parseRhel);
    }

    private String getCentosVersion() {
        return getVersion(this::readCentosVersion, LinuxFsbVersionParser::parseCentos);
    }

    public String readDefaultVersion() {
        return infoSupplier.get().getOsVersion().getVersion();
    }

    /**
     * Ubuntu and RHEL both take the VERSION key of os-release; only CentOS reads the first line of
     * redhat-release.
     */
    public Optional<String> readUbuntuVersion() {
        return getOsReleaseVersion();
    }

    public Optional<String> readRhelVersion() {
        return getOsReleaseVersion();
    }

    public Optional<String> readCentosVersion() {
        return LinuxReleaseInfoReader.readFromRedHatRelease();
    }

    private Optional<String> getOsReleaseVersion() {
        return LinuxReleaseInfoReader.readFromOsRelease("VERSION");
    }

    /**
     * Lets the map hold method references to the private per-variant getters and to
     * readDefaultVersion under one type.
     */
    private interface VersionSupplier {
        String getVersion();
    }
}
