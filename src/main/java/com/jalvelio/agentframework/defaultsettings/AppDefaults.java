/*
 * Keeps application defaults in a Properties object and answers typed lookups through a
 * PropertiesWrapper built over it. parse turns properties-format text into an instance, and stream
 * turns the properties back into text. Errors in either direction are logged, not thrown.
 */
package com.jalvelio.agentframework.defaultsettings;

import com.jalvelio.util.setting.PropertiesWrapper;
import com.jalvelio.util.text.StringUtils;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppDefaults implements AppDefaultsI  {

	private static final Logger LOGGER = LoggerFactory.getLogger(AppDefaults.class);

	private Properties defaults;
	private PropertiesWrapper wrapper;
	
	/**
	 * Only constructor.
	 * @param defaults The properties containing the defaults.  Can be null.
	 */
	public AppDefaults(Properties defaults) {
		// A null argument becomes an empty Properties, so the wrapper and getProperties never see
		// null.
		this.defaults = defaults != null ? defaults : new Properties();
		this.wrapper = new PropertiesWrapper(this.defaults);
	}

	@Override
	public final boolean getBoolean(final String key, final boolean default_value) {
		return wrapper.getBoolean(key, default_value);
	}
	
	@Override
	public final int getInt(final String key, final int default_value) {
		return wrapper.getInt(key, default_value);
	}
	
	@Override
	public Properties getProperties() {
		return defaults;
	}

	@Override
	public final String getString(final String key) {
		return wrapper.getString(key);
	}
	
	@Override
	public final String getString(final String key, final String default_value) {
		return wrapper.getString(key, default_value);
	}

	public String stream() {
		return stream(defaults);
	}
	
	public static String stream(final Properties properties) {
		try {
			StringWriter writer = new StringWriter();
			// Even an empty comment makes store write a comment header line before the entries.
			properties.store(writer, "");
			return writer.toString();
		} catch (IOException ex) {
			LOGGER.error("Failed to store properties.", ex);
		}

		// Reached only after an IOException.
		return "";
	}

	public static AppDefaults parse(final String contents) {
		Properties props = new Properties();

		// Contents without text skip loading and give an empty instance.
		if (!StringUtils.hasText(contents)) {
			return new AppDefaults(props);
		}
		
		try {
			// If loading fails partway, entries read before the failure stay in props.
			props.load(new StringReader(contents));
		} catch (IOException ex) {
			LOGGER.error("Failed to load properties.", ex);
		}

		return new AppDefaults(props);
	}

}
