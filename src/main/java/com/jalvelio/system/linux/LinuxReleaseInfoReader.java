/*
 * Reads Linux distribution details from fixed release files under /etc. The key-value files are
 * loaded with java.util.Properties, and the value for one key is returned. For redhat-release, the
 * first line is returned. Every double quote is removed from returned values. A missing or
 * unreadable file yields an empty Optional after a debug log, never an exception.
 */
package com.jalvelio.system.linux;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class LinuxReleaseInfoReader {

    private static final Logger LOGGER = LoggerFactory.getLogger(LinuxReleaseInfoReader.class);
    private static final String OS_RELEASE_FILE = "/etc/os-release";
    private static final String UPSTREAM_RELEASE_FILE = "/etc/upstream-release/lsb-release";
    private static final String LSB_RELEASE_FILE = "/etc/lsb-release";
    private static final String REDHAT_RELEASE_FILE = "/etc/redhat-release";

    public static Optional<String> readFromUpStreamRelease(String key) {
        return getValue(UPSTREAM_RELEASE_FILE, key);
    }

    public static Optional<String> readFromOsRelease(String key) {
        return getValue(OS_RELEASE_FILE, key);
    }

    public static Optional<String> readFromLsbRelease(String key) {
        return getValue(LSB_RELEASE_FILE, key);
    }

    public static Optional<String> readFromRedHatRelease() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(REDHAT_RELEASE_FILE), StandardCharsets.UTF_8))) {
            // Only the first line is read; an empty file gives null and therefore an empty
            // Optional.
            return Optional.ofNullable(reader.readLine()).map(v -> v.replace("\"", ""));
        } catch (FileNotFoundException e) {
            LOGGER.debug("Unable to read distro name from non-existent " + REDHAT_RELEASE_FILE);
        } catch (IOException e) {
            LOGGER.debug("Unable to read distro name from " + REDHAT_RELEASE_FILE, e);
        }
        return Optional.empty();
    }

    private static Optional<String> getValue(String filePath, String keyName) {
        try (FileInputStream fileInputStream = new FileInputStream(filePath)) {
            Properties props = new Properties();
            // Properties treats lines of the form KEY=value as entries and decodes the stream as
            // ISO 8859-1; for example, VERSION="1.2" gives 1.2 once the quotes are removed.
            props.load(fileInputStream);
            // replace removes every double quote in the value, not only the surrounding pair.
            return Optional.ofNullable(props.getProperty(keyName)).map(v -> v.replace("\"", ""));
        } catch (FileNotFoundException e) {
            LOGGER.debug("Unable to read distro name from non-existent " + filePath);
        } catch (IOException e) {
            LOGGER.debug("Unable to read distro name from " + filePath, e);
        }
        return Optional.empty();
    }

}
