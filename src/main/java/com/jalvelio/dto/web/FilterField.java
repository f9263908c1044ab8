package com.jalvelio.dto.web;

/**
 * A field of a filter that failed validation.
 */
public enum FilterField {
    NAME, SPEC, GENERIC
}
