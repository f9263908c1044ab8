package com.jalvelio.common.databind;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

/**
 * A factory for conveniently creating fully configured object mapper
 */
public class ObjectMapperFactory {
    /**
     * Creates an Objectmapper with some good configuration defaults
     * @return the object mapper
     */
    public ObjectMapper createMapper() {
        final ObjectMapper mapper = new ObjectMapper();
        mapper.registerModule(new JavaTimeModule());
        mapper.registerModule(new Jdk8Module());

        mapper.enable(JsonGenerator.Feature.IGNORE_UNKNOWN);

        // Dates are written as ISO-8601 strings instead of numeric timestamps.
        mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        mapper.disable(SerializationFeature.WRITE_EMPTY_JSON_ARRAYS);
        mapper.disable(SerializationFeature.WRITE_NULL_MAP_VALUES);

        // Extra fields in the input are ignored, so payloads with properties this model lacks
        // still deserialize.
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

        // Nulls, empties and default values such as 0 or false are omitted, so readers must treat
        // a missing field as its default. Map entries are written as they are (since Jackson 2.9 the
        // plain inclusion setting would also drop a map's empty values, e.g. a setting's "" default).
        mapper.setDefaultPropertyInclusion(JsonInclude.Value.construct(JsonInclude.Include.NON_DEFAULT, JsonInclude.Include.ALWAYS));

        return mapper;
    }

}
