/*
 * Determines the update architecture once, at construction, from the "tags" entry of the setup
 * properties file. The entry is a comma-separated list in which at most one item may start with
 * "arch_". Its suffix is the architecture, except that x64 and x86 mean none. A missing file, an
 * unreadable file or a malformed tag aborts construction with an exception, and after that
 * getUpdateArchitecture only returns the cached value.
 */
package com.jalvelio.agentservice.cloud;

import com.jalvelio.shared.startup.SetupPropertiesFileLocation;

import java.io.BufferedReader;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class UpdateArchitectureProviderImpl implements UpdateArchitectureProvider {

    private static final String TAGS_PROPERTY_NAME = "tags";

    /**
     * Kept separate from other failures so that readArchTag can rethrow it unwrapped.
     */
    private class InvalidArchitectureTag extends RuntimeException {
        public InvalidArchitectureTag(String tag) {
            super(MessageFormat.format("Architecture tag {0} in setup.properties has invalid format", tag));
        }
    }

    private final String architecture;

    private UpdateArchitectureProviderImpl(SetupPropertiesFileLocation setupPropertiesFileLocation) {
        // Stored as a nullable String, and getUpdateArchitecture turns it back into an Optional.
        this.architecture = readArchTag(setupPropertiesFileLocation).orElse(null);
    }

    private Optional<String> readArchTag(SetupPropertiesFileLocation setupPropertiesFileLocation) {
        try (BufferedReader reader = Files.newBufferedReader(setupPropertiesFileLocation.getSetupPropertiesFileLocation())) {
            Properties setupProps = new Properties();
            setupProps.load(reader);

            return Optional.ofNullable(setupProps.getProperty(TAGS_PROPERTY_NAME))
                    .flatMap(this::extractArchFromTagProperty);
        }
        catch (InvalidArchitectureTag ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new RuntimeException("Could not read architecture tag during startup", ex);
        }
    }

    /**
     * Compares case-insensitively, so "X64" also gives null. Any other suffix, such as "arm64", is
     * returned unchanged.
     */
    private String tagArchToUpdateArch(String tag) {
        if (tag.toLowerCase().equals("x64") || tag.toLowerCase().equals("x86")) {
            // x64 and x86 tags map to no update architecture
            return null;
        }
        else {
            return tag;
        }
    }

    /**
     * Worked examples. "os_win,arch_arm64" filters down to "arch_arm64" and yields "arm64".
     * "arch_x64" yields empty. "arch_a,arch_b" joins into a value containing a comma and throws.
     * "arch_" has its start position 5 equal to its length and throws.
     */
    private Optional<String> extractArchFromTagProperty(String property) {
        final String tagArchValue = Arrays
                .stream(property.split(","))
                .filter(item -> item.startsWith("arch_"))
                .collect(Collectors.joining(","));

        if (tagArchValue.isEmpty()) {
            return Optional.empty();
        }
        if (tagArchValue.contains(",")) {
            throw new InvalidArchitectureTag(tagArchValue);
        }
        final int archStartPos = tagArchValue.indexOf("_") + 1;
        if (archStartPos >= tagArchValue.length()) {
            throw new InvalidArchitectureTag(tagArchValue);
        }
        return Optional.ofNullable(tagArchToUpdateArch(tagArchValue.substring(archStartPos)));
    }

    @Override
    public Optional<String> getUpdateArchitecture() {
        return Optional.ofNullable(architecture);
    }
}
