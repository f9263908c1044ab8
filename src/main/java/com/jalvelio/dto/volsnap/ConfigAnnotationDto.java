/*
 * Immutable generic record of one configuration value's candidates: a source marker plus a
 * default, stored and profiled value, each optional. Jackson builds it through the annotated
 * constructor. The field-level inclusion annotations keep all three optionals in the output even
 * when they are empty.
 */
package com.jalvelio.dto.volsnap;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

public class ConfigAnnotationDto<T> {

    /**
     * Three markers, one for each candidate field. Nothing here checks that the candidate a marker
     * names is actually present.
     */
    public enum Source { DEFAULTED, STORED, PROFILED }

    private final Source source;
    /**
     * A bare JsonInclude means ALWAYS, so this field is written even when empty, overriding any
     * broader inclusion rule on the mapper.
     */
    @JsonInclude
    private final Optional<T> defaultValue;
    @JsonInclude
    private final Optional<T> storedValue;
    @JsonInclude
    private final Optional<T> profiledValue;

    @JsonCreator
    public ConfigAnnotationDto(
            @JsonProperty("source")
            Source source,
            @JsonProperty("defaultValue")
            Optional<T> defaultValue,
            @JsonProperty("storedValue")
            Optional<T> storedValue,
            @JsonProperty("profiledValue")
            Optional<T> profiledValue) {

        // Arguments are stored without null checks or copying.
        this.source = source;
        this.defaultValue = defaultValue;
        this.storedValue = storedValue;
        this.profiledValue = profiledValue;
    }

    public Source getSource() {
        return source;
    }

    public Optional<T> getDefaultValue() {
        return defaultValue;
    }

    public Optional<T> getProfiledValue() {
        return profiledValue;
    }

    public Optional<T> getStoredValue() {
        return storedValue;
    }

    @Override
    public String toString() {
        // The printed label is ConfigAnnotation, not the full class name.
        return "ConfigAnnotation{" +
                "source=" + source +
                ", defaultValue=" + defaultValue +
                ", storedValue=" + storedValue +
                ", profiledValue=" + profiledValue +
                '}';
    }
}
