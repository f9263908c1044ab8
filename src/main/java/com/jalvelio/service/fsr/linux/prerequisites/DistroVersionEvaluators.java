package com.jalvelio.service.fsr.linux.prerequisites;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * static supported distribution strategy implementations
 */
final class DistroVersionEvaluators {
    /**
     * regular expression pattern to cut the major.minor version from the entire OS version string
     */
    private static final String volumeMajorMinorVersionRegex = "(?<!\\.)^\\d+(\\.\\d+){0,1}";

    /**
     * static method to extract major.minor version from the OS version string
     *
     * @param systemVersion system version string
     * @return OS version
     */
    static Optional<String> extractMajorMinorFromVersion(final String systemVersion) {
        // The pattern keeps the leading digits and at most one ".digits" group, so "7.4.1708"
        // gives "7.4" and "7" gives "7". A string not starting with a digit gives empty.
        final Matcher regexMatcher = Pattern.compile(volumeMajorMinorVersionRegex).matcher(systemVersion);
        // The pattern has one capturing group, so groupCount() is always 1 and the result depends
        // only on find().
        if (regexMatcher.groupCount() > 0 && regexMatcher.find()) {
            return Optional.of(regexMatcher.group());
        }

        return Optional.empty();
    }

    /**
     * supported versions for a redhat based distribution
     */
    static class RhelVersionEvaluator extends DistroVersionEvaluator.ByVersionList {

        /**
         * Compared as exact major.minor strings against the output of
         * extractMajorMinorFromVersion.
         */
        static final String[] SUPPORTED_VERSIONS = {"7.2", "7.3", "7.4", "7.5", "7.6", "7.7"};

        RhelVersionEvaluator() {
            super(DistroVersionEvaluators::extractMajorMinorFromVersion, SUPPORTED_VERSIONS);
        }
    }

    /**
     * supported versions for a centos based distribution
     */
    static class CentosVersionEvaluator extends DistroVersionEvaluator.ByVersionList {

        /**
         * Compared as exact major.minor strings. This list differs from the RHEL one.
         */
        static final String[] SUPPORTED_VERSIONS = {"7.1", "7.3", "7.4", "7.5", "7.6", "7.7"};

        CentosVersionEvaluator() {
            super(DistroVersionEvaluators::extractMajorMinorFromVersion, SUPPORTED_VERSIONS);
        }
    }
}
