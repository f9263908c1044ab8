package com.talrotro.volsnaps.lvm.config.model;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * The versioned LVM provider configuration file; its "version" property names the model that
 * binds the rest.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "version")
@JsonSubTypes({
    @JsonSubTypes.Type(value = LvmProviderConfigModelV0.class, name = "0")
})
public abstract class LvmProviderConfigModel {
}
