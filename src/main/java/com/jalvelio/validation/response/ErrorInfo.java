/*
 * Holds an error response body for JSON. Jackson builds it from the five named properties through
 * the annotated constructor, and code builds it through the Builder, whose build passes its fields
 * to the same constructor. Both paths normalize the two lists, so the getters never return null
 * for them. NON_EMPTY inclusion then leaves empty lists and null or empty strings out of the
 * written JSON.
 */
package com.jalvelio.validation.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The body of an error response, after the "problem details" form: a type URI, a title, a detail
 * and, for bad requests, the invalid parameters or unreadable fields. Empty parts are left out.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class ErrorInfo {

    private final String type;
    private final String title;
    private final String detail;
    private final List<InvalidParameter> invalidParams;
    private final List<FieldProperty> properties;

    @JsonCreator
    public ErrorInfo(@JsonProperty("type") String type,
                     @JsonProperty("title") String title,
                     @JsonProperty("detail") String detail,
                     @JsonProperty("invalidParams") List<InvalidParameter> invalidParams,
                     @JsonProperty("properties") List<FieldProperty> properties) {
        this.type = type;
        this.title = title;
        this.detail = detail;
        // A null list becomes an empty one and a given list is copied. Later changes to the
        // caller's list therefore do not reach the response, and ImmutableList.copyOf throws if
        // the list holds a null element.
        this.invalidParams = invalidParams == null ? ImmutableList.of() : ImmutableList.copyOf(invalidParams);
        this.properties = properties == null ? ImmutableList.of() : ImmutableList.copyOf(properties);
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getDetail() {
        return detail;
    }

    public List<InvalidParameter> getInvalidParams() {
        return invalidParams;
    }

    public List<FieldProperty> getProperties() {
        return properties;
    }

    /**
     * A fluent builder whose unset fields stay null; each setter replaces the earlier value, so
     * calling invalidParams twice keeps only the second list.
     */
    public static class Builder {
        private String type;
        private String title;
        private String detail;
        private List<InvalidParameter> invalidParams;
        private List<FieldProperty> properties;

        private Builder() {
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder detail(String detail) {
            this.detail = detail;
            return this;
        }

        public Builder invalidParams(List<InvalidParameter> invalidParams) {
            this.invalidParams = invalidParams;
            return this;
        }

        public Builder properties(List<FieldProperty> properties) {
            this.properties = properties;
            return this;
        }

        /**
         * Each call makes a new ErrorInfo from the current fields, so one builder can yield
         * several bodies, each with its own copies of the lists.
         */
        public ErrorInfo build() {
            return new ErrorInfo(type, title, detail, invalidParams, properties);
        }
    }
}
