package com.jalvelio.common.stream;

/**
 * Switches and a size threshold that govern decoupled stream use.
 */
public interface DecoupledIOSettings {
	boolean isEnabled();
	long getSizeThreshold();
	boolean useBuffer();
	
}
