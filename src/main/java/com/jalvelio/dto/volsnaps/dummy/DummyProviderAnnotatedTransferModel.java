/*
 * Holds one immutable snapshot of the dummy provider's settings as read from JSON, pairing each of
 * its four values with a ConfigAnnotationDto of the matching type. Jackson builds it through the
 * annotated constructor, and afterwards the class itself only reads the fields through getters and
 * toString. The volume set is stored in an unmodifiable form, so callers cannot change it through
 * the getter.
 */
package com.jalvelio.dto.volsnaps.dummy;

import com.jalvelio.dto.volsnap.ConfigAnnotationDto;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.Set;

public class DummyProviderAnnotatedTransferModel {

    private final boolean enabled;
    private final ConfigAnnotationDto<Boolean> enabledAnnotation;
    private final boolean available;
    private final ConfigAnnotationDto<Boolean> availableAnnotation;
    private final Set<String> supportedVolumes;
    private final ConfigAnnotationDto<Set<String>> supportedVolumesAnnotation;
    private final String redirectRootPath;
    private final ConfigAnnotationDto<String> redirectRootPathAnnotation;

    /**
     * Jackson matches each JSON key to the parameter of the same name. With default Jackson
     * settings, a missing enabled or available key arrives as false because those parameters are
     * primitives. Missing annotations and a missing redirectRootPath arrive as null and are stored
     * as they are.
     */
    @JsonCreator
    public DummyProviderAnnotatedTransferModel(@JsonProperty("enabled") boolean enabled, @JsonProperty("enabledAnnotation") ConfigAnnotationDto<Boolean> enabledAnnotation, @JsonProperty("available") boolean available, @JsonProperty("availableAnnotation") ConfigAnnotationDto<Boolean> availableAnnotation, @JsonProperty("supportedVolumes") Set<String> supportedVolumes, @JsonProperty("supportedVolumesAnnotation") ConfigAnnotationDto<Set<String>> supportedVolumesAnnotation, @JsonProperty("redirectRootPath") String redirectRootPath, @JsonProperty("redirectRootPathAnnotation") ConfigAnnotationDto<String> redirectRootPathAnnotation) {
        this.enabled = enabled;
        this.enabledAnnotation = enabledAnnotation;
        this.available = available;
        this.availableAnnotation = availableAnnotation;
        // A null set becomes an empty immutable set, so getSupportedVolumes never returns null. A
        // non-null set is copied with ImmutableSet.copyOf, which keeps the source's iteration
        // order and throws NullPointerException if any element is null.
        this.supportedVolumes = supportedVolumes != null ? ImmutableSet.copyOf(supportedVolumes) : Collections.emptySet();
        this.supportedVolumesAnnotation = supportedVolumesAnnotation;
        this.redirectRootPath = redirectRootPath;
        this.redirectRootPathAnnotation = redirectRootPathAnnotation;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public ConfigAnnotationDto<Boolean> getEnabledAnnotation() {
        return this.enabledAnnotation;
    }

    public boolean isAvailable() {
        return this.available;
    }

    public ConfigAnnotationDto<Boolean> getAvailableAnnotation() {
        return this.availableAnnotation;
    }

    public Set<String> getSupportedVolumes() {
        return this.supportedVolumes;
    }

    public ConfigAnnotationDto<Set<String>> getSupportedVolumesAnnotation() {
        return this.supportedVolumesAnnotation;
    }

    public String getRedirectRootPath() {
        return this.redirectRootPath;
    }

    public ConfigAnnotationDto<String> getRedirectRootPathAnnotation() {
        return this.redirectRootPathAnnotation;
    }

    /**
     * The path is wrapped in single quotes unconditionally, so a null path prints as 'null' and
     * looks the same as the literal string null. This differs from the quoteString helper used in
     * the jfs2 models.
     */
    public String toString() {
        return new StringBuilder()
                .append("DummyProviderAnnotatedTransferModel{enabled=").append(this.enabled)
                .append(", enabledAnnotation=").append(this.enabledAnnotation)
                .append(", available=").append(this.available)
                .append(", availableAnnotation=").append(this.availableAnnotation)
                .append(", supportedVolumes=").append(this.supportedVolumes)
                .append(", supportedVolumesAnnotation=").append(this.supportedVolumesAnnotation)
                .append(", redirectRootPath='").append(this.redirectRootPath).append('\'')
                .append(", redirectRootPathAnnotation=").append(this.redirectRootPathAnnotation)
                .append('}').toString();
    }
}
