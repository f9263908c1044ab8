package com.jalvelio.system.linux;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Cuts the dotted version number out of a distribution's release text, e.g. "18.04.1" from the
 * os-release VERSION "18.04.1 LTS (Bionic Beaver)" or "7.4.1708" from the redhat-release line
 * "CentOS Linux release 7.4.1708 (Core)". Text without a version gives empty.
 */
final class LinuxFsbVersionParser {

    private static final Pattern LEADING_VERSION = Pattern.compile("^\\s*\"?(\\d+(\\.\\d+)*)");
    private static final Pattern RELEASE_VERSION = Pattern.compile("\\brelease\\s+(\\d+(\\.\\d+)*)");

    private LinuxFsbVersionParser() {
    }

    static Optional<String> parseUbuntu(String version) {
        return find(LEADING_VERSION, version);
    }

    static Optional<String> parseRhel(String version) {
        return find(LEADING_VERSION, version);
    }

    static Optional<String> parseCentos(String releaseLine) {
        return find(RELEASE_VERSION, releaseLine);
    }

    private static Optional<String> find(Pattern pattern, String text) {
        Matcher matcher = pattern.matcher(text);
        return matcher.find() ? Optional.of(matcher.group(1)) : Optional.empty();
    }
}
