/*
 * Parses a meta data type name, trimmed and case-insensitive, falling back to a given default, or
 * to XUML in the one-argument form.
 */
package com.jalvelio.agentframework.selection;

import com.jalvelio.util.text.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Defines the supported meta data types.
 */
public enum MetaDataType {

	XUML, GLADE;

	private static final Logger LOGGER = LoggerFactory.getLogger(MetaDataType.class);
	
	public static MetaDataType parse(String text, MetaDataType defaultType) {
		if (!StringUtils.hasText(text)) {
			return defaultType;
		}
		// Unknown names are logged and mapped to the default instead of throwing.
		try {
			return valueOf(text.trim().toUpperCase());
		} catch (IllegalArgumentException e) {
			LOGGER.error("\"" + text + "\" is not a valid meta data type", e);
			return defaultType;
		}
	}

	public static MetaDataType parse(String text) {
		return parse(text, XUML);
	}

}
