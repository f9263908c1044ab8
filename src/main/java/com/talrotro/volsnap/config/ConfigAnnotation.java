package com.talrotro.volsnap.config;

import com.jalvelio.dto.volsnap.ConfigAnnotationDto;

import java.util.Optional;

/**
 * A setting's value with where it comes from: a profiled value wins over a stored one, which wins
 * over the default.
 */
public final class ConfigAnnotation<T> {

    private final Optional<T> defaultValue;
    private final Optional<T> storedValue;
    private final Optional<T> profiledValue;

    public ConfigAnnotation(Optional<T> defaultValue, Optional<T> storedValue, Optional<T> profiledValue) {
        this.defaultValue = defaultValue;
        this.storedValue = storedValue;
        this.profiledValue = profiledValue;
    }

    public ConfigAnnotationDto.Source getSource() {
        if (profiledValue.isPresent()) {
            return ConfigAnnotationDto.Source.PROFILED;
        }
        return storedValue.isPresent() ? ConfigAnnotationDto.Source.STORED : ConfigAnnotationDto.Source.DEFAULTED;
    }

    /** The winning value; empty when no source has one. */
    public Optional<T> getValue() {
        return profiledValue.or(() -> storedValue).or(() -> defaultValue);
    }

    public ConfigAnnotationDto<T> toDto() {
        return new ConfigAnnotationDto<>(getSource(), defaultValue, storedValue, profiledValue);
    }
}
