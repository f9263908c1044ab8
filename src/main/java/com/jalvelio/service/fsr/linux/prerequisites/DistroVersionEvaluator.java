package com.jalvelio.service.fsr.linux.prerequisites;

import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

/**
 * OS strategy version interface
 * contains supported OS version list
 */
interface DistroVersionEvaluator {
    /**
     * Evaluator that reports every version as unsupported
     */
    DistroVersionEvaluator UNSUPPORTED = (OsVersion) -> false;

    /**
     * Check if an OS version string is supported
     *
     * @param version os version to check
     * @return version is supported
     */
    boolean supportsVersion(String version);

    /**
     * OS version strategy implementation
     */
    class ByVersionList implements DistroVersionEvaluator {

        /**
         * function that extracts major.minor version from the version string
         * e.g. 18.04.1 -> 18.04
         */
        private final Function<String, Optional<String>> versionTranslator;

        /**
         * supported major.minor versions for the given distribution
         */
        private final List<String> supportedVersions;

        /**
         * @param versionTranslator function to extract major.minor version from the OS version string
         * @param supportedVersions major.minor version values marked as supported
         */
        ByVersionList(final Function<String, Optional<String>> versionTranslator,
                      final String... supportedVersions) {
            this.versionTranslator = versionTranslator;
            // Arrays.asList gives a fixed-size list backed by the passed array, so later writes to
            // that array show through here.
            this.supportedVersions = Arrays.asList(supportedVersions);
        }

        List<String> getSupportedVersions() {
            // Returns an immutable copy so callers cannot alter the supported list. Guava's copyOf
            // rejects null elements.
            return ImmutableList.copyOf(this.supportedVersions);
        }

        /**
         * Check if version is supported for an OS strategy
         *
         * @param version os version to check
         * @return version is supported
         */
        @Override
        public boolean supportsVersion(final String version) {
            // A version the translator cannot parse counts as unsupported. The match is exact on
            // strings, so "7.10" never matches "7.1".
            return this.versionTranslator.apply(version)
                    .map(this.supportedVersions::contains)
                    .orElse(false);
        }
    }
}
