package com.jalvelio.agentservice.cloud;

import java.io.IOException;
import java.util.Properties;

/**
 * Interface for reloadable properties source with name.
 */
public interface ReloadablePropertiesSource {
	/**
	 * Gets name of the property set loaded by this source. 
	 * @return name
	 */
	String name();

	/**
	 * Loads available properties.
	 * @return properties
	 * @throws IOException on I/O error
	 */
	Properties properties() throws IOException;

	/**
	 * Gets the time point of last source modification.
	 * @return modification time point in milliseconds
	 */
	long lastModified();
}
