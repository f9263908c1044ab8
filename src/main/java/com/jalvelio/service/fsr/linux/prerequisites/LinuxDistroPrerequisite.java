package com.jalvelio.service.fsr.linux.prerequisites;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.system.OsVariant;
import com.jalvelio.common.system.linux.LinuxFsbSystemInfo;
import com.jalvelio.service.fsr.linux.LinuxFsbSupportPrerequisite;
import com.jalvelio.shared.flags.BetaFeatureFlag;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.springframework.stereotype.Component;

/**
 * Check if OS and Version is supported by ReT Linux FSR
 */
@Component
class LinuxDistroPrerequisite implements LinuxFsbSupportPrerequisite {
    /**
     * Strings library
     */
    private final StringResource stringResource;
    /**
     * Linux OS system info
     */
    private final LinuxFsbSystemInfo fsbSystemInfo;
    /**
     * os distribution is supported flag
     * This flag is calculated during the setup and cached.
     */
    private final boolean isSupported;

    /**
     * Custom exception to detect unsupported OS/Version
     */
    private static class DistroUnsupportedException extends Exception {
        /**
         * building internal exception with the error text
         *
         * @param stringResource strings/i18/env. library
         * @param fsbSystemInfo  fsr system info model
         */
        DistroUnsupportedException(final StringResource stringResource,
                                   final LinuxFsbSystemInfo fsbSystemInfo) {
            // Argument 0 is the distribution's full name and argument 1 is the raw version string.
            super(stringResource.format("fsb.unsupported.for.linux.distro.0.version.1",
                    fsbSystemInfo.getOsVariant().getFullName(),
                    fsbSystemInfo.getVersion()));
        }
    }

    /**
     * ReT Linux FSR supported distributions flag builder.
     */
    LinuxDistroPrerequisite(final StringResource stringResource,
                            final Supplier<LinuxFsbSystemInfo> linuxFsbSystemInfoSupplier) {
        this.stringResource = stringResource;
        // The supplier is called only once, so the system info and the support result stay fixed
        // for the lifetime of this bean.
        this.fsbSystemInfo = linuxFsbSystemInfoSupplier.get();
        // Any OS variant missing from the map falls back to UNSUPPORTED, so every distribution
        // other than CentOS and RHEL fails the check.
        this.isSupported = getAllSupportedDistributions()
                .getOrDefault(this.fsbSystemInfo.getOsVariant(), DistroVersionEvaluator.UNSUPPORTED)
                .supportsVersion(this.fsbSystemInfo.getVersion());
    }


    /**
     * Getting supported distributions set
     *
     * @return supported OS/Versions map
     */
    Map<OsVariant, DistroVersionEvaluator> getAllSupportedDistributions() {
        // A new map with new evaluators is built on every call, so callers may modify the result.
        final Map<OsVariant, DistroVersionEvaluator> result = new HashMap<>();
        result.put(OsVariant.CENTOS, new DistroVersionEvaluators.CentosVersionEvaluator());
        result.put(OsVariant.RHEL, new DistroVersionEvaluators.RhelVersionEvaluator());
        return result;
    }

    /**
     * FSR supported distribution prerequisite check
     */
    @Override
    public void check() throws Exception {
        // The beta flag is read on every check, so enabling it bypasses the cached support result
        // without rebuilding this bean.
        if (BetaFeatureFlag.LINUX_FSB_DISTRO_CHECK_IGNORED.isEnabled()) {
            return;
        }

        if (!this.isSupported) {
            throw new DistroUnsupportedException(this.stringResource, this.fsbSystemInfo);
        }
    }

    /**
     * FSR supported distribution prerequisite description
     * @return description text
     */
    @Override
    public String description() {
        // The same text is returned whether or not the check passes.
        return stringResource.getString("fsb.linux.prerequisite.distro.not.supported");
    }
}
