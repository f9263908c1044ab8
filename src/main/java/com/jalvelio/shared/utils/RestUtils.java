package com.jalvelio.shared.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.springframework.http.converter.AbstractJacksonHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.http.converter.xml.Jaxb2RootElementHttpMessageConverter;

public class RestUtils {

	/**
	 * Leaves the list with one MappingJackson2 converter that uses the given ObjectMapper, placed
	 * before any JAXB converter.
	 */
	public static void configureMessageConverters(
			ObjectMapper jacksonObjectMapper,
			List<HttpMessageConverter<?>> converters) {

		// Remove all Jackson converters, ensure we have only one instance with our own ObjectMapper configuration
		converters.removeIf(messageConverter -> messageConverter instanceof AbstractJacksonHttpMessageConverter);

		MappingJackson2HttpMessageConverter jackson2Converter = null;
		HttpMessageConverter<?> jaxb2Converter = null;

		// Find the Jackson and JAXB converters
		for (HttpMessageConverter<?> entry : converters) {
			// A MappingJackson2 converter that survived the removal is reused rather than
			// duplicated.
			if (entry instanceof MappingJackson2HttpMessageConverter converter) {
				converter.setObjectMapper(jacksonObjectMapper);
				jackson2Converter = converter;
				continue;
			}
			if (entry instanceof Jaxb2RootElementHttpMessageConverter) {
				jaxb2Converter = entry;
				continue;
			}
		}

		// Configure Jackson2 converter, or create and add one if necessary
		if (jackson2Converter == null) {
			jackson2Converter = new MappingJackson2HttpMessageConverter(jacksonObjectMapper);
			converters.add(jackson2Converter);
		}
		jackson2Converter.setObjectMapper(jacksonObjectMapper);

		// Converters are tried in list order, so Jackson must come first for JSON to be preferred
		// over XML.
		if (jaxb2Converter != null && converters.indexOf(jackson2Converter) > converters.indexOf(jaxb2Converter)) {
			// Move Jackson2 (default JSON) converter before JAXB converter
			converters.remove(jackson2Converter);
			// The JAXB index is read after the removal, so Jackson lands directly before JAXB.
			converters.add(converters.indexOf(jaxb2Converter), jackson2Converter);
		}
	}

}
