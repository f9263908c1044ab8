package com.jalvelio.validation.response;

/**
 * What part of a request a {@link FieldProperty} names.
 */
public enum FieldUnit {
    FIELD
}
